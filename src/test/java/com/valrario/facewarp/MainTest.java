/*
 * Robolectric tests drive the Main activity through its buttons, through touch events sent to its
 * WarpView and through faked activity and permission results, then check the static state Main
 * exposes: currentBitmap, originalBitmap, sourceHistory, busy, prefs, progressBar and WarpView's
 * grid. Each test calls start() to build a fresh activity, and reads those statics right after the
 * step that changes them. Helpers build PNGs in memory, write them to temp files, and compare
 * bitmaps at RGB_565 depth. Saving runs off the main thread, so save tests poll the main looper
 * until the result toast appears.
 */
package com.valrario.facewarp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.export.WarpView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * Shorthands for the grant results passed to onRequestPermissionsResult.
     */
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;
    /**
     * Replaced on every start(); Main's own state is static, so it is read through the class
     * rather than through this reference.
     */
    private Main main;

    private void start() {
        // setupActivity takes the activity through create, start, resume and visible, so the
        // layout is measured before any assertion reads positions or sizes.
        main = Robolectric.setupActivity(Main.class);
    }

    private static SharedPreferences.Editor prefs() {
        // Opens the same "Main" preferences the activity uses, so a test can plant zMode or
        // fileString; callers commit() before start() so the new activity sees the value.
        return RuntimeEnvironment.getApplication().getSharedPreferences("Main", Context.MODE_PRIVATE).edit();
    }

    private static boolean touch(int action, float x, float y) {
        // One pointer at view coordinates (x, y), with zero times and meta state, sent straight to
        // the WarpView; the result tells whether the view took the event, which the save test uses
        // to see touches refused while busy.
        return Main.imageView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Drags across the right edge of the placeholder's oval, where the colours meet. */
    private static Bitmap warp() {
        // Copied first because the drag changes currentBitmap; the caller compares this snapshot
        // with what follows.
        Bitmap before = Main.currentBitmap.copy(Bitmap.Config.ARGB_8888, false);
        // On a 540x720 bitmap the stroke starts at (432, 360) and ends at (392, 390).
        float x = Main.currentBitmap.getWidth() * 0.8f;
        float y = Main.currentBitmap.getHeight() * 0.5f;
        // Down, one move 40 left and 30 down, then up make a single stroke; the undo test relies
        // on each call adding exactly one history step.
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x - 40, y + 30);
        touch(MotionEvent.ACTION_UP, x - 40, y + 30);
        return before;
    }

    /** Compares at the history's RGB_565 depth. */
    private static boolean same(Bitmap a, Bitmap b) {
        // sameAs needs equal configs as well as pixels; bringing both sides to RGB_565 drops alpha
        // and low colour bits, so a bitmap restored from history can match an ARGB_8888 snapshot.
        return a.copy(Bitmap.Config.RGB_565, false).sameAs(b.copy(Bitmap.Config.RGB_565, false));
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds, alternately running queued main-thread
        // work and giving the background save time to post more.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle runs anything posted just as the condition turned true; the assert then
        // fails the test if it never did.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Checked first so a dismissed dialog fails here instead of returning stale text.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** A landscape PNG, green with a red square in the middle. */
    private static byte[] picture() {
        // The 100x100 red square spans (150, 50) to (250, 150), exactly centred, so after a
        // quarter turn the centre stays red and the corners green.
        Bitmap picture = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GREEN);
        Canvas canvas = new Canvas(picture);
        canvas.clipRect(150, 50, 250, 150);
        canvas.drawColor(Color.RED);
        return png(picture);
    }

    private static byte[] png(Bitmap picture) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality value, so decoding gives back the exact colours.
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static Uri file(byte[] data) throws Exception {
        File file = File.createTempFile("picked", ".png");
        Files.write(file.toPath(), data);
        return Uri.fromFile(file);
    }

    private void open(Uri picked) {
        main.findViewById(R.id.buttonOpen).performClick();
        // Clicking Open must have started an ACTION_GET_CONTENT request; without one this throws.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A null Uri is sent back as a cancel, otherwise RESULT_OK with the Uri as data; the
        // result reaches Main before this returns.
        shadowOf(main).receiveResult(pick, picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, new Intent().setData(picked));
    }

    /** The picture() turned upright, fitted to nine tenths of the screen and centred; its source to 1.5. */
    private static void assertPictureShown() {
        Bitmap shown = Main.currentBitmap;
        // The 400x200 picture is shown 200 wide and 400 tall, so it was turned upright; on a
        // 1080x1920 screen zoom = min(4.86, 4.32) = 4.32, giving 864x1728.
        float zoom = Math.min(Main.screenWidth * 0.9f / 200, Main.screenHeight * 0.9f / 400);
        // The source is fitted to the full screen height then scaled by 1.5: 1728 / 0.9 * 1.5 =
        // 2880; the delta of 1 allows rounding.
        assertEquals(400 * zoom / 0.9f * 1.5f, Main.originalBitmap.getHeight(), 1);
        assertEquals(200 * zoom, shown.getWidth(), 1);
        assertEquals(400 * zoom, shown.getHeight(), 1);
        assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        assertEquals(Color.GREEN, shown.getPixel(2, 2));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) Main.imageView.getLayoutParams();
        assertEquals(shown.getWidth(), params.width);
        // Vertical centring with integer halves: (1920 / 2) - (1728 / 2) = 96.
        assertEquals(Main.screenHeight / 2 - shown.getHeight() / 2, params.topMargin);
        assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.CENTER_HORIZONTAL]);
        // Rows follow the picture's aspect, height * columns / width, so cells stay near square;
        // an upright 1:2 picture gets twice as many rows as columns.
        assertEquals(shown.getHeight() * WarpView.gridColumns / shown.getWidth(), WarpView.gridRows);
    }

    @Test
    public void startShowsFittedPlaceholderAndButtons() {
        start();
        Bitmap dumma = BitmapFactory.decodeResource(main.getResources(), R.drawable.dumma);
        // Same fit rule as an opened picture, rounded to whole pixels.
        float zoom = Math.min(Main.screenWidth * 0.9f / dumma.getWidth(), Main.screenHeight * 0.9f / dumma.getHeight());
        assertEquals(Math.round(dumma.getWidth() * zoom), Main.currentBitmap.getWidth());
        assertEquals(Math.round(dumma.getHeight() * zoom), Main.currentBitmap.getHeight());
        RelativeLayout layout = main.findViewById(R.id.relativLayout1);
        assertTrue(Main.imageView instanceof WarpView);
        assertEquals(layout, Main.imageView.getParent());
        assertEquals(Main.currentBitmap, ((android.graphics.drawable.BitmapDrawable) Main.imageView.getDrawable()).getBitmap());
        // With no zMode stored the warp mode defaults to 1.
        assertEquals(1, Main.warpMode);
        int[] ids = {R.id.buttonPhoto, R.id.buttonOpen, R.id.buttonSave, R.id.buttonUndo};
        String[] words = {"Photo", "Open", "Save", "Undo"};
        for (int i = 0; i < ids.length; i++) {
            Button button = main.findViewById(ids[i]);
            assertEquals(words[i], button.getText().toString());
            assertEquals(View.VISIBLE, button.getVisibility());
            // Six equal slots across the screen, buttons in slots one to four; at 1080 wide their
            // lefts are 180, 360, 540 and 720, all sitting on the layout's bottom.
            assertEquals((i + 1) * (Main.screenWidth / 6), button.getLeft());
            assertEquals(layout.getHeight(), button.getBottom());
        }
        // The bar stays hidden until a save starts.
        assertEquals(View.INVISIBLE, Main.progressBar.getVisibility());
    }

    @Test
    public void eachModeBendsThePictureAndModesUpToFourKeepItsBorder() {
        for (int mode : new int[] {0, 3, 4, 5}) {
            // The mode is stored before start() because the new activity reads zMode when it
            // starts.
            prefs().putInt("zMode", mode).commit();
            start();
            Bitmap before = warp();
            Bitmap after = Main.currentBitmap;
            assertFalse("mode " + mode, same(before, after));
            int w = after.getWidth(), h = after.getHeight();
            // The mode < 5 test skips the edge loops for mode 5, which is only required to change
            // the picture; lower modes must leave every edge pixel untouched.
            for (int x = 0; x < w && mode < 5; x++) {
                assertEquals(before.getPixel(x, 0), after.getPixel(x, 0));
                assertEquals(before.getPixel(x, h - 1), after.getPixel(x, h - 1));
            }
            for (int y = 0; y < h && mode < 5; y++) {
                assertEquals(before.getPixel(0, y), after.getPixel(0, y));
                assertEquals(before.getPixel(w - 1, y), after.getPixel(w - 1, y));
            }
        }
    }

    @Test
    public void undoShowsThePictureBeforeEachWarp() {
        start();
        Bitmap first = warp();
        Bitmap second = warp();
        Bitmap third = warp();
        // Each undo steps back one warp, the newest first.
        main.findViewById(R.id.buttonUndo).performClick();
        assertTrue(same(third, Main.currentBitmap));
        main.findViewById(R.id.buttonUndo).performClick();
        assertTrue(same(second, Main.currentBitmap));
        // Undo also puts the restored bitmap into the view, not just into currentBitmap.
        assertEquals(Main.currentBitmap, ((android.graphics.drawable.BitmapDrawable) Main.imageView.getDrawable()).getBitmap());
        main.findViewById(R.id.buttonUndo).performClick();
        assertTrue(same(first, Main.currentBitmap));
        // After all undos the first history source matches originalBitmap.
        assertTrue(same(Main.sourceHistory[0], Main.originalBitmap));
    }

    @Test
    public void openShowsThePickedPictureFittedAndCentredAndCancelKeepsTheShownOne() throws Exception {
        start();
        Bitmap shown = Main.currentBitmap;
        open(null);
        // Cancelling keeps the very same Bitmap object on show.
        assertEquals(shown, Main.currentBitmap);
        open(file(picture()));
        assertPictureShown();
        Bitmap before = warp();
        assertFalse(same(before, Main.currentBitmap));

        // A square picture is not turned, so its top-left red quarter must still be at (2, 2) once
        // opened.
        Bitmap square = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.GREEN);
        Canvas canvas = new Canvas(square);
        canvas.clipRect(0, 0, 100, 100);
        canvas.drawColor(Color.RED);
        open(file(png(square)));
        assertEquals(Color.RED, Main.currentBitmap.getPixel(2, 2));
    }

    @Test
    public void aPickedFileThatIsNoPictureEndsInTheErrorDialog() throws Exception {
        start();
        Bitmap shown = Main.currentBitmap;
        // Bytes that do not decode as an image leave the shown bitmap as it was and raise the
        // error1 dialog.
        open(file("no picture".getBytes()));
        assertEquals(shown, Main.currentBitmap);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.error1_title), shadowOf(dialog).getTitle());
        assertEquals(main.getString(R.string.error1_text), dialogText());
        // The positive button dismisses it, and warping still works afterwards.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(same(warp(), Main.currentBitmap));
    }

    @Test
    public void photoAsksForCameraAndStorageAndLoadsTheShotOnlyWhenBothAreGranted() throws Exception {
        start();
        ShadowActivity shadow = shadowOf(main);
        main.findViewById(R.id.buttonPhoto).performClick();
        // Drops anything started before the grant so the later null check only sees what the
        // denial caused.
        shadow.clearNextStartedActivities();
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(200, request.requestCode);
        String[] both = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertArrayEquals(both, request.requestedPermissions);
        // One denial among the two is enough to refuse: a dialog is shown and no camera is
        // started.
        main.onRequestPermissionsResult(200, both, new int[] {GRANTED, DENIED});
        assertEquals("Permission denied. Can't use camera.", dialogText());
        assertEquals(null, shadow.getNextStartedActivityForResult());

        // The grant is also recorded in the application, so checks against the context agree with
        // the results array.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(both);
        main.onRequestPermissionsResult(200, both, new int[] {GRANTED, GRANTED});
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        // The camera is asked to write its shot to a MediaStore Uri given in EXTRA_OUTPUT.
        assertEquals(2, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(MediaStore.AUTHORITY, output.getAuthority());
        byte[] photo = picture();
        // Reading that Uri now yields the PNG, as if the camera had written it; the result itself
        // carries no data.
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(output, () -> new ByteArrayInputStream(photo));
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertPictureShown();
    }

    @Test
    public void saveWritesThePngThatTheNextStartShowsAndTouchesWaitForIt() throws Exception {
        // Granted before start, so Save writes without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        open(file(picture()));
        Bitmap shown = Main.currentBitmap;
        main.findViewById(R.id.buttonSave).performClick();
        // Sleeps without idling the looper, so the save's completion cannot run yet and busy can
        // be seen true while the touch below is refused.
        for (int i = 0; i < 500 && !Main.busy; i++) {
            Thread.sleep(10);
        }
        assertFalse(touch(MotionEvent.ACTION_DOWN, 10, 10));
        // Once the success toast shows, busy is cleared and the bar hidden again.
        idleUntil(() -> ShadowToast.showedToast(main.getString(R.string.photoSuccess)));
        assertFalse(Main.busy);
        assertEquals(View.INVISIBLE, Main.progressBar.getVisibility());

        // The saved file's path is kept under fileString.
        File saved = new File(Main.prefs.getString("fileString", "default"));
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        assertEquals(new File(pictures, main.getString(R.string.app_name)), saved.getParentFile());
        // The name is FW_, a date, a six-digit time and .png.
        assertTrue(saved.getName().matches("FW_\\d{4}-\\d\\d-\\d\\d_\\d{6}\\.png"));
        // The file decodes to exactly the shown bitmap, at full depth.
        assertTrue(BitmapFactory.decodeStream(new FileInputStream(saved)).sameAs(shown));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));

        // A new start reloads the saved file and fits it like an opened picture.
        start();
        assertPictureShown();
    }

    @Test
    public void saveWithoutPermissionAsksAndSavesOnlyOnGrant() throws Exception {
        start();
        main.findViewById(R.id.buttonSave).performClick();
        // The looper is run until the storage request is recorded.
        idleUntil(() -> shadowOf(main).getLastRequestedPermission() != null);
        assertEquals(100, shadowOf(main).getLastRequestedPermission().requestCode);
        assertFalse(Main.busy);
        String[] write = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Denial shows the dialog and stores no path.
        main.onRequestPermissionsResult(100, write, new int[] {DENIED});
        assertEquals("Permission denied. Can't save file.", dialogText());
        assertFalse(Main.prefs.contains("fileString"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(write);
        // Resending the result after granting saves the file.
        main.onRequestPermissionsResult(100, write, new int[] {GRANTED});
        idleUntil(() -> ShadowToast.showedToast(main.getString(R.string.photoSuccess)));
        assertTrue(new File(Main.prefs.getString("fileString", "default")).isFile());
    }

    @Test
    public void aFailedWriteShowsTheErrorDialogAndToast() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // A plain file takes the place of the app's folder, so the folder cannot be created and
        // the write fails; createNewFile returning true shows nothing was there already.
        assertTrue(new File(pictures, main.getString(R.string.app_name)).createNewFile());
        main.findViewById(R.id.buttonSave).performClick();
        // The failure shows the saveFail toast and the error1 dialog, clears busy and stores no
        // path.
        idleUntil(() -> ShadowToast.showedToast(main.getString(R.string.saveFail)));
        assertEquals(main.getString(R.string.error1_text), dialogText());
        assertFalse(Main.busy);
        assertFalse(Main.prefs.contains("fileString"));
    }

    @Test
    public void aStoredPathThatCannotBeOpenedOrDecodedFallsBackToThePlaceholder() throws Exception {
        start();
        Bitmap placeholder = Main.currentBitmap;
        // A path that cannot be opened, then a file that cannot be decoded: both starts fall back
        // to the placeholder, compared by pixels as each start decodes it anew.
        prefs().putString("fileString", "/nowhere/FW_gone.png").commit();
        start();
        assertTrue(same(placeholder, Main.currentBitmap));
        prefs().putString("fileString", file("no picture".getBytes()).getPath()).commit();
        start();
        assertTrue(same(placeholder, Main.currentBitmap));
    }

    @Test
    public void sampleSizeIsTheSmallerRoundedRatioAndOneForASmallPicture() {
        // Main keeps screenWidth static, so it is fixed here before the call.
        Main.screenWidth = 1080;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 8000;
        options.outHeight = 3000;
        // Ratios round(3000 / 1440) = 2 and round(8000 / 1620) = 5; the smaller, 2, is used.
        assertEquals(2, Main.calculateInSampleSize(options, 1620, 1440));
        options.outWidth = 800;
        options.outHeight = 1000;
        // A picture smaller than the request on both sides is decoded at full size.
        assertEquals(1, Main.calculateInSampleSize(options, 1620, 2880));
    }

    @Test
    public void aDragMovesTheTouchedPointTwoCellsAtMost() {
        start();
        int columns = WarpView.gridColumns, rows = WarpView.gridRows;
        // Grid points are stored as x, y pairs row by row, columns + 1 per row; row 5, column 5
        // with 10 columns is 2 * (55 + 5) = 120.
        int index = 2 * (5 * (columns + 1) + 5);
        float x = WarpView.originalPoints[index], y = WarpView.originalPoints[index + 1];
        touch(MotionEvent.ACTION_DOWN, x, y);
        // A drag far beyond the picture must be clamped.
        touch(MotionEvent.ACTION_MOVE, x + 10000, y - 10000);
        float[] warped = WarpView.warpedPoints;
        // The point moves at most two cell widths right and two cell heights up.
        assertEquals(x + 2f * Main.currentBitmap.getWidth() / columns, warped[index], 0.01);
        assertEquals(y - 2f * Main.currentBitmap.getHeight() / rows, warped[index + 1], 0.01);
    }
}
