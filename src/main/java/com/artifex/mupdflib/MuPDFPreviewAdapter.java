/*
 * Feeds a RecyclerView of page previews for an open PDF: each row shows a thumbnail rendered in a
 * background task plus a page label, and tapping a row makes the reader show that page.
 * getItemCount rebuilds the label list from the double-page list on every call, and binding reads
 * from that list, so labels stay aligned with positions. Thumbnails go through the shared image
 * loader's memory cache, keyed by document URI plus position. The core, URI and reader view are
 * static, so every instance and holder share the values set by the most recent constructor.
 */
package com.artifex.mupdflib;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import de.ov.epaper.R;
import de.ov.epaper.request.IssueDownloader;
import de.ov.epaper.toast.ImageLoaderHolder;

import java.util.ArrayList;
import java.util.List;

public class MuPDFPreviewAdapter extends RecyclerView.Adapter<MuPDFPreviewAdapter.ViewHolder> {

    /**
     * Page numbers as decimal strings in ascending order. Two consecutive numbers are joined into
     * one label such as "2-3".
     */
    public List<String> mDoublePages;
    public List<IssueDownloader> mIssueDownloadRequests;
    public List<String> mPageIndicators;
    static String mUri;
    static MuPDFCoreExtended mCore;
    static ReaderView mDocView;
    Context mContext;

    public MuPDFPreviewAdapter(Context context, MuPDFCoreExtended core, ReaderView docView, String uri, List<String> doublePages) {
        mCore = core;
        mUri = uri;
        mDocView = docView;
        mContext = context;
        mDoublePages = doublePages;
        mPageIndicators = new ArrayList<>();
        setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        // Labels come from a counter that advances one extra step for each joined pair. With
        // doublePages ["2","3"] and four pages, the labels are "1", "2-3", "4", "5". A non-numeric
        // entry makes parseInt throw.
        mPageIndicators.clear();
        List<String> pages = new ArrayList<>();
        int counter = 1;
        for (String s : mDoublePages) {
            pages.add(s);
        }
        for (int i = 0; i < mCore.countPages(); i++) {
            String indicator = String.valueOf(counter);
            if (pages.size() > 0) {
                if (i + 1 == Integer.parseInt(pages.get(0))) {
                    indicator = pages.get(0);
                    pages.remove(0);
                    if (pages.size() > 0 && Integer.parseInt(pages.get(0)) == i + 2) {
                        indicator = indicator + "-" + pages.get(0);
                        pages.remove(0);
                        counter++;
                    }
                }
            }
            mPageIndicators.add(indicator);
            counter++;
        }
        return mCore.countPages();
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position, which holds steady under stable ids as long as the page
        // order does not change.
        return position;
    }

    public String getKey(int position) {
        return mUri + position;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.position = position;

        new PreviewLoader().execute(holder.mImageView, position);
        holder.mTextView.setText(mPageIndicators.get(position));
    }

    @Override
    public MuPDFPreviewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_pdf_preview, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public int position;
        public TextView mTextView;
        public ImageView mImageView;

        public ViewHolder(View v) {
            super(v);
            v.setOnClickListener(this);
            // The holder is marked non-recyclable. onClick reads the position stored during bind
            // to choose the reader page.
            setIsRecyclable(false);
            mTextView = (TextView) v.findViewById(R.id.text_view);
            mImageView = (ImageView) v.findViewById(R.id.image_view);
        }

        @Override
        public void onClick(View view) {
            mDocView.setDisplayedViewIndex(position);
        }
    }

    public class PreviewLoader extends AsyncTask<Object, String, Bitmap> {

        MemoryCache memoryCache = ImageLoaderHolder.getInstance(mContext).getImageLoader().getMemoryCache();

        private ImageView view;

        @Override
        protected Bitmap doInBackground(Object... params) {
            Bitmap bitmap = null;
            // Expects params as the target ImageView followed by the page index. A cache or render
            // exception yields null, which onPostExecute skips, while a failed cache put still
            // returns the rendered bitmap.
            view = (ImageView) params[0];
            int position = (int) params[1];

            try {
                bitmap = memoryCache.get(getKey(position));
            } catch (Exception e) {
                return bitmap;
            }
            if (bitmap == null) {
                try {
                    // Renders the page to roughly cover a 200x200 box, with each side truncated to
                    // whole pixels.
                    bitmap = mCore.thumbOfPage(position, 200, 200);
                } catch (Exception e) {
                    return bitmap;
                }
                try {
                    memoryCache.put(getKey(position), bitmap);
                } catch (Exception e) {
                    // caching the thumbnail is best-effort
                }
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Displays the bitmap with a fade-in and labels its source as network, even when it
            // came from the memory cache.
            if (result != null && view != null)
                new ImageLoaderHolder.FadeInDisplayer().display(result, new ImageViewAware(view), LoadedFrom.NETWORK);
        }

    }
}
