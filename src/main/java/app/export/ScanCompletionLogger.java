/*
 * Logs, under the tag ExternalStorage, the scanned path and the content URI that the media scanner
 * reports for each file passed to it.
 */
package app.export;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

public final class ScanCompletionLogger implements MediaScannerConnection.OnScanCompletedListener {

    @Override
    public void onScanCompleted(String path, Uri uri) {
        Log.d("ExternalStorage", "Scanned " + path + ":");
        Log.d("ExternalStorage", "-> uri=" + uri);
    }

}
