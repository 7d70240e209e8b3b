/*
 * Saves the current bitmap as a PNG in a subfolder, named by the app_name string, of the public
 * Pictures folder when write-storage permission is held, and otherwise requests that permission.
 * Before writing, it refills both history arrays with copies of the current and original bitmaps,
 * so earlier undo states are dropped. On success the file path is stored in preferences and the
 * file is passed to the media scanner, whose completion ScanCompletionLogger logs. Progress and
 * toast messages go to handlers on Main.
 */
package app.export;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;

import com.valrario.facewarp.Main;
import com.valrario.facewarp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public final class SaveImageTask implements Runnable {
    @Override
    public void run() {
        Main.busy = true;
        // progressHandler gets message 1 here and message 0 on every return path below.
        Main.progressHandler.sendEmptyMessage(1);
        Bitmap bitmap = Main.currentBitmap;
        // Saving only proceeds when the write-storage permission is granted.
        if (ContextCompat.checkSelfPermission(Main.appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Main.editHistory = new Bitmap[3];
            Main.sourceHistory = new Bitmap[3];
            for (int index = 0; index < Main.editHistory.length; ++index) {
                Main.editHistory[index] = Main.currentBitmap.copy(Bitmap.Config.RGB_565, true);
                Main.sourceHistory[index] = Main.originalBitmap.copy(Bitmap.Config.RGB_565, true);
            }

            Calendar now = Calendar.getInstance();
            File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), Main.appContext.getString(R.string.app_name));
            if (!directory.exists()) {
                directory.mkdirs();
            }

            // The name is the ISO date followed by hour, minute and second without separators, so
            // two saves in the same second share a name and the later one replaces the earlier
            // file.
            File file = new File(directory, "FW_" + String.format("%tF_%tH%tM%tS", now, now, now, now) + ".png");
            if (file.exists()) {
                file.delete();
            }

            try (FileOutputStream stream = new FileOutputStream(file)) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                    throw new IOException("PNG not written: " + file);
                }
                stream.flush();
                stream.close();
                // The path is stored only after compress has succeeded and flush and close have
                // run without an exception.
                Main.prefs.edit().putString("fileString", file.toString()).commit();
                MediaScannerConnection.scanFile(Main.activity, new String[]{file.toString()}, null, new ScanCompletionLogger());
            } catch (Exception e) {
                // A false return from compress and any exception while writing take this same
                // path: toast message 1, then progress message 0, and nothing is stored in
                // preferences.
                Main.toastHandler.sendEmptyMessage(1);
                Main.progressHandler.sendEmptyMessage(0);
                return;
            }

            Main.progressHandler.sendEmptyMessage(0);
            Main.toastHandler.sendEmptyMessage(0);
        } else {
            // This run writes no file.
            ActivityCompat.requestPermissions(Main.activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            Main.progressHandler.sendEmptyMessage(0);
        }

    }
}
