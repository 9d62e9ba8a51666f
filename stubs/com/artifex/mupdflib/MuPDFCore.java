/*
 * Page count and sizes come from PDFBox; drawing ignores the cookie and paints only the page
 * number on white, unlike MuPDF, which renders the page's content.
 */
package com.artifex.mupdflib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.io.File;

/**
 * Stand-in (stubs/) for MuPDF's native renderer. The page count and page sizes are read from the
 * PDF itself with Apache PDFBox; drawing is plain: a white page with its number.
 */
public class MuPDFCore {

    private PointF[] pageSizes;

    public MuPDFCore(Context context, String path) throws Exception {
        try (PDDocument document = PDDocument.load(new File(path))) {
            readPages(document);
        }
    }

    public MuPDFCore(Context context, byte[] buffer, String magic) throws Exception {
        try (PDDocument document = PDDocument.load(buffer)) {
            readPages(document);
        }
    }

    private void readPages(PDDocument document) {
        pageSizes = new PointF[document.getNumberOfPages()];
        for (int i = 0; i < pageSizes.length; i++) {
            PDRectangle box = document.getPage(i).getMediaBox();
            pageSizes[i] = new PointF(box.getWidth(), box.getHeight());
        }
    }

    public int countPages() {
        return pageSizes.length;
    }

    public PointF getPageSize(int page) {
        return pageSizes[page];
    }

    public void drawPage(Bitmap bitmap, int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH, Cookie cookie) {
        bitmap.eraseColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(Math.max(12, pageH / 10f));
        new Canvas(bitmap).drawText(String.valueOf(page + 1), pageW / 2f - patchX, pageH / 2f - patchY, paint);
    }
}
