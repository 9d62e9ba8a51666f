/*
 * Shows each issue from a list as a RecyclerView row with its date, a preview image and at most
 * one action control, chosen from the issue's stored flags and the state of its IssueDownloader.
 * Every bind reloads the Issue by id and gets its downloader from the IssueManager singleton,
 * which setIssues prepares through reload before notifying the view. The download control either
 * shows a login dialog or starts a download: at once on Wi-Fi, or after a confirmation on mobile
 * data. Progress then reaches the row's DownloadView on the main thread, and when the download
 * completes the issue is saved as downloaded and the row is rebound. The progress view offers
 * cancellation, and the buy and view buttons hand the issue to IssueManager or to
 * OpenIssuePdfTask.
 */
package de.ov.epaper.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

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
import java.util.List;

public class IssueAdapter extends RecyclerView.Adapter<IssueAdapter.IssueViewHolder> {
    private List<Issue> issues;
    /**
     * The simple class name, used as the log tag for the case tracing in onBindViewHolder.
     */
    String tag = this.getClass().getSimpleName();
    /**
     * Built once with the default locale; it renders each row title as the full weekday name
     * followed by day.month.year.
     */
    DateFormat dateFormat;
    /**
     * Serves as the Context for IssueManager, dialogs and string lookups, and as the Activity
     * whose runOnUiThread carries progress updates.
     */
    MainActivity activity;

    public IssueAdapter(MainActivity activity, List<Issue> issues) {
        dateFormat = new SimpleDateFormat("EEEE, dd.MM.yyyy");
        this.activity = activity;
        // setIssues runs reload and then notifyDataSetChanged, so downloaders for the initial list
        // are registered before any row is bound.
        setIssues(issues);
        // Ids come from getItemId, which returns the row position itself.
        setHasStableIds(true);
    }

    /**
     * Inflates the column layout with attachToRoot false, since RecyclerView attaches item views
     * itself; the holder looks up the child views once.
     */
    @Override
    public IssueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_issues_column, parent, false);

        return new IssueViewHolder(itemView);
    }

    /**
     * Hands the current list to IssueManager so that getIssueDownloader in onBindViewHolder finds
     * state for these issues.
     */
    public void reload(){
        IssueManager.getInstance(activity).createIssueDownloaders(activity, issues, this);
    }

    /**
     * Runs for every new or recycled row, so each call resets the controls and installs fresh
     * listeners that capture this call's issue and holder.
     */
    @Override
    public void onBindViewHolder(final IssueViewHolder holder, int position) {
        // Loads the stored Issue by id instead of using the list element, so the flags saved by
        // the download callback are seen when notifyItemChanged rebinds the row.
        final Issue issue = Issue.findById(Issue.class, this.issues.get(position).getId());

        // Download state for this issue comes from what reload registered with IssueManager.
        final IssueDownloader issueDownloader = IssueManager.getInstance(activity).getIssueDownloader(issue);
        holder.title.setText(this.dateFormat.format(issueDownloader.getIssue().getDate()));
        // All four ImageLoadingListener callbacks are empty, so the outcome of the preview load
        // does not change anything else in the row.
        IssueManager.loadPreview(activity, issueDownloader.getIssue(), holder.image, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {

            }

            @Override
            public void onLoadingCancelled(String s, View view) {
            }
        });

        // A recycled holder may still show the control of its previous item, so all four are
        // hidden first and each branch below shows at most one.
        holder.downloadView.setVisibility(View.GONE);
        holder.downloadButton.setVisibility(View.GONE);
        holder.viewButton.setVisibility(View.GONE);
        holder.buyButton.setVisibility(View.GONE);

        Log.d(this.tag, "before case " + issue.getIssue());
        // Checks run in priority order: downloaded, then an active download, then available, then
        // free. For example, an issue that is not downloaded, not downloading, not available and
        // not free reaches the buy button.
        if (issue.isDownloaded()) {
            // 1. [x] heruntergeladen -> "Anschauen"
            Log.d(this.tag, "case 1");
            holder.viewButton.setVisibility(View.VISIBLE);
        } else {
            if (issueDownloader.isDownloading()) {
                // 2. [] nicht heruntergeladen + [x] wird gerade heruntergeladen -> Progressbar + "Abbrechen"
                Log.d(this.tag, "case 2");
                holder.downloadView.setVisibility(View.VISIBLE);
            } else if (issue.isAvailable()) {
                // 3. [] nicht heruntergeladen + [] wird nicht gerade heruntergeladen + [x] vorhanden -> "Herunterladen"
                Log.d(this.tag, "case 3");
                holder.downloadButton.setVisibility(View.VISIBLE);
            } else if (issue.isAvailable()) {
                // 4. [] nicht heruntergeladen + [] wird nicht gerade heruntergeladen + [x] vorhanden -> Progressbar
                Log.d(this.tag, "case 4");
                holder.downloadView.setVisibility(View.VISIBLE);
            } else if (!issue.isAvailable() && issue.isFree()) {
                // 5. [] nicht heruntergeladen + [] wird nicht gerade heruntergeladen + [] nicht vorhanden + [x] kostenlos -> "Herunterladen"
                Log.d(this.tag, "case 5");
                holder.downloadButton.setVisibility(View.VISIBLE);
            }  else if (!issue.isAvailable()) {
                // 6. [] nicht heruntergeladen + [] nicht vorhanden + [] nicht kostenlos -> "Kaufen"
                Log.d(this.tag,"case 6");
                holder.buyButton.setVisibility(View.VISIBLE);
            } else {
                Log.d(this.tag, "case else");
            }
        }

        // The position at bind time is stored as the tag and parsed back on click, so the
        // callbacks below rebind the row by that position.
        holder.downloadButton.setTag(position);
        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int pos = Integer.parseInt(v.getTag().toString());

                // The login dialog appears only for a free issue that is not yet available when
                // nobody is logged in. Every other click on this button takes the download path.
                if (!issue.isAvailable() && issue.isFree() && !LoginManager.getInstance(activity).isLoggedIn()) {
                    // User ist nicht eingeloggt, zeige einen Login/Registrierungsdialog an!
                    final Dialog dialog = new Dialog(activity);
                    dialog.setContentView(R.layout.dialog_need_login);
                    dialog.setTitle(activity.getString(R.string.issue_login_required_title));
                    TextView explanation = (TextView)dialog.findViewById(R.id.text);
                    explanation.setText(activity.getString(R.string.issue_login_required_message));
                    Button first = (Button)dialog.findViewById(R.id.firstButton);
                    first.setText(activity.getString(R.string.login));
                    first.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // The dialog only posts a status string; navigation is left to
                            // whatever receives it through EventBusHelper.
                            EventBusHelper.postStatus("gotoLogin");
                        }
                    });
                    Button second = (Button)dialog.findViewById(R.id.secondButton);
                    second.setText(activity.getString(R.string.register));
                    second.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            EventBusHelper.postStatus("gotoRegister");
                        }
                    });
                    Button third = (Button)dialog.findViewById(R.id.thirdButton);
                    third.setText(activity.getString(R.string.cancel));
                    third.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else {
                    // Clears the bar before a new download so this recycled view does not start
                    // from a stale value.
                    holder.downloadView.resetProgress();
                    final IssueDownloader itemDownloader = IssueManager.getInstance(activity).getIssueDownloader(issue);
                    // Progress is sent to the DownloadView of the holder that was bound when the
                    // button was clicked.
                    itemDownloader.setProgressListener(new FloatCallback() {
                        @Override
                        public void onValue(final float progress) {
                            // Views may only be changed on the main thread, so each progress value
                            // is posted through the Activity.
                            IssueAdapter.this.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    holder.downloadView.setProgress(progress);
                                }
                            });

                        }
                    });

                    // When the download finishes, this clears the downloading flag, saves the
                    // issue as downloaded with the current time, shows a toast and rebinds the
                    // row. The findById in onBindViewHolder then selects the view button.
                    final ResponseCallback callback = new ResponseCallback() {
                        @Override
                        public void onResponse(Object object) {
                            itemDownloader.setDownloading(false);

                            // Works on the Issue returned by the downloader, not the captured one,
                            // so the saved flags go onto that object.
                            Issue issue = (Issue)object;
                            issue.setDownloaded(true);
                            issue.setDownloadedOn(new Date());
                            issue.save();
                            ToastHelper.makeToast(IssueAdapter.this.activity, IssueAdapter.this.activity.getString(R.string.issue_download_complete)).show();
                            IssueAdapter.this.notifyItemChanged(pos);
                        }
                    };
                    // Wi-Fi is checked first and starts the download at once, mobile data asks
                    // first, and with neither connected the click does nothing.
                    ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                    final NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    final NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    if (wifiInfo != null && wifiInfo.isConnected()) {
                        itemDownloader.setIssue(issue);
                        itemDownloader.download(callback);
                        // Rebinds right after starting, so the row is redrawn from the
                        // downloader's new state.
                        IssueAdapter.this.notifyItemChanged(pos);
                    } else if (mobileInfo != null && mobileInfo.isConnected()) {
                        // Show dialog!
                        DialogUtils.showDialog(IssueAdapter.this.activity,
                                activity.getString(R.string.issue_download_do),
                                activity.getString(R.string.issue_download_ask, (issue.getFilesize()/1024.0f/1024.0f)),
                                activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    // The size shown in the message is getFilesize divided by 1024
                                    // twice, so 10485760 becomes 10.0. Confirming repeats the
                                    // setIssue, download and rebind steps of the Wi-Fi branch.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        itemDownloader.setIssue(issue);
                                        itemDownloader.download(callback);
                                        IssueAdapter.this.notifyItemChanged(pos);
                                    }
                                },
                                activity.getString(R.string.no), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // do nothing
                                    }
                                }
                        );
                    }
                }
            }
        });
        // Uses the same tag as the download button, so a cancel rebinds the row by its bind-time
        // position.
        holder.downloadView.setTag(position);
        holder.downloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int pos = Integer.parseInt(v.getTag().toString());
                // Both button labels are null. Confirming cancels the download and rebinds the
                // row; the other listener does nothing.
                DialogUtils.showDialog(IssueAdapter.this.activity, activity.getString(R.string.attention),
                        activity.getString(R.string.issue_download_cancel), null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Looked up again when the user confirms, so the cancel reaches
                                // whichever downloader IssueManager holds for this issue at that
                                // moment.
                                IssueDownloader itemDownloader = IssueManager.getInstance(IssueAdapter.this.activity).getIssueDownloader(issue);
                                itemDownloader.cancel();
                                IssueAdapter.this.notifyItemChanged(pos);
                            }
                        }, null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
            }
        });
        // The buy and view buttons need only the captured issue, so they carry no position tag.
        holder.buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IssueManager.buyIssue(IssueAdapter.this.activity, issue);
            }
        });
        holder.viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new OpenIssuePdfTask(IssueAdapter.this.activity, issue).execute();
            }
        });
    }

    /**
     * A null argument keeps the current list. In either case reload re-registers downloaders
     * before notifyDataSetChanged, so the rows bound afterwards find their IssueDownloader.
     */
    public void setIssues(List<Issue> issues)
    {
        if (issues != null)
        {
            this.issues = issues;
        }

        reload();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.issues.size();
    }

    /**
     * The position is the id, so an item's id changes whenever its position changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Caches the row's child views, looked up once when the holder is created, so later binds do
     * not search the view tree.
     */
    public class IssueViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public ImageView image;
        public ImageView imageShadow;
        public Button downloadButton;
        public Button buyButton;
        public Button viewButton;
        public DownloadView downloadView;

        public IssueViewHolder(View v) {
            super(v);

            title = (TextView)v.findViewById(R.id.text_view);
            image = (ImageView)v.findViewById(R.id.image_view);
            imageShadow = (ImageView)v.findViewById(R.id.image_view_shadow);
            downloadButton = (Button)v.findViewById(R.id.button_download);
            buyButton = (Button)v.findViewById(R.id.button_buy);
            viewButton = (Button)v.findViewById(R.id.button_view);
            downloadView = (DownloadView)v.findViewById(R.id.view_download);
        }
    }
}
