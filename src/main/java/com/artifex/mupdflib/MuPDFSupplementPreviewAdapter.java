/*
 * Binds each supplement in the list to a row showing its title and a cover image loaded through
 * SupplementManager. On a tap, the supplement is looked up again in the store by its id. A stored,
 * downloaded copy is opened by a background task; otherwise the downloader that SupplementManager
 * keeps for the supplement is started. The list is kept as given and never changed here.
 */
package com.artifex.mupdflib;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.ov.epaper.R;
import de.ov.epaper.helpers.SupplementManager;
import de.ov.epaper.models.IssueSupplement;
import de.ov.epaper.task.OpenSupplementPdfTask;

import java.util.List;

/**
 * The reader's strip of supplements: cover and title each. A tap opens a downloaded supplement or
 * starts its download, whose downloader opens it when done.
 */
public class MuPDFSupplementPreviewAdapter extends RecyclerView.Adapter<MuPDFSupplementPreviewAdapter.ViewHolder> {

    private final Context context;
    /**
     * Held as passed in; the item count and binding read it directly.
     */
    private final List<IssueSupplement> supplements;

    public MuPDFSupplementPreviewAdapter(Context context, List<IssueSupplement> supplements) {
        this.context = context;
        this.supplements = supplements;
    }

    @Override
    public int getItemCount() {
        return supplements.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows reuse the reader's preview layout, which supplies text_view and image_view.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_pdf_preview, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final IssueSupplement supplement = supplements.get(position);
        holder.textView.setText(supplement.getTitle());
        SupplementManager.loadSupplementPreview(context, supplement, holder.imageView);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fresh lookup sees a download that finished after this row was bound, which
                // the bound object would not show.
                IssueSupplement stored = IssueSupplement.findById(IssueSupplement.class, supplement.getId());
                if (stored != null && stored.isDownloaded()) {
                    openPdf(stored);
                } else {
                    // Relies on a downloader having been created for this supplement beforehand,
                    // as the reader does before showing the strip.
                    SupplementManager.getInstance().getSupplementDownloader(supplement).download();
                }
            }
        });
    }

    /**
     * Also used for the tap on a downloaded row; the task runs asynchronously.
     */
    public void openPdf(IssueSupplement supplement) {
        new OpenSupplementPdfTask(context, supplement).execute();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        ImageView imageView;

        public ViewHolder(View v) {
            super(v);
            textView = (TextView) v.findViewById(R.id.text_view);
            imageView = (ImageView) v.findViewById(R.id.image_view);
        }
    }
}
