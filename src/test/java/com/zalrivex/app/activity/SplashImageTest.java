/*
 * Checks that a splash image named in the startup configuration is fetched during one run and
 * shown when the splash screen next starts. A 30 by 50 PNG is written under a temporary web root,
 * and the configuration points splashImageUrl at it. Backend serves that root on the port the URLs
 * name. The first splash runs until it hands over and the main screen is built. The looper is then
 * pumped until ConfigSet records the new image name, and a second splash must show a bitmap of
 * exactly those dimensions.
 */
package com.zalrivex.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.zalrivex.app.bean.ConfigSet;
import com.zalrivex.o2o.community.ht.custom.R;
import com.zalrivex.stubs.AppStart;
import com.zalrivex.stubs.Backend;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class SplashImageTest {
    /**
     * The rule deletes the folder after each test, so every test begins with an empty web root.
     */
    @Rule public TemporaryFolder www = new TemporaryFolder();
    private Backend backend;

    @After
    public void stopBackend() {
        // backend stays null when a test fails before starting it.
        if (backend != null) backend.stop();
    }

    @Test
    public void newSplashImageIsDownloadedAndShownAtNextStart() throws Exception {
        // Only the size is checked later, so 30 by 50 is what tells the downloaded picture apart
        // from the built-in splash image.
        ImageIO.write(new BufferedImage(30, 50, BufferedImage.TYPE_INT_RGB), "png", new File(www.newFolder("images"), "s2.png"));
        AppStart.writeConfig(www.getRoot(), "link1", "http://files.example:9098/a.html",
                "splashImageUrl", "http://files.example:9098/images/s2.png", "splashImageSize", "30*50");
        backend = Backend.start(www.getRoot(), 9098);

        Intent next = AppStart.runUntilNextActivity(AppStart.startSplash(), 20000);
        assertNotNull("splash did not hand over", next);
        Robolectric.buildActivity(ActivityMain.class, AppStart.passGuide(next)).setup();
        // Polling is capped at 250 rounds, so a download that never finishes fails at the size
        // assertions instead of hanging.
        for (int i = 0; i < 250 && !"s2.png".equals(ConfigSet.Instance.CurrentSplashImageName); i++) {
            AppStart.runLooper(20);
        }

        ActivitySplash again = AppStart.startSplash();
        Bitmap shown = ((BitmapDrawable) ((ImageView) again.findViewById(R.id.imageSplash)).getDrawable()).getBitmap();
        assertEquals(30, shown.getWidth());
        assertEquals(50, shown.getHeight());
    }
}
