package welsatec.instaswipe;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: runs ResultActivity in its host, Robolectric, the way its callers start it, and
 * writes what the screen shows to a PNG. Not a test; run only by name (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class ResultActivityExample {
    @Test
    public void run() throws IOException {
        File picture = new File(System.getProperty("image", "photo.jpg")).getAbsoluteFile();
        int slices = Integer.parseInt(System.getProperty("slices", "2"));

        ResultActivity screen = ResultActivityTest.launch(Uri.fromFile(picture), slices);
        shadowOf(Looper.getMainLooper()).idle();

        View root = screen.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File out = new File("target/result-screen.png").getAbsoluteFile();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen written to " + out);
    }
}
