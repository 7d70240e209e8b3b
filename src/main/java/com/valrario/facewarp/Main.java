/*
 * Runs a full-screen image editor that loads a picture, scales it to the screen and shows it in a
 * WarpView for touch editing. The picture comes from a bundled drawable, a stored path, a gallery
 * pick or a camera shot. Public static fields hold the shared state (screen size, the original and
 * current bitmaps, two three-slot history arrays, the view and a busy flag) so code can reach it
 * without an instance. onCreate must run first, since it sets appContext and the screen size that
 * decoding, fitting and the error dialog rely on. Each image passes through decodeSampledUri or
 * decodeSampledResource, then fitBitmap twice, then is copied into both histories and shown.
 * Results come back through onActivityResult and onRequestPermissionsResult, and two Handlers turn
 * numbered messages into toasts, error dialogs and progress-bar visibility.
 */
package com.valrario.facewarp;

import androidx.appcompat.app.AppCompatActivity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.export.SaveImageTask;
import app.export.WarpView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class Main extends AppCompatActivity {

    /**
     * Set in onCreate from the activity's private preferences and read there for the "zMode" and
     * "fileString" keys.
     */
    public static SharedPreferences prefs;
    /**
     * Screen size in pixels, taken from the default display in onCreate; fitBitmap, the decode
     * targets and all the layout math read these, so they stay zero until onCreate runs.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * originalBitmap is the larger fitted image (factor 1.5) and currentBitmap is the displayed
     * one, fitted from it with factor 0.9; both are replaced together whenever a new image loads.
     */
    public static Bitmap originalBitmap;
    public static Bitmap currentBitmap;
    public static ImageView imageView;
    /**
     * Three-slot arrays filled with separate RGB_565 copies of currentBitmap and originalBitmap on
     * each load; the undo button shifts sourceHistory.
     */
    public static Bitmap[] editHistory;
    public static Bitmap[] sourceHistory;
    public static int warpMode;
    public static Context appContext;
    /**
     * Holds the MediaStore URI made by openCamera, so onActivityResult can read the photo from it
     * or delete the empty entry after a cancel.
     */
    public Uri cameraImageUri;
    public static AppCompatActivity activity;
    public static ProgressBar progressBar;
    /**
     * Checked by every button handler and by the save permission path; within this class only
     * progressHandler message 0 clears it.
     */
    public static boolean busy = false;

    /**
     * Message what 0 shows the success toast; what 1 shows the error dialog and then the failure
     * toast; any other what value is ignored.
     */
    public static Handler toastHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    Toast.makeText(appContext, appContext.getResources().getString(R.string.photoSuccess), Toast.LENGTH_LONG).show();
                    break;
                case 1:
                    showErrorDialog();
                    Toast.makeText(appContext, appContext.getResources().getString(R.string.saveFail), Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    /**
     * what 1 raises the progress bar above its siblings and shows it; what 0 hides it and clears
     * busy, which lets the buttons act again.
     */
    public static Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    progressBar.setVisibility(View.INVISIBLE);
                    busy = false;
                    break;
                case 1:
                    progressBar.bringToFront();
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.invalidate();
                    break;
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 200 comes from the photo button and needs both the camera and storage grants; code
        // 100 needs only the first grant and then starts a save. The length checks also send an
        // empty result array into the denial branch.
        switch (requestCode) {
            case 200:
                if (grantResults.length > 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Camera permission granted.",
                            Toast.LENGTH_LONG).show();
                    openCamera();
                } else {
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                    builder.setMessage("Permission denied. Can't use camera.")
                            .setPositiveButton(android.R.string.ok, null)
                            .create().show();
                }
                break;

            case 100:

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Permission was granted.",
                            Toast.LENGTH_LONG).show();

                    // Same busy check as the save button, so a grant that arrives during a running
                    // save does not start a second one.
                    if (!busy) {
                        try{
                            new Thread(new SaveImageTask()).start();
                        } catch(Exception e){
                            showErrorDialog();
                        }
                    }
                } else {
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                    builder.setMessage("Permission denied. Can't save file.")
                            .setPositiveButton(android.R.string.ok, null)
                            .create().show();
                }
                break;
        }
    }

    /**
     * Scales source uniformly by the smaller of the two screen-to-image ratios times a factor, so
     * neither side goes over the target. The factor is 1.5 when zoomIn is false and 0.9 when it is
     * true. Example on a 1080x1920 screen: a 1000x1500 source gets min(1.62, 1.92)=1.62 and
     * becomes 1620x2430; fitting that again with zoomIn gets min(0.6, 0.71)=0.6 and gives
     * 972x1458. If scaling throws, the dialog is shown and the input is returned unchanged.
     */
    public static Bitmap fitBitmap(Bitmap source, Boolean zoomIn)
    {
        Matrix m;
        Bitmap scaledBitmap;
        boolean rot = false;
        try {
            m = new Matrix();
            float factor = 1.5f;
            if (zoomIn) {
                factor = 0.9f;
            }

            float zoom;
            // A square or taller-than-wide source is treated as portrait. A landscape source takes
            // the rotated branch, where its width is matched against the screen height.
            if (source.getWidth() <= source.getHeight()) {
                float xZoom = screenWidth * 1f / source.getWidth() * factor;
                float yZoom = screenHeight * 1f / source.getHeight() * factor;
                zoom = xZoom;
                if (yZoom < xZoom) {
                    zoom = yZoom;
                }

            } else {
                // Example on a 1080x1920 screen: a 2000x1000 source gets min(1080/1000*1.5,
                // 1920/2000*1.5)=min(1.62, 1.44)=1.44, is scaled to 2880x1440 and then rotated to
                // 1440x2880. The result is portrait, so a second fitBitmap call on it does not
                // rotate again.
                rot = true;
                //rotate screen
                float xZoom = screenWidth * 1f / source.getHeight() * factor;
                float yZoom = screenHeight * 1f / source.getWidth() * factor;
                zoom = xZoom;
                if (yZoom < xZoom) {
                    zoom = yZoom;
                }
            }
            m.postScale(zoom, zoom);
            // createBitmap with a matrix returns a new filtered bitmap and leaves source as it
            // was.
            scaledBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), m, true);
        }
        catch(Exception e){
            showErrorDialog();
            return source;
        }

        if (!rot) {
            return scaledBitmap;
        } else {
            try {
                // The matrix is reused, so reset drops the scale and only the quarter turn is
                // applied to the already scaled bitmap.
                m.reset();
                m.postRotate(90);

                return Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), m, true);
            }
            catch(Exception e){

            }

            // Reached only when the rotation threw; the caller then gets the scaled but unrotated
            // bitmap.
            showErrorDialog();
            return scaledBitmap;
        }
    }

    /**
     * Uses the bounds already stored in options and returns the smaller of the two rounded
     * actual-to-requested ratios. Example: 3000x4000 bounds against 1620x2880 give round(1.85)=2
     * for width and round(1.39)=1 for height, so 1 is returned. BitmapFactory treats any value of
     * 1 or less as 1 and rounds other values down to a power of two.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > screenWidth) {

            // Calculate ratios of height and width to requested height and width
           int heightRatio = Math.round((float) height / (float) reqHeight);
            int widthRatio = Math.round((float) width / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }


        return inSampleSize;
    }
    /**
     * Two-pass decode of a drawable. The bounds pass fills outWidth and outHeight without
     * allocating pixels, and the second pass decodes with the computed inSampleSize.
     */
    public static Bitmap decodeSampledResource(Resources res, int resId,
                                                         int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);



        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeResource(res, resId, options);

    }
    /**
     * Two-pass decode of a content or file URI that opens two streams on it, with the first one
     * kept for the pixel pass. A failing openInputStream throws to the caller: onCreate turns that
     * into the drawable fallback and onActivityResult into the error dialog.
     */
    public static Bitmap decodeSampledUri(Uri image,
                                           int reqWidth, int reqHeight) throws IOException {
        InputStream imageStream = appContext.getContentResolver().openInputStream(image);
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A separate stream is read for the bounds, since decoding consumes it
        InputStream boundsStream = appContext.getContentResolver().openInputStream(image);
        BitmapFactory.decodeStream(boundsStream, null, options);
        if (boundsStream != null) {
            try {
                boundsStream.close();
            } catch (IOException ignored) {
            }
        }
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        // decodeStream returns null when the data cannot be decoded as an image, and that is
        // thrown to the caller.
        Bitmap decoded = BitmapFactory.decodeStream(imageStream, null, options);
        if (imageStream != null) {
            try {
                imageStream.close();
            } catch (IOException ignored) {
            }
        }
        if (decoded == null) {
            throw new IOException("Not a picture: " + image);
        }
        return decoded;

    }
    /**
     * Builds the dialog on appContext, so onCreate must already have run, and it should be called
     * on the main thread because it creates UI.
     */
    public static void showErrorDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
        builder.setTitle(R.string.error1_title);
        builder.setMessage(appContext.getResources().getString(R.string.error1_text));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
    /**
     * Does nothing while busy. The inserted MediaStore row gives the camera app a target to write
     * into. Its URI is stored before the intent starts so onActivityResult, with request code 2,
     * can find it. Any failure, such as no app handling the capture intent, is logged and shown as
     * the error dialog.
     */
    public final void openCamera(){
        try {
            if (!busy) {
                Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, "temp.jpg");
                cameraImageUri = getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                startActivityForResult(intentCamera, 2);
            }

        }
        catch (Exception e){
            Log.e("MST0", "openCamera() failed to start activity.", e);
            showErrorDialog();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // A cancelled picker or camera leaves the current image and history untouched, and a
        // cancelled camera's empty MediaStore entry is deleted.
        if (resultCode != RESULT_OK){
            if (requestCode == 2 && cameraImageUri != null) {
                getContentResolver().delete(cameraImageUri, null, null);
            }
            return;
        }
        try {

            Uri selectedImage=null;
            switch(requestCode) {
                case 1:
                    selectedImage = imageReturnedIntent.getData();
                    break;
                // With EXTRA_OUTPUT the camera writes to the URI made in openCamera instead of
                // returning data, so the stored field is used.
                case 2:
                    selectedImage = cameraImageUri;
                    break;
            }
            // The decode target is 1.5 times the screen, matching the 1.5 factor fitBitmap then
            // applies for originalBitmap, so sampling keeps enough pixels for that size.
            originalBitmap = decodeSampledUri(selectedImage, (int) (screenWidth * 1.5), (int) (screenHeight * 1.5));
            originalBitmap = fitBitmap(originalBitmap, false);
            currentBitmap = fitBitmap(originalBitmap, true);
            // New arrays replace the old history, and each slot gets its own mutable RGB_565 copy,
            // which has no alpha channel, so a change to one slot does not show in another.
            editHistory = new Bitmap[3];
            sourceHistory = new Bitmap[3];

            for (int i = 0; i < editHistory.length; i++) {
                editHistory[i] = currentBitmap.copy(Bitmap.Config.RGB_565, true);
                sourceHistory[i] = originalBitmap.copy(Bitmap.Config.RGB_565, true);
            }

            RelativeLayout.LayoutParams lprel = new RelativeLayout.LayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
            lprel.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // Centres the view vertically as half the screen minus half the bitmap; for a 1920
            // screen and a 1458-tall bitmap that is 960-729=231.
            lprel.topMargin = (int) (screenHeight / 2f - currentBitmap.getHeight() / 2);
            imageView.setLayoutParams(lprel);

            // The warp mesh is reset and rebuilt before the new bitmap is set on the view.
            WarpView.resetMesh();
            WarpView.updateGrid();

            imageView.setImageBitmap(currentBitmap);
        } catch (Exception e) {
            Log.e("tutest", "onActivityResult e", e);
            showErrorDialog();
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These statics are set first because the decode helpers use appContext for the content
        // resolver and showErrorDialog builds its dialog on it.
        appContext = this;
        activity = this;
        prefs = getPreferences(MODE_PRIVATE);
        // requestWindowFeature has to come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.main);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        Log.e("tutest", "sw: "+screenWidth+" sh: "+screenHeight);


      // A "fileString" of "default" means no stored path, so the bundled drawable is decoded. A
      // stored path that throws while opening, or holds no picture, falls back to the same drawable.
      warpMode = prefs.getInt("zMode", 1);
        String imageFile = prefs.getString("fileString", "default");
        if(imageFile.equals("default")) {
            originalBitmap = decodeSampledResource(getResources(), R.drawable.dumma, (int) (screenWidth * 1.5), (int) (screenHeight * 1.5));
        } else {
            try {
                Uri selectedImage = Uri.fromFile(new File(imageFile));
                originalBitmap = decodeSampledUri(selectedImage, (int) (screenWidth * 1.5), (int) (screenHeight * 1.5));
            } catch (Exception e) {
                originalBitmap = decodeSampledResource(getResources(), R.drawable.dumma, (int) (screenWidth * 1.5), (int) (screenHeight * 1.5));
            }
        }

        // Same pipeline as onActivityResult: fit the large copy, fit the displayed copy from it,
        // then fill both histories.
        originalBitmap = fitBitmap(originalBitmap, false);
        currentBitmap = fitBitmap(originalBitmap, true);
        editHistory = new Bitmap[3];
        sourceHistory = new Bitmap[3];

        for (int i = 0; i < editHistory.length; i++) {
            editHistory[i] = currentBitmap.copy(Bitmap.Config.RGB_565, true);
            sourceHistory[i] = originalBitmap.copy(Bitmap.Config.RGB_565, true);
        }
        // The WarpView gets the shared touch listener and is added to relativLayout1 before the
        // buttons are raised, so their bringToFront calls keep them drawn above it.
        imageView = new WarpView(appContext);
        imageView.setOnTouchListener(WarpView.touchListener);
         RelativeLayout.LayoutParams lprel = new RelativeLayout.LayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
        lprel.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lprel.topMargin = (int) (screenHeight / 2f - currentBitmap.getHeight() / 2);
        imageView.setLayoutParams(lprel);
        imageView.setImageBitmap(currentBitmap);

        RelativeLayout rl = findViewById(R.id.relativLayout1);
        rl.addView(imageView);

        Button buttonPhoto = findViewById(R.id.buttonPhoto);
        Button buttonOpen = findViewById(R.id.buttonOpen);
        Button buttonSave = findViewById(R.id.buttonSave);
        Button buttonUndo = findViewById(R.id.buttonUndo);

        // Each button is a sixth of the screen wide and three quarters of that tall, placed one to
        // four sixths from the left, which leaves a sixth free at each side. Example for a
        // 1080-wide screen: 180x135 buttons at left margins 180, 360, 540 and 720.
        int btnHeight =  ((screenWidth/6)*3/4);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) buttonPhoto.getLayoutParams();
        layoutParams.width =screenWidth/6;
        layoutParams.height = btnHeight;
        layoutParams.leftMargin = screenWidth/6;
        buttonPhoto.setLayoutParams(layoutParams);
        buttonPhoto.bringToFront();

        layoutParams = (RelativeLayout.LayoutParams) buttonOpen.getLayoutParams();

        layoutParams.width =screenWidth/6;
        layoutParams.height = btnHeight;
        layoutParams.leftMargin = 2 * (screenWidth/6);
        buttonOpen.setLayoutParams(layoutParams);
        buttonOpen.bringToFront();

        layoutParams = (RelativeLayout.LayoutParams) buttonSave.getLayoutParams();

        layoutParams.width =screenWidth/6;
        layoutParams.height = btnHeight;
        layoutParams.leftMargin = 3 * (screenWidth/6);
        buttonSave.setLayoutParams(layoutParams);
        buttonSave.bringToFront();

        layoutParams = (RelativeLayout.LayoutParams) buttonUndo.getLayoutParams();

        layoutParams.width =screenWidth/6;
        layoutParams.height = btnHeight;
        layoutParams.leftMargin = 4 * (screenWidth/6);
        buttonUndo.setLayoutParams(layoutParams);
        buttonUndo.bringToFront();


        buttonPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If either grant is missing, both permissions are requested with code 200;
                // onRequestPermissionsResult then opens the camera only when both come back
                // granted.
                if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

                    ActivityCompat.requestPermissions(Main.activity,
                            new String[]{Manifest.permission.CAMERA,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            200);

                } else {
                    openCamera();
                }
            }
        });

       buttonOpen.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                if (!busy) {
                    try {
                        // The picker answers through onActivityResult with request code 1, where
                        // getData gives the chosen URI.
                        Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
                        photoPickerIntent.setType("image/*");
                        startActivityForResult(photoPickerIntent, 1);
                    } catch (Exception e) {
                        showErrorDialog();
                    }
                }
        }});

        buttonSave.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {

                if (!busy) {
                    try {
                        // The save runs on its own thread, and a failure to start it shows the
                        // error dialog here.
                        new Thread(new SaveImageTask()).start();
                    } catch (Exception e) {
                        showErrorDialog();
                    }
                }
        }});

        buttonUndo.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {

                // Undo takes the displayed bitmap from WarpView's history and rolls sourceHistory
                // back one step, and nothing happens while busy.
                if (!busy) {

                    try {
                        currentBitmap = WarpView.popHistory();
                        // originalBitmap becomes a copy of the last slot, then every slot shifts up
                        // by one and slot 0 is duplicated, so slots [A, B, C] become [A, A, B].
                        // Copying keeps the slots from sharing one bitmap object.
                    originalBitmap = sourceHistory[sourceHistory.length - 1].copy(Bitmap.Config.RGB_565, true);
                        for (int i = sourceHistory.length - 1; i > 0; i--) {
                            sourceHistory[i] = sourceHistory[i - 1].copy(Bitmap.Config.RGB_565, true);
                        }
                    // Only the image is swapped; the layout params set at load time are kept as
                    // they are.
                    imageView.setImageBitmap(currentBitmap);

                } catch (Exception e) {
                    showErrorDialog();
                }
                }
        }});

        // The bottom frame spans the full width, wraps its content, sits on the parent's bottom
        // edge and is raised above the image view.
        FrameLayout frm = findViewById(R.id.frameLayout1);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams ) frm.getLayoutParams();

        lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        frm.setLayoutParams(lp);
        frm.bringToFront();

        // The progress bar is a centred square half the screen width on each side, added last to
        // the layout and kept hidden until progressHandler gets message 1.
        progressBar = new ProgressBar(appContext);
        progressBar.setVisibility(View.INVISIBLE);
         lprel = new RelativeLayout.LayoutParams(screenWidth*5/10, screenWidth*5/10);

        lprel.addRule(RelativeLayout.CENTER_IN_PARENT);

        progressBar.setLayoutParams(lprel);

        rl.addView(progressBar);

    }

}
