/*
 * Tests of the Save path: the storage permission and its rationale, the save itself, and the rate
 * prompt that follows some saves. launchAllowed grants the permission and seeds the stored save
 * count before opening a three-slice screen on a picture from ResultActivityTest. save clicks the
 * button, and finish waits for the save, which ends by way of the main looper, to re-enable the
 * button. saved lists what was written to the InSwipe folder under public Pictures. The prompt
 * tests vary the stored count to show which saves prompt and what each button stores.
 */
package welsatec.instaswipe;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static welsatec.instaswipe.ResultActivityTest.BANDS;
import static welsatec.instaswipe.ResultActivityTest.assertColour;
import static welsatec.instaswipe.ResultActivityTest.launch;
import static welsatec.instaswipe.ResultActivityTest.picture;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.support.media.ExifInterface;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.widget.Button;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/** Saving the slices, the storage permission and the rate prompt. */
@RunWith(RobolectricTestRunner.class)
public class SaveSlicesTest {
    /**
     * The Robolectric application whose permissions, preferences and started activities the tests
     * read and set.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * The folder where saved slices are expected: InSwipe under the public Pictures directory.
     */
    private final File folder = new File(Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES), "InSwipe");

    /** Clicks Save and lets a save that starts run to its end on the main thread. */
    private static void save(ResultActivity activity) throws InterruptedException {
        activity.findViewById(R.id.result_save).performClick();
        finish(activity);
    }

    /**
     * The looper is idled once, then polled up to 200 times at 50 ms (about 10 s) until the button
     * is enabled again, idling each time so that work posted at the end of the save can run. If
     * the button never becomes disabled, this returns after the first idle. If it stays disabled,
     * this gives up silently and the later assertions fail.
     */
    private static void finish(ResultActivity activity) throws InterruptedException {
        Button save = activity.findViewById(R.id.result_save);
        shadowOf(getMainLooper()).idle();
        for (int i = 0; i < 200 && !save.isEnabled(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
    }

    /**
     * listFiles gives null when the folder is missing or is not a directory, and that counts as no
     * files. Sorting by name puts InSwipe_1_, _2_ and _3_ in order, so index i is slice i+1; this
     * holds only below 10 slices, since "InSwipe_10" sorts before "InSwipe_2".
     */
    private File[] saved() {
        File[] files = folder.listFiles();
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    private ResultActivity launchAllowed(Uri picture, int storedCount) {
        // Granting before launch lets Save go straight to saving. commit writes the count
        // synchronously into the "ResultActivity" preferences (mode 0 is private), so the screen
        // sees it on launch.
        shadowOf(application).grantPermissions(WRITE_EXTERNAL_STORAGE);
        application.getSharedPreferences("ResultActivity", 0).edit()
                .putInt("save_count", storedCount).commit();
        return launch(picture, 3);
    }

    @Test
    public void savesEachSliceAsJpegWithExifDates() throws Exception {
        ResultActivity activity = launchAllowed(Uri.fromFile(picture("bands.jpg")), 0);
        Button button = activity.findViewById(R.id.result_save);
        button.performClick();
        // These checks run before any looper idle, so the progress dialog, the disabled button and
        // the waiting text are all set during the click itself.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertFalse(button.isEnabled());
        assertEquals(activity.getString(R.string.please_wait), button.getText().toString());

        finish(activity);
        assertFalse(progress.isShowing());
        assertEquals(activity.getString(R.string.save_button), button.getText().toString());
        // The toast names the folder path itself.
        assertEquals("Images have been saved to: " + folder, ShadowToast.getTextOfLatestToast());
        File[] files = saved();
        assertEquals(3, files.length);
        for (int i = 0; i < 3; i++) {
            // The name is InSwipe_, the slice number, an underscore, a run of digits and then the
            // original file name.
            assertTrue(files[i].getName(), files[i].getName().matches("InSwipe_" + (i + 1) + "_\\d+bands\\.jpg"));
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap slice = BitmapFactory.decodeFile(files[i].getPath(), options);
            assertEquals("image/jpeg", options.outMimeType);
            assertEquals(100, slice.getWidth());
            assertEquals(200, slice.getHeight());
            assertColour(BANDS[i], slice.getPixel(50, 100));
            ExifInterface exif = new ExifInterface(files[i].getPath());
            String date = exif.getAttribute("DateTime");
            // All three date tags should hold the same value in the form "yyyy:MM:dd HH:mm:ss".
            assertTrue(date, date.matches("\\d{4}:\\d\\d:\\d\\d \\d\\d:\\d\\d:\\d\\d"));
            assertEquals(date, exif.getAttribute("DateTimeOriginal"));
            assertEquals(date, exif.getAttribute("DateTimeDigitized"));
            // The sub-second tags differ per slice; for the third slice (i = 2) they are expected
            // to be 100, 110 and 120.
            assertEquals(String.valueOf(i * 50), exif.getAttribute("SubSecTime"));
            assertEquals(String.valueOf(i * 55), exif.getAttribute("SubSecTimeOriginal"));
            assertEquals(String.valueOf(i * 60), exif.getAttribute("SubSecTimeDigitized"));
            // Each written path should also have been passed to the media scanner.
            assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(files[i].getPath()));
        }
    }

    @Test
    public void pngPictureGivesPngSlices() throws Exception {
        // A PNG picture should give PNG slices, and reading DateTime from them gives null.
        save(launchAllowed(Uri.fromFile(picture("bands.png")), 0));
        File[] files = saved();
        assertEquals(3, files.length);
        for (File file : files) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            assertEquals("image/png", options.outMimeType);
            assertNull(new ExifInterface(file.getPath()).getAttribute("DateTime"));
        }
    }

    @Test
    public void saveShowsAnErrorWhenThePictureIsNotAFileOrTheFolderCannotBeMade() throws Exception {
        // A content Uri with the same path is expected to fail at once on the click, with an error
        // toast and nothing written.
        Uri content = new Uri.Builder().scheme("content").path(picture("bands.jpg").getPath()).build();
        ResultActivity activity = launchAllowed(content, 0);
        activity.findViewById(R.id.result_save).performClick();
        assertEquals(activity.getString(R.string.toast_unexpected_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, saved().length);

        // A plain file where the folder should be makes every write fail.
        folder.getParentFile().mkdirs();
        // createNewFile returns true only if nothing was there, so this also shows the folder was
        // absent when the test began.
        assertTrue(folder.createNewFile());
        activity = launchAllowed(Uri.fromFile(picture("bands.jpg")), 0);
        save(activity);
        assertEquals(activity.getString(R.string.toast_unexpected_error), ShadowToast.getTextOfLatestToast());
        // After a failed save the button is expected to be enabled again.
        assertTrue(activity.findViewById(R.id.result_save).isEnabled());
    }

    @Test
    public void withoutPermissionSaveAsksAndOnlyAGrantSaves() throws Exception {
        // Without a grant, Save is expected to request the storage permission with request code
        // 102 and write nothing.
        ResultActivity activity = launch(Uri.fromFile(picture("bands.jpg")), 3);
        save(activity);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(102, request.requestCode);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertEquals(0, saved().length);

        // An empty result array, as from a cancelled request, and a denial should both leave the
        // folder empty.
        activity.onRequestPermissionsResult(102, request.requestedPermissions, new int[0]);
        activity.onRequestPermissionsResult(102, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(getMainLooper()).idle();
        assertEquals(0, saved().length);

        // The permission is granted on the application too, so that a later permission check
        // agrees with the reported grant.
        shadowOf(application).grantPermissions(WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(102, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        finish(activity);
        assertEquals(3, saved().length);
    }

    @Test
    public void afterADenialTheRationaleComesFirst() throws Exception {
        // After a denial the rationale flag is set, so Save is expected to show an AlertDialog and
        // not request the permission yet.
        shadowOf(application.getPackageManager())
                .setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        ResultActivity activity = launch(Uri.fromFile(picture("bands.jpg")), 3);
        save(activity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // The negative button closes the rationale without requesting the permission.
        dialog.getButton(BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // The rationale appears again on the next Save, and its positive button leads to the
        // request with code 102.
        save(activity);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(102, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    private int storedCount() {
        // The default of -1 tells a missing key apart from any count the screen stores.
        return application.getSharedPreferences("ResultActivity", 0).getInt("save_count", -1);
    }

    /** Saves once on a screen opened with the given stored count; returns the rate prompt, if any. */
    private AlertDialog saveWithStoredCount(int storedCount) throws Exception {
        save(launchAllowed(Uri.fromFile(picture("bands.jpg")), storedCount));
        // ProgressDialog is an android.app.AlertDialog, not the support AlertDialog, so after a
        // save that shows no prompt this returns null.
        return ShadowDialog.getLatestDialog() instanceof AlertDialog
                ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    @Test
    public void fifthSaveAsksForARatingAndRateOpensTheStore() throws Exception {
        // A stored count of 4 makes this the fifth save, which is expected to prompt.
        AlertDialog prompt = saveWithStoredCount(4);
        assertTrue(prompt.isShowing());
        assertEquals(application.getString(R.string.rate_app_title), ((TextView) prompt
                .findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // All three buttons are expected to span the width, be centred and have black text.
        for (int which : new int[]{BUTTON_POSITIVE, BUTTON_NEUTRAL, BUTTON_NEGATIVE}) {
            Button button = prompt.getButton(which);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
            assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width);
            assertEquals(Gravity.CENTER, params.gravity);
            assertEquals(Color.BLACK, button.getCurrentTextColor());
        }
        assertEquals("Rate InSwipe", prompt.getButton(BUTTON_POSITIVE).getText().toString());
        prompt.getButton(BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("market://details?id=welsatec.instaswipe",
                shadowOf(application).getNextStartedActivity().getDataString());
        // Rate stores 100. Since later saves count past 100, where 104 shows no prompt, no further
        // prompt is expected.
        assertEquals(100, storedCount());
    }

    @Test
    public void rateOpensTheStoresWebPageWhenNoAppTakesTheStoreLink() throws Exception {
        // The store's web page for this package, built from the link resource.
        String page = application.getString(R.string.market_browser_link) + "welsatec.instaswipe";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(application.getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
        // With checkActivities on, starting an intent that no activity resolves throws. The
        // market: link has no handler here, so the screen is expected to fall back to the
        // registered web page.
        shadowOf(application).checkActivities(true);

        saveWithStoredCount(4).getButton(BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(page, shadowOf(application).getNextStartedActivity().getDataString());
        assertEquals(100, storedCount());
    }

    @Test
    public void remindMeLaterStoresZeroAndNoThanksStoresOneHundred() throws Exception {
        AlertDialog prompt = saveWithStoredCount(4);
        assertEquals("Remind Me Later", prompt.getButton(BUTTON_NEUTRAL).getText().toString());
        prompt.getButton(BUTTON_NEUTRAL).performClick();
        shadowOf(getMainLooper()).idle();
        // Remind Me Later resets the count to 0, so the next prompt is expected five saves later.
        assertEquals(0, storedCount());

        // A stored count of 99 makes this save the 100th, a multiple of five that is not above
        // 100, so it still prompts.
        prompt = saveWithStoredCount(99);
        assertEquals("No, Thanks", prompt.getButton(BUTTON_NEGATIVE).getText().toString());
        prompt.getButton(BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(100, storedCount());
        // No, Thanks stores 100 and starts nothing.
        assertNull(shadowOf(application).getNextStartedActivity());
    }

    @Test
    public void noPromptUnlessTheCountIsAMultipleOfFiveUpToOneHundred() throws Exception {
        // A stored count of 5 makes this the 6th save, not a multiple of five; 104 makes it the
        // 105th, which is a multiple of five but past 100. Neither should prompt.
        assertNull(saveWithStoredCount(5));
        assertNull(saveWithStoredCount(104));
    }
}
