/*
 * Serves the content, launches the app while logging each started activity, and waits up to a
 * minute for HomeActivity. It then prints the screen's visible texts and draws its window into a
 * PNG. NATIVE graphics mode is what makes that drawing produce real pixels. The server is stopped
 * in finally whatever happens.
 */
package com.brisalio.autour;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.activity.HomeActivity;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * README's start command (mvn test -Dtest=StartApp): starts the content stand-in on a free port of
 * this machine, launches the app
 * from its launcher to its first screen, prints what that screen shows and saves a screenshot in
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        ContentServer server = AppRunner.startServer();
        try {
            AppRunner.verbose = true;
            AppRunner.launch();
            HomeActivity home = AppRunner.runUntil(HomeActivity.class, 60000);
            // On time-out the method returns normally, so the run still passes, only without a
            // screenshot.
            if (home == null) {
                System.out.println("No home screen within a minute.");
                return;
            }
            System.out.println("Showing: " + home.getClass().getName());
            for (String text : AppRunner.visibleTexts(home.getWindow().getDecorView()))
                System.out.println("  text: " + text);
            // The buildDir system property chooses the folder; without it the file is
            // target/start.png.
            File png = new File(System.getProperty("buildDir", "target"), "start.png");
            save(home, png);
            System.out.println("Screenshot: " + png);
        } finally {
            server.stop();
        }
    }

    private static void save(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. A width or height of 0 would make
        // createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
