/*
 * Downloads a PDF on a background thread and reports the outcome to its fragment through a Handler
 * bound to the main looper. loadData starts the download. A success message calls
 * fragment.initializeContent, and a failure message calls showError. getFragment creates one
 * fragment lazily, and resetFragment drops it. Because the messages use fragment directly,
 * getFragment must have been called before a download result arrives.
 */
package com.lanmetra.thechurchapp.handlers.pdf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.AssetUtil;

/**
 * PDFHandler displays a PDF document. This is done via an external viewer.
 */
public class PDFHandler extends NavigationHandler {

    private static final String TAG = "PDFHandler";

    public static final String JSON_VALUE = "pdf";
    /**
     * PDFFragment opens the file under this fixed name in the download directory.
     */
    public static final String TEMP_FILENAME = "download.pdf";

    /**
     * Created lazily by getFragment and cleared by resetFragment.
     */
    protected PDFFragment fragment = null;
    protected Handler messageHandler;

    public PDFHandler() {
        super();

        type = HandlerType.PDF;

        Log.i(TAG, "Creating PDF handler");

        // Binding to the main looper makes handleMessage run on the UI thread even though messages
        // are sent from the download thread.
        this.messageHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case R.id.FILE_DOWNLOAD_COMPLETE:
                        Log.i(TAG, "Got download complete message");
                        fragment.initializeContent();
                        break;
                    case R.id.FILE_DOWNLOAD_FAILED:
                        fragment.showError();
                        break;
                    // Any other message code goes to the base Handler.
                    default:
                        super.handleMessage(msg);
                }
            }
        };

        Log.i(TAG, "Message handler created");
    }

    @Override
    public HandlerFragment getFragment() {
        // Repeated calls return the same instance until resetFragment clears it.
        if (this.fragment == null) {
            this.fragment = new PDFFragment(this);
        }

        return this.fragment;
    }

    @Override
    public boolean loadData(final String url) {
        // A null url returns false and starts no thread. A true result only means the download
        // began, not that it succeeded.
        if (url == null)
            return false;

        Log.i(TAG, "Loading data from " + url);

        // Download the PDF, but asynchronously
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Beginning download");
                // The outcome reaches the UI only as one of the two message codes.
                if (AssetUtil.downloadFile(url, PDFHandler.TEMP_FILENAME, null)) {
                    Log.i(TAG, "Download complete");
                    PDFHandler.this.messageHandler.sendEmptyMessage(R.id.FILE_DOWNLOAD_COMPLETE);
                } else {
                    Log.i(TAG, "Download failed");
                    PDFHandler.this.messageHandler.sendEmptyMessage(R.id.FILE_DOWNLOAD_FAILED);
                }
            }
        });

        thread.start();
        return true;
    }

    @Override
    public void resetFragment() {
        // The next getFragment call then builds a new fragment bound to this handler.
        this.fragment = null;
    }
}
