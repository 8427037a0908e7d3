/*
 * Callbacks for a file transfer's start, stop, per-id progress and received file.
 */
package app.networkbroadcast.ui;

import java.io.File;

public interface FileTransferListener {
    void onFileReceived(File file);

    void onProgress(int id, float progress);

    void onStart();

    void onStop();
}
