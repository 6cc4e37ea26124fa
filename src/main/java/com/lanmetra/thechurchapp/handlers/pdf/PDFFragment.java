/*
 * Shows a loading indicator until the owning PDFHandler reports a finished download, then swaps it
 * for a button that hands the downloaded PDF to an external viewer app. PDFHandler calls
 * initializeContent from the main thread once its background download succeeds. The button
 * listener rebuilds the file path from the shared download directory and PDFHandler.TEMP_FILENAME,
 * so both classes must agree on that name. The file is exposed to the viewer as a FileProvider
 * content URI with read permission granted.
 */
package com.lanmetra.thechurchapp.handlers.pdf;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.FileProvider;

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.resources.R;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.AssetUtil;

import java.io.File;

/**
 * Displays a PDF Viewer/Downloader
 */
public class PDFFragment extends HandlerFragment {

    private static final String TAG = "PDFActivity";
    public final static String MIME_TYPE_PDF = "application/pdf";

    public PDFFragment() {
        super();
    }

    /**
     * The platform recreates fragments through the no-argument constructor, so a handler passed
     * here is not restored after recreation.
     */
    @SuppressLint("ValidFragment")
    public PDFFragment(PDFHandler handler) {
        super(handler);
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.pdf;
    }

    private View.OnClickListener createPdfButtonListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File downloadDir = AssetUtil.getDownloadDirectory();
                PDFHandler pdfHandler = (PDFHandler) handler;
                // Depends on the download having been written to this directory under the same
                // fixed name that PDFHandler.loadData passes to AssetUtil.downloadFile.
                File pdfFile = new File(downloadDir,
                        PDFHandler.TEMP_FILENAME);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The read-URI grant lets the receiving viewer open the content URI without any
                // storage permission of its own.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                String authority = String.format("%s.provider", "com.lanmetra.thechurchapp.s_3DD475");
                // getUriForFile throws IllegalArgumentException if the file lies outside the paths
                // configured for this authority.
                Uri uriForFile = FileProvider.getUriForFile(
                        PDFFragment.this.getActivity(),
                        authority, pdfFile);
                intent.setDataAndType(uriForFile, MIME_TYPE_PDF);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    AppUtil.showToast(getActivity(),getString(R.string.error_cannot_handle_pdf));
                    Log.e(TAG, e.toString(), e);
                    getActivity().finish();
                }
            }
        };
    }

    /**
     * Runs on the main thread through PDFHandler's message handler after a successful download.
     */
    @Override
    public void initializeContent() {
        if (handler == null)
            return;


        // Show the title
        setTitle(handler.getFeedUri().toString());

        // Hide the loading indicator and show the download button
        if (getView() == null)
            return;

        // If the view is not created yet or already destroyed, the method returns before this
        // point and the loading indicator stays visible.
        View downloading = getView().findViewById(R.id.pdf_downloading);
        downloading.setVisibility(View.GONE);

        Button pdfButton = (Button) getView().findViewById(R.id.pdf_launch);
        pdfButton.setVisibility(View.VISIBLE);
        pdfButton.setOnClickListener(createPdfButtonListener());

        showContent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The hex string is ARGB, so the leading ff makes this light grey fully opaque.
        view.setBackgroundColor(Color.parseColor("#ffD9D9D9"));

        return view;
    }


}
