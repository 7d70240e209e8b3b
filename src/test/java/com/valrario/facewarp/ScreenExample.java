/*
 * Renders the window of a freshly started Main into a bitmap of the decor view's size and writes
 * it as a lossless PNG, so the starting screen can be viewed without a device.
 */
package com.valrario.facewarp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/**
 * The README's start example, not a test: launches Main as a phone would and writes what its
 * window shows to target/screen.png. Run it with: mvn test -Dtest=ScreenExample
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenExample {
    @Test
    public void writeScreen() throws Exception {
        View screen = Robolectric.setupActivity(Main.class).getWindow().getDecorView();
        // setupActivity has already laid out the decor view, so its size is the window's.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The target directory must already exist; the stream is closed even if compressing
        // throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
