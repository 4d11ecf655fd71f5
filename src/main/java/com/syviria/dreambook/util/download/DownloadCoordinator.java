/*
 * Reports marker download progress to one registered ProgressCallback and starts marker or file
 * download tasks. Worker messages reach handleForwardedMessage through messageForwarder. What 1
 * carries a ResFile and is reported only once a marker task exists, and what -2 clears the
 * remembered folder. startMarkerDownload skips a repeat request for the folder it last started,
 * finds that folder's index in the marker list and replaces any running marker task.
 * startFileDownload likewise stops and replaces the single file task.
 */
package com.syviria.dreambook.util.download;

import android.os.Message;

import com.syviria.dreambook.model.Marker;
import com.syviria.dreambook.model.ResFile;
import com.syviria.dreambook.util.FileUtils;

import java.util.ArrayList;

/**
 * Download coordinator, singleton mode
 */
public class DownloadCoordinator implements MessageCallback {
    /**
     * Created lazily by getInstance, which checks it again inside the lock so two threads racing
     * on the first call build only one coordinator.
     */
    private static DownloadCoordinator instance = null;

    private static Object lock = new Object();

    /**
     * Messages sent to this handler are passed to handleForwardedMessage, and the handler keeps
     * this coordinator only through a SoftReference.
     */
    private MessageForwardHandler messageForwarder = new MessageForwardHandler(this);

    public interface ProgressCallback {
        void onProgressUpdate(String fileName, float percent, boolean finished);
    }

    private ProgressCallback progressCallback;

    private MarkerDownloadTask markerTask;
    private ReadThroughDownloadTask fileTask;

    private String folderName;

    private DownloadCoordinator() {

    }

    public static DownloadCoordinator getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new DownloadCoordinator();
                }
            }
        }
        return instance;
    }

    @Override
    public void handleForwardedMessage(Message msg) {
        if (msg == null) {
            return;
        }
        switch (msg.what) {
            case 1:
                String fileName;
                ResFile file = (ResFile) msg.obj;
                // Progress is dropped until startMarkerDownload has created a marker task, even
                // while a file task is running.
                if (file != null && markerTask != null) {
                    if (progressCallback != null) {
                        fileName = file.getFileName();
                        fileName = FileUtils.getFileNameFromPath(fileName);
                        // finished turns true once progress reaches 100 or more; for example, 99.5
                        // reports false and 100 reports true.
                        progressCallback.onProgressUpdate(fileName, file.getProgress(), file.getProgress() >= 100);
                    }
                }
                break;
            case -2:
                // Clearing the remembered folder lets the next startMarkerDownload call with the
                // same name run instead of returning early.
                folderName = null;
                break;
            default:
                break;
        }
    }

    public void setProgressCallback(ProgressCallback callback) {
        this.progressCallback = callback;
    }

    public void startFileDownload(String guid) {
        // Only one file task is kept, so the previous one is stopped before the new one replaces
        // it.
        if (fileTask != null) {
            fileTask.stopDownload();
        }
        fileTask = new ReadThroughDownloadTask(guid);
        fileTask.startDownload();
    }

    public synchronized void startMarkerDownload(String guid, String filename, ArrayList<Marker> markers) {
        // A repeat call for the folder last started returns at once; filename must be non-null,
        // since equals is called on it.
        if (filename.equals(folderName)) {
            return;
        }
        // Stored before the search, so a name that matches no marker is still remembered and
        // blocks repeat calls until what -2 clears it.
        folderName = filename;
        int size = markers.size();
        int i = 0;
        // Linear search for the first marker whose folder name equals filename; if none matches, i
        // ends equal to size.
        for (i = 0; i < size; i++) {
            Marker m = markers.get(i);
            String name = m.getFolderName();
            if (name.equals(filename)) {
                break;
            }
        }
        // no marker with this folder name
        if (i >= size) {
            i = -1;
        }
        if (i >= 0) {
            if (markerTask != null) {
                markerTask.stopDownload();
            }
            // The matched index is handed to the new task; for example, markers with folders "a",
            // "b", "c" and filename "b" give index 1.
            markerTask = new MarkerDownloadTask(guid);
            markerTask.downloadAround(i, markers);
            markerTask.startDownload();
        }
    }

    public MessageForwardHandler getMessageForwarder() {
        return messageForwarder;
    }

}
