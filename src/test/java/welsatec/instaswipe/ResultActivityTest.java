package welsatec.instaswipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {
    static final int[] BANDS = {Color.RED, Color.GREEN, Color.BLUE};

    /** Writes a 300x200 picture of three vertical bands, red, green and blue, 100 px each. */
    static File picture(String name) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        for (int i = 0; i < BANDS.length; i++) {
            paint.setColor(BANDS[i]);
            canvas.drawRect(i * 100, 0, (i + 1) * 100, 200, paint);
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG
                    : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Starts the screen the way its callers, activities, do: through ResultActivity.launch. */
    static ResultActivity launch(Uri picture, int slices) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ResultActivity.launch(caller, picture, slices);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        return Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
    }

    static void assertColour(int expected, int actual) {
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 40
                && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
    }

    @Test
    public void showsOnePagePerSliceUnderTheTitle() throws IOException {
        ResultActivity activity = launch(Uri.fromFile(picture("bands.jpg")), 3);

        ViewPager pager = activity.findViewById(R.id.result_viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            View page = (View) pager.getAdapter().instantiateItem(new FrameLayout(activity), i);
            ImageView image = page.findViewById(R.id.swipe_imageView);
            Bitmap slice = ((BitmapDrawable) image.getDrawable()).getBitmap();
            assertEquals(100, slice.getWidth());
            assertEquals(200, slice.getHeight());
            assertColour(BANDS[i], slice.getPixel(50, 100));
        }
        ActionBar bar = activity.getSupportActionBar();
        assertEquals(activity.getString(R.string.format_crop_result), bar.getTitle());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(4.0f, bar.getElevation(), 0f);
    }

    @Test
    public void withoutASliceCountCutsTwoSlices() throws IOException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class)
                .setData(Uri.fromFile(picture("bands.jpg")));
        ResultActivity activity = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();

        ViewPager pager = activity.findViewById(R.id.result_viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(150, activity.sliceWidth);
    }

    @Test
    public void sampleSizeHalvesWhileBothSidesStillReachTheTarget() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 4000;
        options.outHeight = 3000;
        assertEquals(4, ResultActivity.calculateInSampleSize(options, 500, 500));
        options.outWidth = 1200;
        options.outHeight = 400;
        assertEquals(1, ResultActivity.calculateInSampleSize(options, 500, 500));
        options.outWidth = 500;
        options.outHeight = 500;
        assertEquals(1, ResultActivity.calculateInSampleSize(options, 500, 500));
    }
}
