/*
 * Robolectric tests of the result screen, plus the helpers that SaveSlicesTest and
 * ResultActivityExample reuse. picture writes a picture whose colours are known at each x, so
 * every slice's expected colour can be checked. start opens the screen as callers do, through
 * ResultActivity.launch, and then builds it from the intent that call produced. The tests cover
 * the page count, slice sizes and action bar, the default slice count, the sample size rule, the
 * Open and Up actions, the ad banner, and the start and end of the indexing action around a
 * dialog.
 */
package welsatec.instaswipe;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {
    /**
     * The order matches the left-to-right drawing in picture, so in a three-slice cut slice i
     * should be BANDS[i].
     */
    static final int[] BANDS = {Color.RED, Color.GREEN, Color.BLUE};

    /** Writes a 300x200 picture of three vertical bands, red, green and blue, 100 px each. */
    static File picture(String name) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        for (int i = 0; i < BANDS.length; i++) {
            paint.setColor(BANDS[i]);
            // Band i covers x from i*100 to (i+1)*100 over the full 200 px height; for example, i
            // = 1 fills 100 to 200 with green.
            canvas.drawRect(i * 100, 0, (i + 1) * 100, 200, paint);
        }
        // The file goes in the app's cache directory, and reusing a name overwrites the earlier
        // file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The format follows the name: ".png" gives a lossless PNG and any other name gives a
            // JPEG at quality 90, whose loss is why assertColour allows a margin.
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG
                    : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Starts the screen the way its callers, activities, do: through ResultActivity.launch. */
    static ActivityController<ResultActivity> start(Uri picture, int slices) {
        // A plain Activity that has been set up acts as the caller, because launch needs an
        // activity to start from.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ResultActivity.launch(caller, picture, slices);
        // The caller's shadow records the intent without running it, so the screen is built with
        // exactly the data and extras that launch put in; setup then takes it through create,
        // start and resume.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        return Robolectric.buildActivity(ResultActivity.class, intent).setup();
    }

    static ResultActivity launch(Uri picture, int slices) {
        return start(picture, slices).get();
    }

    /**
     * Each channel must lie within 39 of the expected value, and a failure shows the actual colour
     * in hex; for example, red ff0000 read back as f5020a passes.
     */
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
            // instantiateItem with a throwaway container builds page i the way the pager would,
            // without paging to it.
            View page = (View) pager.getAdapter().instantiateItem(new FrameLayout(activity), i);
            ImageView image = page.findViewById(R.id.swipe_imageView);
            Bitmap slice = ((BitmapDrawable) image.getDrawable()).getBitmap();
            // A 300 px picture cut into 3 gives slices 100 px wide at the full 200 px height. The
            // sample point (50, 100) is mid-slice, away from band edges where JPEG blurs the
            // colour.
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
        // The intent carries only the picture and no slice count, to cover a caller that leaves
        // the count out.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class)
                .setData(Uri.fromFile(picture("bands.jpg")));
        ResultActivity activity = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();

        ViewPager pager = activity.findViewById(R.id.result_viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        // With the default of 2 slices, 300 px / 2 = 150.
        assertEquals(150, activity.sliceWidth);
    }

    @Test
    public void sampleSizeHalvesWhileBothSidesStillReachTheTarget() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 4000;
        options.outHeight = 3000;
        // With factor 4, 4000x3000 becomes 1000x750, both still at least 500, while factor 8 would
        // give 500x375. 1200x400 is already shorter than 500, and 500x500 equals the target, so
        // neither is reduced.
        assertEquals(4, ResultActivity.calculateInSampleSize(options, 500, 500));
        options.outWidth = 1200;
        options.outHeight = 400;
        assertEquals(1, ResultActivity.calculateInSampleSize(options, 500, 500));
        options.outWidth = 500;
        options.outHeight = 500;
        assertEquals(1, ResultActivity.calculateInSampleSize(options, 500, 500));
    }

    @Test
    public void openStartsInstagramWhenInstalledElseItsWebPage() throws IOException {
        ResultActivity activity = launch(Uri.fromFile(picture("bands.jpg")), 3);
        // No Instagram launcher is registered yet, so the click is expected to fall back to a VIEW
        // intent for the web page.
        activity.findViewById(R.id.result_open).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://instagram.com/", web.getDataString());

        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.instagram.android";
        launcher.activityInfo.name = "com.instagram.android.Main";
        // A launcher entry for the Instagram package makes the package manager resolve it, so the
        // second click is expected to start that component by its class name.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.instagram.android"), launcher);
        activity.findViewById(R.id.result_open).performClick();
        assertEquals("com.instagram.android.Main",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void upArrowClosesTheScreen() throws IOException {
        ResultActivity activity = launch(Uri.fromFile(picture("bands.jpg")), 3);
        // The shadow dispatches the home id as a selected options item, which is what the action
        // bar's Up arrow sends.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bannerShowsOnceItsAdHasLoaded() throws IOException {
        ResultActivity activity = launch(Uri.fromFile(picture("bands.jpg")), 3);
        // The layout declares the banner GONE, so showing it is the screen's own work at run time.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        View layout = LayoutInflater.from(activity).inflate(R.layout.activity_result, null);
        assertEquals(View.GONE, layout.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void viewActionRunsWhileStartedAndStopDismissesADialog() throws Exception {
        // With the rationale flag set and the permission not granted, Save opens a dialog instead
        // of requesting, which gives stop a dialog to dismiss.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        ActivityController<ResultActivity> screen = start(Uri.fromFile(picture("bands.jpg")), 3);
        screen.get().findViewById(R.id.result_save).performClick();
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertTrue(rationale.isShowing());
        // The FirebaseUserActions stub logs each action under this tag, so after setup exactly one
        // start entry should exist.
        assertEquals(Arrays.asList("start Result http://[ENTER-YOUR-URL-HERE]"), indexLog());

        // Pause comes before stop, in lifecycle order; stop is expected both to close the dialog
        // and to log the matching end.
        screen.pause().stop();
        assertFalse(rationale.isShowing());
        assertEquals(Arrays.asList("start Result http://[ENTER-YOUR-URL-HERE]",
                "end Result http://[ENTER-YOUR-URL-HERE]"), indexLog());
    }

    /**
     * The messages come back in the order they were logged for the tag.
     */
    private static List<String> indexLog() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseUserActions")) {
            messages.add(item.msg);
        }
        return messages;
    }
}
