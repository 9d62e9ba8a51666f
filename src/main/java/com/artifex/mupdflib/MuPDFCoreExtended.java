/*
 * Adds page thumbnail rendering to the document core: it scales a page so it covers a requested
 * box and draws it into a new ARGB bitmap.
 */
package com.artifex.mupdflib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;

class MuPDFCoreExtended extends MuPDFCore {

    public MuPDFCoreExtended(Context context, String path) throws Exception {
        super(context, path);
    }

    public MuPDFCoreExtended(Context context, byte buffer[], String magic) throws Exception {
        super(context, buffer, magic);
    }

    public Bitmap thumbOfPage(int page, int width, int height) {
        PointF size = getPageSize(page);

        // Taking the larger ratio makes the page cover the box. For example, a 600x800 page in a
        // 200x200 box gives scale 1/3 and a 200x266 bitmap.
        float scale = Math.max(width / size.x, height / size.y);
        Point thumbSize = new Point((int) (size.x * scale), (int) (size.y * scale));

        Bitmap bm = Bitmap.createBitmap(thumbSize.x, thumbSize.y, Bitmap.Config.ARGB_8888);
        drawPage(bm, page, thumbSize.x, thumbSize.y, 0, 0, thumbSize.x, thumbSize.y, new Cookie());
        return bm;
    }

}
