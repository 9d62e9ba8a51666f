/*
 * Each row's controls depend on the issue's state and on its downloader, taken from IssueManager.
 * updateIssues asks IssueManager to create a downloader for every issue whenever the list is
 * replaced. Exactly one of view button, progress view, download button or buy button shows per
 * row. Selection lives in a map keyed by the issue string and is reported to the SelectionListener
 * after every change; confirmRemoveSelected deletes those issues and clears the map. Downloads go
 * through startDownload, which first stores a temporary issue and then asks before using mobile
 * data.
 */
package de.ov.epaper.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.ov.epaper.R;
import de.ov.epaper.activities.MainActivity;
import de.ov.epaper.helpers.IssueManager;
import de.ov.epaper.helpers.LoginManager;
import de.ov.epaper.listeners.FloatCallback;
import de.ov.epaper.listeners.ResponseCallback;
import de.ov.epaper.models.Issue;
import de.ov.epaper.request.IssueDownloader;
import de.ov.epaper.task.OpenIssuePdfTask;
import de.ov.epaper.toast.DialogUtils;
import de.ov.epaper.toast.EventBusHelper;
import de.ov.epaper.toast.ToastHelper;
import de.ov.epaper.views.DownloadView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Adapter for the archive list: the issues of one date, one 90 dp row each, with the same
 * controls as the issue list. Downloaded rows can be selected by a long press and removed.
 * Issues of the date that are not stored yet are temporary: they are bound from the list and
 * stored before they are downloaded or bought.
 */
public class ArchiveAdapter extends RecyclerView.Adapter<ArchiveAdapter.ArchiveViewHolder> {

    /**
     * Lets the host scroll its list so a tapped row is in view; the row's adapter position at
     * click time is passed.
     */
    public interface ScrollCallback {
        void scrollToPosition(int position);
    }

    /**
     * Receives the adapter's own map, not a copy, so later changes show through it.
     */
    public interface SelectionListener {
        void onSelectionChanged(HashMap<String, Issue> selectedIssues);
    }

    private List<Issue> issues;
    /**
     * Keyed by getIssue(), so two issue objects with the same key count as one selection.
     */
    private final HashMap<String, Issue> selectedIssues = new HashMap<>();
    private SelectionListener selectionListener;
    private ScrollCallback scrollCallback;
    /**
     * Full weekday name, then day, month and four-digit year separated by dots; the default locale
     * decides the weekday's language.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("EEEE, dd.MM.yyyy");
    MainActivity activity;

    public ArchiveAdapter(MainActivity activity, List<Issue> issues) {
        this.activity = activity;
        updateIssues(issues);
    }

    public void updateIssues(List<Issue> issues) {
        // The new list gets downloaders registered with this adapter before the rows redraw,
        // because every bind fetches one per issue.
        this.issues = issues;
        IssueManager.getInstance(activity).createIssueDownloaders(activity, issues, this);
        notifyDataSetChanged();
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setScrollCallback(ScrollCallback scrollCallback) {
        this.scrollCallback = scrollCallback;
    }

    @Override
    public int getItemCount() {
        return issues.size();
    }

    @Override
    public ArchiveViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ArchiveViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_archive_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final ArchiveViewHolder holder, int position) {
        final Issue issue = issues.get(position);
        // Fetched for every row, so updateIssues must already have created it for this issue.
        final IssueDownloader downloader = IssueManager.getInstance(activity).getIssueDownloader(issue);

        holder.title.setText(dateFormat.format(issue.getDate()));
        IssueManager.loadPreview(activity, issue, holder.image, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener());
        // Rebinding after a selection change repaints the highlight from the map.
        holder.itemView.setBackgroundResource(selectedIssues.containsKey(issue.getIssue()) ? R.color.selected_row : android.R.color.transparent);

        // Holders are recycled, so all four controls are hidden first; otherwise a button left
        // visible for an earlier issue would stay.
        holder.downloadView.setVisibility(View.GONE);
        holder.downloadButton.setVisibility(View.GONE);
        holder.viewButton.setVisibility(View.GONE);
        holder.buyButton.setVisibility(View.GONE);
        // Order decides: downloaded wins over downloading, which wins over downloadable; only an
        // issue neither available nor free gets the buy button.
        if (issue.isDownloaded()) {
            holder.viewButton.setVisibility(View.VISIBLE);
        } else if (downloader.isDownloading()) {
            holder.downloadView.setVisibility(View.VISIBLE);
        } else if (issue.isAvailable() || issue.isFree()) {
            holder.downloadButton.setVisibility(View.VISIBLE);
        } else {
            holder.buyButton.setVisibility(View.VISIBLE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (scrollCallback != null) {
                    // The position is read at click time, because the bound position may since
                    // have shifted.
                    scrollCallback.scrollToPosition(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Only downloaded issues can be selected; returning false leaves the long press
                // unconsumed.
                if (!issue.isDownloaded()) {
                    return false;
                }
                // A null from remove means the key was not selected, so the issue is added: each
                // long press toggles the row.
                if (selectedIssues.remove(issue.getIssue()) == null) {
                    selectedIssues.put(issue.getIssue(), issue);
                }
                notifySelectionChanged();
                notifyItemChanged(holder.getAdapterPosition());
                return true;
            }
        });
        holder.viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new OpenIssuePdfTask(activity, issue).execute();
            }
        });
        holder.buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored before the purchase starts, so the bought issue is no longer temporary.
                storeIssue(issue);
                IssueManager.buyIssue(activity, issue);
            }
        });
        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a free issue that is not available, with nobody logged in, leads to the
                // login dialog; every other case downloads directly.
                if (!issue.isAvailable() && issue.isFree() && !LoginManager.getInstance(activity).isLoggedIn()) {
                    showLoginDialog();
                } else {
                    startDownload(holder, issue, downloader);
                }
            }
        });
        holder.downloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling happens only on the positive choice; the negative listener does
                // nothing, so the download keeps running.
                DialogUtils.showDialog(activity, activity.getString(R.string.attention),
                        activity.getString(R.string.issue_download_cancel), null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                downloader.cancel();
                                notifyItemChanged(holder.getAdapterPosition());
                            }
                        }, null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
            }
        });
    }

    /** A temporary issue becomes a stored one, so that its download or purchase is kept. */
    private void storeIssue(Issue issue) {
        // Only temporary issues are changed and saved; an already stored one is left as it is.
        if (issue.getTempEntity()) {
            issue.setTempEntity(false);
            issue.save();
        }
    }

    private void startDownload(final ArchiveViewHolder holder, final Issue issue, final IssueDownloader downloader) {
        storeIssue(issue);
        // Progress is reset and a fresh listener is set on each start, so a recycled holder shows
        // only this download.
        holder.downloadView.resetProgress();
        downloader.setIssue(issue);
        downloader.setProgressListener(new FloatCallback() {
            @Override
            public void onValue(final float progress) {
                // The view is updated on the UI thread, whatever thread reports the progress.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        holder.downloadView.setProgress(progress);
                    }
                });
            }
        });
        final ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onResponse(Object object) {
                // The flag is cleared before the refresh so the row leaves the progress state; the
                // issue passed back, not the bound one, is marked and saved.
                downloader.setDownloading(false);
                Issue downloaded = (Issue) object;
                downloaded.setDownloaded(true);
                downloaded.setDownloadedOn(new Date());
                downloaded.save();
                ToastHelper.makeToast(activity, activity.getString(R.string.issue_download_complete)).show();
                notifyDataSetChanged();
            }
        };
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // On wifi the download starts at once; on mobile alone the user is asked first; with
        // neither connected nothing starts.
        if (wifiInfo != null && wifiInfo.isConnected()) {
            downloader.download(callback);
            notifyItemChanged(holder.getAdapterPosition());
        } else if (mobileInfo != null && mobileInfo.isConnected()) {
            // Dividing by 1024 twice turns the file size into mebibytes for the prompt: 5242880
            // gives 5.0.
            DialogUtils.showDialog(activity, activity.getString(R.string.issue_download_do),
                    activity.getString(R.string.issue_download_ask, (issue.getFilesize() / 1024.0f / 1024.0f)),
                    activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            downloader.download(callback);
                            notifyItemChanged(holder.getAdapterPosition());
                        }
                    }, activity.getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
        }
    }

    private void showLoginDialog() {
        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.dialog_need_login);
        dialog.setTitle(activity.getString(R.string.issue_login_required_title));
        ((TextView) dialog.findViewById(R.id.text)).setText(activity.getString(R.string.issue_login_required_message));
        // The three arrays run in parallel: index i pairs a button with its label and the event it
        // posts; cancel posts none.
        int[] buttons = {R.id.firstButton, R.id.secondButton, R.id.thirdButton};
        int[] labels = {R.string.login, R.string.register, R.string.cancel};
        final String[] events = {"gotoLogin", "gotoRegister", null};
        for (int i = 0; i < buttons.length; i++) {
            final String event = events[i];
            Button button = (Button) dialog.findViewById(buttons[i]);
            button.setText(activity.getString(labels[i]));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every button dismisses the dialog first; only login and register then post
                    // their event name.
                    dialog.dismiss();
                    if (event != null) {
                        EventBusHelper.postStatus(event);
                    }
                }
            });
        }
        dialog.show();
    }

    /** Asks first; on yes each selected issue loses its download and the selection is cleared. */
    public void confirmRemoveSelected() {
        // The count in the message is the selection size at the moment the dialog is built.
        DialogUtils.showDialog(activity, activity.getString(R.string.archive_remove_title),
                activity.getString(R.string.archive_remove_message, selectedIssues.size()),
                activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The map is cleared only after the loop; removing entries while iterating
                        // over its values would throw a ConcurrentModificationException.
                        for (Issue issue : selectedIssues.values()) {
                            IssueManager.deleteIssue(activity, issue);
                        }
                        selectedIssues.clear();
                        notifySelectionChanged();
                        notifyDataSetChanged();
                    }
                }, activity.getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
    }

    /**
     * Does nothing when no listener is set.
     */
    private void notifySelectionChanged() {
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(selectedIssues);
        }
    }

    public class ArchiveViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView image;
        Button downloadButton;
        Button buyButton;
        Button viewButton;
        /**
         * Shown while a download runs; a tap on it offers to cancel.
         */
        DownloadView downloadView;

        public ArchiveViewHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.text_view);
            image = (ImageView) v.findViewById(R.id.image_view);
            downloadButton = (Button) v.findViewById(R.id.button_download);
            buyButton = (Button) v.findViewById(R.id.button_buy);
            viewButton = (Button) v.findViewById(R.id.button_view);
            downloadView = (DownloadView) v.findViewById(R.id.view_download);
        }
    }
}
