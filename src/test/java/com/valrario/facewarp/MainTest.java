package com.valrario.facewarp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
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
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;
    private Main main;

    private Main start() {
        main = Robolectric.setupActivity(Main.class);
        return main;
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void prefs(String key, Object value) {
        android.content.SharedPreferences.Editor editor = app().getSharedPreferences("Main", Context.MODE_PRIVATE).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            editor.putString(key, (String) value);
        }
        editor.commit();
    }

    private static void touch(int action, float x, float y) {
        Main.imageView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Drags across the right edge of the placeholder's oval, where the colours meet. */
    private static Bitmap warp() {
        Bitmap before = Main.currentBitmap.copy(Bitmap.Config.ARGB_8888, false);
        float x = Main.currentBitmap.getWidth() * 0.8f;
        float y = Main.currentBitmap.getHeight() * 0.5f;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x - 40, y + 30);
        touch(MotionEvent.ACTION_UP, x - 40, y + 30);
        return before;
    }

    /** Compares at the history's RGB_565 depth. */
    private static boolean same(Bitmap a, Bitmap b) {
        return a.copy(Bitmap.Config.RGB_565, false).sameAs(b.copy(Bitmap.Config.RGB_565, false));
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** A landscape picture, green with a red square, served as a file. */
    private static Uri picture() throws Exception {
        Bitmap picture = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GREEN);
        Canvas canvas = new Canvas(picture);
        canvas.clipRect(150, 50, 250, 150);
        canvas.drawColor(Color.RED);
        File file = File.createTempFile("picked", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void startShowsFittedPlaceholderAndButtons() {
        start();
        Bitmap dumma = BitmapFactory.decodeResource(main.getResources(), R.drawable.dumma);
        float zoom = Math.min(Main.screenWidth * 0.9f / dumma.getWidth(), Main.screenHeight * 0.9f / dumma.getHeight());
        assertEquals(Math.round(dumma.getWidth() * zoom), Main.currentBitmap.getWidth());
        assertEquals(Math.round(dumma.getHeight() * zoom), Main.currentBitmap.getHeight());
        RelativeLayout layout = main.findViewById(R.id.relativLayout1);
        assertTrue(Main.imageView instanceof WarpView);
        assertEquals(layout, Main.imageView.getParent());
        assertEquals(Main.currentBitmap, ((android.graphics.drawable.BitmapDrawable) Main.imageView.getDrawable()).getBitmap());
        assertEquals(1, Main.warpMode);
        int[] ids = {R.id.buttonPhoto, R.id.buttonOpen, R.id.buttonSave, R.id.buttonUndo};
        String[] words = {"Photo", "Open", "Save", "Undo"};
        for (int i = 0; i < ids.length; i++) {
            Button button = main.findViewById(ids[i]);
            assertEquals(words[i], button.getText().toString());
            assertEquals(View.VISIBLE, button.getVisibility());
            assertEquals((i + 1) * (Main.screenWidth / 6), button.getLeft());
            assertEquals(layout.getHeight(), button.getBottom());
        }
        assertEquals(View.INVISIBLE, Main.progressBar.getVisibility());
    }

    @Test
    public void eachModeBendsThePictureAndModesUpToFourKeepItsBorder() {
        for (int mode : new int[] {0, 3, 4, 5}) {
            prefs("zMode", mode);
            start();
            Bitmap before = warp();
            Bitmap after = Main.currentBitmap;
            assertFalse("mode " + mode, same(before, after));
            int w = after.getWidth(), h = after.getHeight();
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
        main.findViewById(R.id.buttonUndo).performClick();
        assertTrue(same(second, Main.currentBitmap));
        assertEquals(Main.currentBitmap, ((android.graphics.drawable.BitmapDrawable) Main.imageView.getDrawable()).getBitmap());
        main.findViewById(R.id.buttonUndo).performClick();
        assertTrue(same(first, Main.currentBitmap));
        assertTrue(same(Main.sourceHistory[0], Main.originalBitmap));
    }
}
