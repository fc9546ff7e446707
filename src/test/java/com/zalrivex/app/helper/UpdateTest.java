/*
 * Tests the update offer made when the splash starts. updateDialogAtStart writes an APK under the
 * web root and a configuration with versionCode 2 and the given versionFlag, starts Backend and
 * the splash, and waits for the dialog holding tv_update. With the flag "true", cancel is hidden
 * and confirming must download the file, fill the progress bar to 100, start an ACTION_VIEW
 * installer for a copy in the app's external files folder, and finish the splash. A download sent
 * without a length must still arrive whole. With "false", cancelling continues to the main screen.
 */
package com.zalrivex.app.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zalrivex.app.activity.ActivityMain;
import com.zalrivex.app.activity.ActivitySplash;
import com.zalrivex.app.bean.ConfigSet;
import com.zalrivex.o2o.community.ht.custom.R;
import com.zalrivex.stubs.AppStart;
import com.zalrivex.stubs.Backend;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule public TemporaryFolder www = new TemporaryFolder();
    private Backend backend;
    private ActivitySplash splash;

    @After
    public void stopBackend() {
        if (backend != null) backend.stop();
    }

    /** The last dialog shown in this test that holds the view (other tests' main screens may still show theirs). */
    private static Dialog dialogWith(int viewId) {
        // Searching from the newest dialog backwards finds this test's dialog before any older one
        // still listed.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).findViewById(viewId) != null) return shown.get(i);
        }
        // Returning null lets the caller's poll keep waiting.
        return null;
    }

    /** Starts the splash against a configuration offering version 2 (the manifest says 1). */
    private Dialog updateDialogAtStart(String versionFlag, byte[] apk) throws Exception {
        Files.write(new File(www.newFolder("apk"), "v2.apk").toPath(), apk);
        AppStart.writeConfig(www.getRoot(), "link1", "http://files.example:9098/a.html", "versionCode", "2",
                "versionUrl", "http://files.example:9098/apk/v2.apk", "versionDesc", "新版本：修复已知问题", "versionFlag", versionFlag);
        backend = Backend.start(www.getRoot(), 9098);
        splash = AppStart.startSplash();
        // The configuration is fetched and compared before the dialog appears, so polling runs up
        // to 500 rounds.
        for (int i = 0; i < 500 && dialogWith(R.id.tv_update) == null; i++) {
            AppStart.runLooper(20);
        }
        Dialog dialog = dialogWith(R.id.tv_update);
        assertTrue("no update dialog", dialog != null && dialog.isShowing());
        assertEquals("新版本：修复已知问题", ((TextView) dialog.findViewById(R.id.tv_update)).getText().toString());
        return dialog;
    }

    @Test
    public void forcedUpdateDownloadsApkWithProgressAndHandsItToInstaller() throws Exception {
        byte[] apk = new byte[20000];
        // 'P' and 'K' begin a ZIP file, as an APK does; the remaining bytes stay zero.
        apk[0] = 'P';
        apk[1] = 'K';
        Dialog dialog = updateDialogAtStart("true", apk);
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_cancel).getVisibility());
        dialog.findViewById(R.id.btn_confirm).performClick();
        Intent install = AppStart.runUntilNextActivity(splash, 10000);
        assertNotNull("no installer started", install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file the installer is pointed at must match the served APK byte for byte.
        assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        // The trailing "/" stops a sibling folder that merely shares the prefix from passing.
        assertTrue(install.getData().getPath().startsWith(splash.getExternalFilesDir(null).getPath() + "/"));
        ProgressBar progress = (ProgressBar) dialogWith(R.id.pb_download).findViewById(R.id.pb_download);
        assertEquals(100, progress.getProgress());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void updateSentWithoutLengthIsInstalledWhole() throws Exception {
        final byte[] apk = new byte[20000];
        // Only the last byte is set, so a download cut short fails the array comparison.
        apk[19999] = 'E';
        // Port 0 lets the system choose a free port, which is read back through
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 0); // chunked: no Content-Length
            ex.getResponseBody().write(apk);
            ex.close();
        });
        server.start();
        try {
            Dialog dialog = updateDialogAtStart("true", apk);
            // The loaded configuration is redirected after the dialog shows and before confirm, so
            // the download comes from this server and not from Backend.
            ConfigSet.Instance.VersionUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/v2.apk";
            dialog.findViewById(R.id.btn_confirm).performClick();
            Intent install = AppStart.runUntilNextActivity(splash, 10000);
            assertNotNull("no installer started", install);
            assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        } finally {
            // Stopping in finally releases the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void cancellingOptionalUpdateOpensMain() throws Exception {
        Dialog dialog = updateDialogAtStart("false", new byte[] {'P', 'K'});
        // A key other than back must leave the dialog up and the splash running.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(splash.isFinishing());
        dialog.findViewById(R.id.btn_cancel).performClick();
        Intent next = AppStart.runUntilNextActivity(splash, 3000);
        // passGuide steps past the guide screen, after which the main screen must be next.
        assertEquals(ActivityMain.class.getName(), AppStart.passGuide(next).getComponent().getClassName());
    }
}
