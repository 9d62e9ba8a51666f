/*
 * Decrypts the PDF at the intent data's path into memory, opens it in the rendering core, and
 * shows one page at a time in a ReaderView. Each move to another page renders that page into a
 * bitmap of its own size. A horizontal strip of page previews is built from the same core and
 * path, plus the double-page list from the issue or else from the supplement named in the intent
 * extras. For an issue, the supplements are fetched asynchronously and fill a second strip when
 * they arrive. A failed open only shows a dialog and stops setup.
 */
package com.artifex.mupdflib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import com.facebook.crypto.Entity;

import de.ov.epaper.Application;
import de.ov.epaper.R;
import de.ov.epaper.helpers.SupplementManager;
import de.ov.epaper.listeners.ResponseCallback;
import de.ov.epaper.models.Issue;
import de.ov.epaper.models.IssueSupplement;
import de.ov.epaper.toast.DialogUtils;
import de.ov.epaper.toast.EncryptedFileWriter;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * The reader: opens the encrypted PDF named by the intent's data, shows one page at a time and a
 * strip of page thumbnails; for an issue also a strip of its supplements.
 */
public class MuPDFActivityExtend extends Activity {

    /**
     * Set once in onCreate; showPage and the preview adapter read pages through it.
     */
    MuPDFCoreExtended core;
    ReaderView readerView;
    MuPDFPreviewAdapter previewAdapter;
    MuPDFSupplementPreviewAdapter supplementAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_reader);

        String path = getIntent().getData().getPath();
        try {
            // Any failure in reading, decrypting or opening the file lands in the catch below.
            core = new MuPDFCoreExtended(this, readDecrypted(path), "pdf");
        } catch (Exception e) {
            e.printStackTrace();
            DialogUtils.showMessage(this, getString(R.string.attention), getString(R.string.reader_open_failed));
            // Leaves the reader without views or strips; the dialog is all the user gets.
            return;
        }

        // The anonymous subclass ties navigation to rendering: each move to a child page calls
        // showPage with its index.
        readerView = new ReaderView(this) {
            @Override
            protected void onMoveToChild(int page) {
                showPage(page);
            }
        };
        ((FrameLayout) findViewById(R.id.reader_container)).addView(readerView);

        // An id of -1 stands for an absent extra; the null checks below cover a lookup that finds
        // nothing.
        Issue issue = Issue.findById(Issue.class, getIntent().getLongExtra("currentIssue", -1));
        IssueSupplement supplement = IssueSupplement.findById(IssueSupplement.class, getIntent().getLongExtra("currentIssueSupplement", -1));
        // The issue's value wins over the supplement's; with neither, the null becomes an empty
        // list in splitPages.
        String doublePages = issue != null ? issue.getDoublepages() : supplement != null ? supplement.getDoublepages() : null;

        previewAdapter = new MuPDFPreviewAdapter(this, core, readerView, path, splitPages(doublePages));
        showStrip(R.id.preview_list, previewAdapter);
        readerView.setDisplayedViewIndex(0);

        if (issue != null) {
            // The response is cast to a list of supplements, so the fetch has to deliver that
            // type.
            SupplementManager.fetchSupplements(this, new ResponseCallback() {
                @Override
                public void onResponse(Object response) {
                    showSupplements((List<IssueSupplement>) response);
                }
            }, issue);
        }
    }

    /** Decrypts the file the way EncryptedFileWriter encrypted it. */
    private byte[] readDecrypted(String path) throws Exception {
        // The entity is built from the client secret; reading the cipher stream to its end yields
        // the whole plain file as one array.
        InputStream in = EncryptedFileWriter.createCrypto(this).getCipherInputStream(new FileInputStream(path), new Entity(Application.CLIENT_SECRET));
        try {
            return IOUtils.toByteArray(in);
        } finally {
            // Closing in finally also runs after a failed read, and the exception still reaches
            // onCreate's catch.
            in.close();
        }
    }

    /** "2,3" gives ["2", "3"]; an empty or missing value gives no double pages. */
    static List<String> splitPages(String doublePages) {
        if (doublePages == null || doublePages.isEmpty()) {
            return new ArrayList<>();
        }
        // Empty entries are kept and nothing is trimmed: "2,,3" gives ["2", "", "3"], while
        // trailing empty entries are dropped by split.
        return new ArrayList<>(Arrays.asList(doublePages.split(",")));
    }

    private void showPage(int page) {
        // The int casts cut fractions, so a page of 595.3 by 841.9 gives a 595 by 841 bitmap.
        PointF size = core.getPageSize(page);
        Bitmap bitmap = Bitmap.createBitmap((int) size.x, (int) size.y, Bitmap.Config.ARGB_8888);
        core.drawPage(bitmap, page, (int) size.x, (int) size.y, 0, 0, (int) size.x, (int) size.y, new Cookie());
        readerView.setImageBitmap(bitmap);
    }

    private void showSupplements(List<IssueSupplement> supplements) {
        supplementAdapter = new MuPDFSupplementPreviewAdapter(this, supplements);
        // Downloaders are registered for these supplements before the strip shows, so a tap on an
        // undownloaded row finds one to start.
        SupplementManager.getInstance().createSupplementDownloaders(this, supplements, supplementAdapter);
        showStrip(R.id.supplement_list, supplementAdapter);
    }

    /**
     * Both strips share this setup: a horizontal, non-reversed linear layout.
     */
    private void showStrip(int id, RecyclerView.Adapter<?> adapter) {
        RecyclerView strip = (RecyclerView) findViewById(id);
        strip.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        strip.setAdapter(adapter);
    }
}
