package com.pgyersdk.update;

import android.net.Uri;

/** Stand-in for the Pgyer SDK's listener of a download; the SDK calls it on the main thread. */
public interface DownloadFileListener {

    void downloadFailed();

    void downloadSuccessful(Uri uri);

    void onProgressUpdate(Integer... integers);
}
