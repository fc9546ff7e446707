// Host launcher: stands in for the device. Runs the app in Robolectric the way Android starts it:
// the backend replacement on 127.0.0.1:9098 serving stubs/www, the application, then the
// manifest's launcher activity with the storage permission granted, the main looper run until
// the splash hands over; on this first start the guide shows and its 立即体验 is tapped. Prints
// the screens it reached and saves a picture of the last one under target/.
// Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
package com.zalrivex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.zalrivex.app.activity.ActivityGuide;
import com.zalrivex.app.activity.ActivitySplash;
import com.zalrivex.app.bean.AppUserInfo;
import com.zalrivex.app.bean.ConfigSet;
import com.zalrivex.app.manager.MyPoolThreadManager;
import com.zalrivex.app.provider.BuddyProvider;
import com.zalrivex.app.provider.SearchProvider;
import com.zalrivex.app.provider.SmsProvider;
import com.zalrivex.o2o.community.ht.custom.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private static final String PACKAGE = "com.zalrivex.o2o.community.ht.custom";

    /** Runs the main looper until the activity starts another one or timeoutMs passes. */
    public static Intent runUntilNextActivity(Activity activity, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        Intent next = null;
        while (next == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
            if (next == null) Thread.sleep(20);
        }
        return next;
    }

    /** Runs the main looper for ms milliseconds, letting background callbacks arrive. */
    public static void runLooper(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Writes the splash configuration the backend serves from root: every field empty
     * (versionCode "0", versionFlag "false") but those given as name, value pairs; a null value
     * leaves the field out.
     */
    public static void writeConfig(File root, String... fields) throws IOException {
        Map<String, String> config = new LinkedHashMap<>();
        for (String name : new String[] {"link1", "link2", "link3", "link4", "appLoginLink", "termInfoUpdateLink",
                "splashImageUrl", "splashImageSize", "versionUrl", "versionDesc"}) {
            config.put(name, "");
        }
        config.put("versionCode", "0");
        config.put("versionFlag", "false");
        for (int i = 0; i < fields.length; i += 2) {
            config.put(fields[i], fields[i + 1]);
        }
        config.values().remove(null);
        Files.write(new File(root, "config.json").toPath(), new JSONObject(config).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Creates the manifest's content providers and the device's media provider, as at process start. */
    public static void startProviders() {
        Robolectric.setupContentProvider(BuddyProvider.class, PACKAGE + ".BuddyProvider");
        Robolectric.setupContentProvider(SearchProvider.class, PACKAGE + ".SearchProvider");
        Robolectric.setupContentProvider(SmsProvider.class, PACKAGE + ".SmsProvider");
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    /** Starts the launcher activity with the storage permission granted, as in a new process. */
    public static ActivitySplash startSplash() throws ReflectiveOperationException {
        ConfigSet.Instance = new ConfigSet();
        AppUserInfo.Instance = new AppUserInfo();
        Field pool = MyPoolThreadManager.class.getDeclaredField("instance");
        pool.setAccessible(true);
        pool.set(null, null);
        startProviders();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(ActivitySplash.class).setup().get();
    }

    /** Shows the first-start guide the splash handed over to, taps 立即体验 and returns what it starts. */
    public static Intent passGuide(Intent guide) {
        ActivityGuide activity = Robolectric.buildActivity(ActivityGuide.class, guide).setup().get();
        activity.findViewById(R.id.btn_guide_enter).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The URL each tab's web view loaded, in tab order (null where a tab has not loaded yet). */
    public static List<String> tabUrls(Activity main) {
        ViewGroup flipper = (ViewGroup) main.findViewById(R.id.view_pager);
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < flipper.getChildCount(); i++) {
            PullToRefreshWebView pwv = (PullToRefreshWebView) flipper.getChildAt(i).findViewById(R.id.wv_navigate);
            WebView wv = pwv.getRefreshableView();
            urls.add(shadowOf(wv).getLastLoadedUrl());
        }
        return urls;
    }

    /** The host's web engine has no network: tells each tab's page that its load finished, as a device would. */
    public static void finishPages(Activity main) {
        ViewGroup flipper = (ViewGroup) main.findViewById(R.id.view_pager);
        for (int i = 0; flipper != null && i < flipper.getChildCount(); i++) {
            WebView wv = ((PullToRefreshWebView) flipper.getChildAt(i).findViewById(R.id.wv_navigate)).getRefreshableView();
            if (shadowOf(wv).getLastLoadedUrl() != null) {
                shadowOf(wv).getWebViewClient().onPageFinished(wv, shadowOf(wv).getLastLoadedUrl());
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception {
        Backend backend = Backend.start(new File("stubs/www"), 9098);
        try {
            ActivitySplash splash = startSplash();
            Intent next = runUntilNextActivity(splash, 30000);
            if (next == null) {
                System.out.println("Screen: " + splash.getClass().getSimpleName() + " (no hand-over)");
                return;
            }
            if (next.getComponent().getClassName().equals(ActivityGuide.class.getName())) {
                System.out.println("Screen: ActivityGuide (first start), tapping 立即体验");
                next = passGuide(next);
            }
            Activity main = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            runLooper(500);
            finishPages(main);
            System.out.println("Screen: " + main.getClass().getSimpleName());
            if (main.findViewById(R.id.view_pager) != null) {
                List<String> urls = tabUrls(main);
                for (int i = 0; i < urls.size(); i++) {
                    System.out.println("  tab " + (i + 1) + ": " + (urls.get(i) == null ? "(not loaded yet)" : urls.get(i)));
                }
            }
            View root = main.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/screen.png");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            Files.write(png.toPath(), out.toByteArray());
            System.out.println("Picture: " + png.getAbsolutePath());
        } finally {
            backend.stop();
        }
    }
}
