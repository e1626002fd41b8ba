/*
 * Starts MainActivity through the launcher intent and draws its decor view into an ARGB_8888
 * bitmap of the same size. It writes that bitmap as a PNG to target/screen.png, then prints the
 * activity's class name and the file's absolute path.
 */
package ua.net.talmezo.android.apps.mybarcodescaner;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: opens the app as a launcher does, through the manifest's MAIN/LAUNCHER
 * activity, and saves its screen as target/screen.png. Run it with `mvn test -Dtest=LaunchApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void start() throws Exception {
        Activity activity = MainActivityTest.launch();

        View screen = activity.getWindow().getDecorView();
        // The decor view already has a laid-out size because launch ran setup; a zero width or
        // height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + activity.getClass().getName() + "; its screen is in " + png.getAbsolutePath());
    }
}
