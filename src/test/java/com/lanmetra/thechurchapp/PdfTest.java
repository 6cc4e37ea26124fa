/*
 * Opens a pdf handler and waits for its launch button to become visible, the sign that the
 * download finished. It then compares the downloaded file byte for byte with the server's copy.
 * Clicking the button must start a VIEW intent with the PDF MIME type and a content URI whose
 * authority is the app's FileProvider and whose last segment is download.pdf.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.lanmetra.thechurchapp.s_3DD475.R;
import com.lanmetra.util.AssetUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * PDF: a pdf handler downloads the stand-in's file into the download directory, and its button offers the
 * file to a viewer through the app's FileProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfTest {

    @Test
    public void pdfIsDownloadedAndOfferedThroughTheFileProvider() throws Exception {
        FragmentHostActivity screen = AppHost.open("{\"handler\":\"pdf\",\"url\":\"{{base}}/pdf/bulletin.pdf\"}", FragmentHostActivity.class);
        View launch = screen.findViewById(R.id.pdf_launch);
        AppHost.waitFor(() -> launch.getVisibility() == View.VISIBLE);

        // The handler saves under the fixed name download.pdf, not under the URL's bulletin.pdf.
        File downloaded = new File(AssetUtil.getDownloadDirectory(), "download.pdf");
        assertArrayEquals(Files.readAllBytes(new File("stubs/content/pdf/bulletin.pdf").toPath()), Files.readAllBytes(downloaded.toPath()));

        launch.performClick();
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("com.lanmetra.thechurchapp.s_3DD475.provider", view.getData().getAuthority());
        assertEquals("download.pdf", view.getData().getLastPathSegment());
    }
}
