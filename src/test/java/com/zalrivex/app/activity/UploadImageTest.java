/*
 * Drives the page-to-native image upload request through the main screen's WebView. A JSON
 * request, completed with a photoType value, is passed to BridgeTest.call. The first test follows
 * the camera path through a chooser dialog, a faked camera result, the preview screen and the
 * upload to Backend, and ends with the page's callback carrying the stored file's URL. The second
 * test checks, for both ActivityMain and ActivityNavigate, that the camera request first asks for
 * the CAMERA permission and opens the camera only after the grant. GraphicsMode NATIVE lets Bitmap
 * really encode and scale, which the JPEG and width checks depend on.
 */
package com.zalrivex.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.zalrivex.app.bean.ConfigSet;
import com.zalrivex.app.bean.Constants;
import com.zalrivex.app.bean.UploadImageObject;
import com.zalrivex.app.helper.IApiHandler;
import com.zalrivex.o2o.community.ht.custom.R;
import com.zalrivex.stubs.AppStart;
import com.zalrivex.stubs.Backend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadImageTest {
    @Rule public TemporaryFolder www = new TemporaryFolder();
    private Backend backend;

    @After
    public void stopBackend() {
        if (backend != null) backend.stop();
    }

    /**
     * The object is left open: each test appends the photoType value and the closing brace, "0}"
     * for the chooser case and "1}" for the permission case. The callback name onUpload is the
     * function the first test expects in the javascript: URL.
     */
    private static final String UPLOAD = "{'funId':'51','httpUrl':'http://upload.example:9098/upload','isCut':0,'callback':'onUpload','photoType':";

    /**
     * The backend starts before the activity, so the tab page at link1 can be served.
     * ConfigSet.Instance is a shared static and is replaced so that no earlier settings carry
     * over.
     */
    private ActivityMain startMain() throws Exception {
        backend = Backend.start(www.getRoot(), 9098);
        AppStart.startProviders();
        ConfigSet.Instance = new ConfigSet();
        ConfigSet.Instance.link1 = "http://files.example:9098/pages/tab1.html";
        return Robolectric.buildActivity(ActivityMain.class).setup().get();
    }

    @Test
    public void chooserCameraPictureAcceptedInPreviewIsUploadedAndAnswerGoesToPage() throws Exception {
        // Granting the camera permission first lets the chooser start the capture intent directly;
        // the request-permission path is left to the second test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityMain main = startMain();
        WebView page = main.GetCurrentWebView();

        assertTrue(BridgeTest.call(page, UPLOAD + "0}"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_picture).performClick(); // 拍照
        Intent camera = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The capture target must be UploadImageObject.Instance.picPath, because that is where the
        // fake photo is written next.
        assertEquals(UploadImageObject.Instance.picPath, ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());

        // the camera app stores its picture (a wide, low panorama) where it was asked to
        Bitmap photo = Bitmap.createBitmap(1600, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        FileOutputStream out = new FileOutputStream(UploadImageObject.Instance.picPath);
        photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // RESULT_OK with no data imitates a camera that only wrote the file it was given in
        // EXTRA_OUTPUT.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);

        Intent previewIntent = shadowOf(main).getNextStartedActivity();
        ActivityImagePreview preview = Robolectric.buildActivity(ActivityImagePreview.class, previewIntent).setup().get();
        assertTrue(preview.bm.getWidth() < 1600); // shown reduced, not at full size
        preview.findViewById(R.id.imgAccept).performClick();
        assertTrue(preview.isFinishing());
        // The preview's result code is handed to main by hand; Robolectric does not route one
        // activity's result to another.
        shadowOf(main).receiveResult(previewIntent, shadowOf(preview).getResultCode(), null);

        String prefix = "javascript:onUpload(";
        // String.valueOf turns a null last URL into "null", so startsWith cannot throw while the
        // upload is still pending.
        for (int i = 0; i < 250 && !String.valueOf(shadowOf(page).getLastLoadedUrl()).startsWith(prefix); i++) {
            AppStart.runLooper(20);
        }
        String js = shadowOf(page).getLastLoadedUrl();
        assertTrue(js, js.startsWith(prefix));
        // Cutting off "javascript:onUpload(" and the final ")" leaves the JSON argument. For
        // example, javascript:onUpload({"path":"x"}) yields {"path":"x"}.
        String path = new JSONObject(js.substring(prefix.length(), js.length() - 1)).getString("path");
        File[] stored = new File(www.getRoot(), "uploads").listFiles();
        // Exactly one file under the web root's uploads folder shows that one upload reached the
        // backend.
        assertEquals(1, stored.length);
        assertTrue(path, path.startsWith("http://upload.example:9098/uploads/") && path.endsWith(".jpg"));
        byte[] jpeg = Files.readAllBytes(stored[0].toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    @Test
    public void cameraOpensOnceItsPermissionIsGrantedInMainAndPopup() throws Exception {
        ActivityMain main = startMain();
        BaseSetupActivity popup = Robolectric.buildActivity(ActivityNavigate.class,
                new Intent().putExtra("url", "http://files.example:9098/p.html")).setup().get();
        // Each activity goes through the same sequence. Denying the permission at the end of a
        // pass makes the popup start without it, just as main did.
        for (Activity activity : new Activity[] {main, popup}) {
            BridgeTest.call(((IApiHandler) activity).GetCurrentWebView(), UPLOAD + "1}");
            assertEquals(Constants.REQUEST_CAMMER_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
            // Robolectric records a permission request as a started activity with
            // ACTION_REQUEST_PERMISSIONS.
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            // The grant is delivered by calling the callback directly, because Robolectric does
            // not answer the request itself.
            activity.onRequestPermissionsResult(Constants.REQUEST_CAMMER_CODE,
                    new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivity().getAction());
            shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        }
    }
}
