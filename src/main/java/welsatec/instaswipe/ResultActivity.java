/*
 * Splits a cropped image file into sliceCount side-by-side strips of equal width, shows
 * downsampled previews of them in a swipeable pager, and saves the strips at full resolution to
 * the public Pictures folder. onCreate reads the file's bounds and decodes each strip region into
 * the shared bitmaps list that ImagePagerAdapter displays. Saving first passes the
 * storage-permission check, and it is retried from onRequestPermissionsResult when the permission
 * is granted. It then runs SaveImagesTask, whose background step calls saveSlicesToDisk and
 * writeDateTimeExif while its UI step reports the folder. A persisted save counter, raised on each
 * save tap, decides when the rate prompt appears, and the prompt's buttons rewrite it.
 */
package welsatec.instaswipe;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.media.ExifInterface;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.builders.Actions;
import com.rd.PageIndicatorView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ResultActivity extends AppCompatActivity {
    private int sliceCount;
    /**
     * The same list object is handed to ImagePagerAdapter; it holds one preview per slice in slice
     * order, with null where a slice failed to decode.
     */
    ArrayList<Bitmap> bitmaps = new ArrayList<>();
    /**
     * Set to imageWidth / sliceCount with integer division; e.g. 1000 px and 3 slices give 333, so
     * the last rect ends at x = 999 and that one remaining column is in no slice.
     */
    int sliceWidth;
    /**
     * Full-resolution size from the bounds decode in onCreate; the preview rects and the saved
     * rects are both built from it.
     */
    private int imageWidth;
    private int imageHeight;
    private AdView adView;
    private Button openButton;
    private Button saveButton;
    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    /**
     * Holds the last dialog built by showDialog, so onStop can dismiss it.
     */
    private AlertDialog dialog;
    private SharedPreferences preferences;
    private PageIndicatorView pageIndicator;
    /**
     * Paths of the current save, filled by saveSlicesToDisk, read by index in writeDateTimeExif
     * and passed to the media scanner.
     */
    private String[] savedPaths;
    /**
     * Persisted count of save taps, loaded in onCreate; showRateDialog decides from it.
     */
    private int saveCount = 0;

    /**
     * This method is used to start ResultActivity and display sliced images
     * @param context Context to launch ResultActivity
     * @param imageUri Uri, URI of the original cropped image
     * @param sliceCount int, number of slices to produce
     */
    public static void launch(Context context, Uri imageUri, int sliceCount) {
        // The URI goes in as the intent data, which is later used as a file path, and the slice
        // count is stored under the extra key onCreate reads back, where 2 is the fallback.
        Intent intent = new Intent(context, ResultActivity.class);
        intent.setData(imageUri);
        intent.putExtra("com.yalantis.ucrop.CropAspectRatio", sliceCount);
        context.startActivity(intent);
    }

    /**
     * This method is used to calculate the ratio of the input dimension to the required dimension
     * Using inSampleSize helps reduce the size of the decoded bitmap to conserve memory
     * @param options BitmapFactory.Options, containing the options to set sample size
     * @param reqWidth int, the maximum output width
     * @param reqHeight int, the maximum output height
     * @return int, downscaling ratio to acheive reqWidth and reqHeight
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Doubles the factor while both halved dimensions divided by it still reach the request,
        // so the result is a power of two. Example: 4000 x 1000 with 500 x 500 gives halves 2000
        // and 500; at 1 both reach 500, so it becomes 2; at 2 the height gives 250 and the loop
        // stops, returning 2. An image already within the request returns 1.
        int inSampleSize = 1;
        if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
            int halfHeight = options.outHeight / 2;
            int halfWidth = options.outWidth / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);

        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // The ad view is made visible only once an ad has loaded.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });


        // getPreferences gives a preferences file private to this activity; the count starts at 0
        // on first run.
        preferences = getPreferences(MODE_PRIVATE);
        saveCount = preferences.getInt(getString(R.string.save_count), 0);


        // The value must be at least 1, because it divides the image width below.
        sliceCount = getIntent().getIntExtra("com.yalantis.ucrop.CropAspectRatio", 2);
        viewPager = findViewById(R.id.result_viewPager);
        // The adapter shares the bitmaps list, so entries the decode loop adds below are what its
        // pages show; its page count reads sliceCount, which is set on the line above.
        pagerAdapter = new ImagePagerAdapter(this, bitmaps);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        pageIndicator = findViewById(R.id.indicator);
        pageIndicator.setViewPager(viewPager);

        saveButton = findViewById(R.id.result_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // saveImages may only ask for permission and return, yet the count is raised and
                // stored here anyway; the save that follows a grant does not raise it again.
                // showRateDialog later sees this raised value.
                saveImages();
                saveCount++;
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt(getString(R.string.save_count), saveCount);
                editor.apply();
            }
        });
        openButton = findViewById(R.id.result_open);
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInstagram();
            }
        });

        // DECODE ORIGINAL IMAGE'S WIDTH AND HEIGHT FIRST
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The data URI's path is used directly as a file path; saveImages checks for a file scheme
        // before saving from it.
        String imagePath = new File(getIntent().getData().getPath()).getAbsolutePath();
        // With inJustDecodeBounds set, decodeFile returns no bitmap and only fills outWidth and
        // outHeight.
        BitmapFactory.decodeFile(imagePath, options);
        imageHeight = options.outHeight;
        imageWidth = options.outWidth;
        sliceWidth = imageWidth / sliceCount;

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, 500, 500);

        // Reset decoder state to decode bitmap region
        options.inJustDecodeBounds = false;

        // Each pass adds exactly one entry, so add(i, ...) appends and the list index always
        // equals the slice index.
        for (int i = 0; i < sliceCount; i++) {
            Rect imageRect = new Rect((i * sliceWidth), 0, (i + 1) * sliceWidth, imageHeight);
            Bitmap sliceBitmap;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            try {
                // A new region decoder is opened for each slice and recycled right after its
                // single decode.
                BitmapRegionDecoder regionDecoder = BitmapRegionDecoder.newInstance(imagePath, true);
                sliceBitmap = regionDecoder.decodeRegion(imageRect, options);
                regionDecoder.recycle();
                // The slice is encoded to JPEG at quality 90 in memory and decoded back; the
                // preview kept is the re-decoded bitmap, not the region bitmap.
                sliceBitmap.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream);
                Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(byteArrayOutputStream.toByteArray()));
                bitmaps.add(i, bitmap);
                byteArrayOutputStream.flush();
                byteArrayOutputStream.close();

            } catch (IOException e) {
                // A slice that fails to decode is logged and its page is left empty.
                e.printStackTrace();
                bitmaps.add(i, null);
            }
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar's up arrow is handled in onOptionsItemSelected.
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setElevation(4.0f);
            supportActionBar.setTitle(getString(R.string.format_crop_result));
        }
    }

    /**
     * This method is used to show a dialog for the user to rate this app
     */
    private void showRateDialog() {
        // Runs after each finished save with the count the click handler already raised, so the
        // prompt appears at 5, 10, ..., 100. Rate and No both set 100, so the next tap makes 101
        // and the prompt stops; Remind Me Later sets 0, so it returns after five more saves.
        if (saveCount % 5 == 0 && saveCount <= 100) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setMessage(R.string.rate_app_message)
                    .setTitle(R.string.rate_app_title);
            dialogBuilder.setPositiveButton("Rate InSwipe", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    openMarketPage();
                    saveCount = 100;
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt(getString(R.string.save_count), saveCount);
                    editor.apply();
                }
            });
            dialogBuilder.setNeutralButton("Remind Me Later", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    saveCount = 0;
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt(getString(R.string.save_count), saveCount);
                    editor.apply();
                }
            });
            dialogBuilder.setNegativeButton("No, Thanks", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    saveCount = 100;
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt(getString(R.string.save_count), saveCount);
                    editor.apply();
                }
            });

            // The button views exist only after show(), so all restyling below must follow this
            // call.
            AlertDialog dialog = dialogBuilder.show();
            Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            Button neutral = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            // The cast requires the dialog's buttons to sit in a LinearLayout; each of the three
            // is centered and stretched to full width.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) positive.getLayoutParams();
            layoutParams.gravity = Gravity.CENTER;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            positive.setLayoutParams(layoutParams);
            layoutParams = (LinearLayout.LayoutParams) neutral.getLayoutParams();
            layoutParams.gravity = Gravity.CENTER;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            neutral.setLayoutParams(layoutParams);
            layoutParams = (LinearLayout.LayoutParams) negative.getLayoutParams();
            layoutParams.gravity = Gravity.CENTER;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            negative.setLayoutParams(layoutParams);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(Color.BLACK);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);

        }



    }

    private void openMarketPage() {
        // The link is a string-resource prefix followed by this app's package name, opened with
        // ACTION_VIEW by whatever handles it.
        Uri uri = Uri.parse(getString(R.string.market_app_link) + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // These flags keep the opened page out of history and open it as a separate document in
        // its own task.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.market_browser_link) + getPackageName())));
        }
    }

    private void openInstagram() {
        // getLaunchIntentForPackage returns null when that package is not installed or has no
        // launch activity; the website is then viewed instead.
        Intent intent = getPackageManager().getLaunchIntentForPackage("com.instagram.android");
        if (intent != null) {
            startActivity(intent);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/"));
            startActivity(intent);
        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like back, and the item is still passed to super for the return
        // value.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    protected void requestPermissionWithRationale(final String permission, String rationale,
                                                  final int requestCode) {
        // This is true after an earlier denial that did not block further asks. OK then requests
        // the permission, and Cancel, which has no listener, only closes the dialog. Either way
        // the answer arrives in onRequestPermissionsResult under requestCode.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            showDialog(getString(R.string.permission_title_rationale), rationale,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ActivityCompat.requestPermissions(ResultActivity.this,
                                    new String[]{permission}, requestCode);
                        }
                    }, getString(R.string.label_ok), null, getString(R.string.label_cancel));
        } else {
            ActivityCompat.requestPermissions(ResultActivity.this,
                    new String[]{permission}, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            // 102 is the code saveImages passes. A grant retries the save, while a denial or an
            // empty result from an interrupted request does nothing.
            case 102: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveImages();
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    protected void showDialog(String title, String message,
                              DialogInterface.OnClickListener okButtonListener,
                              String okButton,
                              DialogInterface.OnClickListener cancelButtonListener,
                              String cancelButton) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ResultActivity.this);
        builder.setTitle(
                title);
        builder.setMessage(message);
        builder.setPositiveButton(okButton, okButtonListener);
        builder.setNegativeButton(cancelButton, cancelButtonListener);
        dialog = builder.show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Ends the view action begun in onStart; getAppIndexAction builds an equal action on each
        // call.
        FirebaseUserActions.getInstance().end(getAppIndexAction());

        // A permission dialog from showDialog that is still open when the activity stops is
        // dismissed here.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }


    /**
     * This method is used to save the sliced images
     */
    private void saveImages() {
        // Without write permission, the request is sent and this call ends; the save resumes from
        // onRequestPermissionsResult if the permission is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissionWithRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    getString(R.string.permission_write_storage_rationale),
                    102);
        } else {
            Uri imagePath = getIntent().getData();

            // Only file-scheme data is saved, because saveSlicesToDisk turns the URI's path into a
            // file path; a missing URI or any other scheme shows the error toast.
            if (imagePath != null && imagePath.getScheme().equals("file")) {
                try {
                    new SaveImagesTask().execute();
                } catch (Exception e) {
                }
            } else {
                Toast.makeText(ResultActivity.this, getString(R.string.toast_unexpected_error), Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * This method builds the App Indexing view action for this screen
     */
    public Action getAppIndexAction() {
        return Actions.newView("Result", "http://[ENTER-YOUR-URL-HERE]");
    }

    @Override
    public void onStart() {
        super.onStart();

        // Pairs with the end call in onStop, so each visible period of the screen gets one start
        // and one end.
        FirebaseUserActions.getInstance().start(getAppIndexAction());
    }

    /**
     * This class is used to display the sliced images
     */
    private class ImagePagerAdapter extends PagerAdapter {
        private Context context;
        private ArrayList<Bitmap> bitmaps;
        private LayoutInflater inflater;

        public ImagePagerAdapter(Context context, ArrayList<Bitmap> bitmaps) {
            this.context = context;
            // The list is shared, not copied, so it reflects whatever onCreate adds to it.
            this.bitmaps = bitmaps;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The page count follows sliceCount, not the list size; the decode loop adds one
            // entry per slice, null for a slice that failed.
            return sliceCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The object passed is the view instantiateItem returned, so an identity compare
            // matches a page to its view; the cast requires swipe_item's root to be a
            // LinearLayout.
            return (view == (LinearLayout)object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated with attachToRoot false and then added explicitly, so the returned view is
            // the page root itself.
            View view = inflater.inflate(R.layout.swipe_item, container, false);

            ImageView imageView = view.findViewById(R.id.swipe_imageView);
            // The position indexes the shared list directly, which relies on onCreate's loop
            // having added sliceCount entries.
            imageView.setImageBitmap(bitmaps.get(position));
            container.addView(view, 0);
            return view;
        }

        // Removes the page's view from the container
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((LinearLayout)object);
        }
    }

    /**
     * This class is used to save images asynchronously
     */
    private class SaveImagesTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog;
        private String savedDirectory;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background step. The save button is disabled so
            // that another tap cannot start a second task while files are being written.
            progressDialog = new ProgressDialog(ResultActivity.this);
            progressDialog.setMessage(getString(R.string.image_saving_message));
            progressDialog.show();
            saveButton.setEnabled(false);
            saveButton.setText(R.string.please_wait);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // When saving throws, savedDirectory stays null and the toast reports an error.
                savedDirectory = saveSlicesToDisk(getIntent().getData());

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Closes the progress dialog first, before the rate prompt and the toast appear.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Runs after every save attempt, successful or not, and uses the count the click
            // handler already raised.
            showRateDialog();

            saveButton.setEnabled(true);
            saveButton.setText(R.string.save_button);
            // The value is null when saveSlicesToDisk threw, including failures in its EXIF step.
            if (savedDirectory != null) {
                Toast.makeText(ResultActivity.this, "Images have been saved to: " + savedDirectory,
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(ResultActivity.this, getString(R.string.toast_unexpected_error), Toast.LENGTH_SHORT).show();
            }
        }
    }




    /**
     * This method is for saving sliced images using BitmapRegionDecoder
     * Saved images will be stored in [External Storage]/Pictures/InSwipe
     * @param imageUri Uri of the original image
     * @return String, the directory the images were saved to
     */
    private String saveSlicesToDisk(Uri imageUri) throws IOException {
        // The files go into an InSwipe folder inside the shared Pictures directory.
        String savedPath = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                .getAbsolutePath()
                + "/InSwipe";
        File saveDir = new File(savedPath);
        // The result of mkdir is not checked. An existing folder is fine, and if the folder cannot
        // be made, FileOutputStream below throws, which ends the save with savedDirectory left
        // null.
        saveDir.mkdir();
        // A fresh array is made for each save, one path per slice.
        savedPaths = new String[sliceCount];

        for (int i = 0; i < sliceCount; i++) {

            // The name is the prefix, the 1-based slice number and the current millis, followed
            // directly by the source's last path segment; e.g. slice i = 1 of "photo.jpg" becomes
            // "InSwipe_2_<millis>photo.jpg", which keeps the source extension.
            String fileName = String.format(
                    Locale.ENGLISH,
                    "%s_%d_%d%s",
                    "InSwipe", (i+1), System.currentTimeMillis(),
                    imageUri.getLastPathSegment());
            File destination = new File(savedPath, fileName);
            savedPaths[i] = destination.toString();

            // These are the same rectangles as the preview loop, using sliceWidth and imageHeight
            // from onCreate.
            Rect imageRect = new Rect((i * sliceWidth), 0, (i + 1) * sliceWidth, imageHeight);
            String imagePath = new File(getIntent().getData().getPath()).getAbsolutePath();

            // Do no downscale the image before saving it
            BitmapRegionDecoder regionDecoder = BitmapRegionDecoder.newInstance(imagePath, true);
            // Null options decode the region at full resolution, unlike the downsampled previews.
            Bitmap sliceImage = regionDecoder.decodeRegion(imageRect, null);
            regionDecoder.recycle();

            OutputStream fOut = new FileOutputStream(destination);

            // Save .png files as PNG, everything else as JPEG with EXIF date tags
            String lastSegment = imageUri.getLastPathSegment();
            // The format is chosen by the source name's extension, ignoring case. PNG is lossless,
            // so its quality value of 100 has no effect.
            if (lastSegment != null && lastSegment.toLowerCase(Locale.ENGLISH).endsWith(".png")) {
                sliceImage.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            } else {
                sliceImage.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
                // EXIF tags are written only for JPEG output, to the path stored in savedPaths[i]
                // above.
                writeDateTimeExif(i);
            }
            fOut.flush();
            fOut.close();
            if (sliceImage != null) {
                sliceImage.recycle();
            }

        }
        // All paths are passed to the media scanner so that media apps index the new files; no
        // MIME types or callback are given.
        MediaScannerConnection.scanFile(ResultActivity.this, savedPaths, null, null);
        // This returns the folder, not the file paths, and the finished task shows it in the
        // toast.
        return savedPath;
    }

    /**
     * This method is used to write Metadata tags to each sliced image
     * @param i int, the ith slice
     * @throws IOException
     */
    private void writeDateTimeExif(int i) throws IOException {
        ExifInterface mExif;
        long t = System.currentTimeMillis();
        // truncate milliseconds (1/1000 sec) for output of EXIF tags
        t -= t % 1000;

        // Formats the time in the default time zone with the EXIF date pattern; the same string
        // goes into all three date tags.
        final SimpleDateFormat fmt = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.ENGLISH);
        final String dt = fmt.format(t);
        // This reads the file at savedPaths[i], so it must come after that slice is written; an
        // IOException here propagates up to doInBackground.
        mExif = new ExifInterface(savedPaths[i]);

        mExif.setAttribute("DateTime", dt);
        mExif.setAttribute("DateTimeOriginal", dt);
        mExif.setAttribute("DateTimeDigitized", dt);
        // The sub-second values grow with the slice index; slice i = 2 gets "100", "110" and
        // "120".
        mExif.setAttribute("SubSecTime", String.valueOf((i)*50));
        mExif.setAttribute("SubSecTimeOriginal", String.valueOf((i)*55));
        mExif.setAttribute("SubSecTimeDigitized", String.valueOf((i)*60));
        // A failure here is ignored, which leaves the file without these tags while the save still
        // reports success.
        try {
            mExif.saveAttributes();
        } catch (IOException e) {}
    }
}
