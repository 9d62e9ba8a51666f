/*
 * Binds a list of issues to RecyclerViewEx rows. Each row shows the issue date, a preview whose
 * shadow appears only after loading, and at most one action control picked from the issue's stored
 * flags and its IssueDownloader. Each bind reloads the Issue by id and gets its downloader from
 * the IssueManager singleton, which setIssues prepares through reload before notifying. The
 * download control branches on login state and connection type, sends the downloader's progress to
 * the row's DownloadView on the main thread, and on completion saves the issue as downloaded and
 * rebinds the row. The progress view offers cancellation and rebinds with either answer, the buy
 * button delegates to IssueManager and the view button opens the PDF.
 */
package de.ov.epaper.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerViewEx;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import de.ov.epaper.toast.DensityUtils;
import de.ov.epaper.toast.DialogUtils;
import de.ov.epaper.toast.EventBusHelper;
import de.ov.epaper.toast.ToastHelper;
import de.ov.epaper.views.DownloadView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class IssueAdapterEx extends RecyclerViewEx.Adapter<IssueAdapterEx.IssueViewHolderEx> {
    private List<Issue> issues;
    /**
     * The simple class name, used as the log tag for the flag and case tracing below.
     */
    String tag = this.getClass().getSimpleName();
    /**
     * Uses the default locale, so titles read as the local weekday name followed by
     * day.month.year.
     */
    DateFormat dateFormat;
    /**
     * Supplies the Context for IssueManager, dialogs and strings, and the Activity whose
     * runOnUiThread delivers progress to the row.
     */
    MainActivity activity;

    public IssueAdapterEx(MainActivity activity, List<Issue> issues) {
        dateFormat = new SimpleDateFormat("EEEE, dd.MM.yyyy");
        this.activity = activity;
        // Runs reload and notifyDataSetChanged, so downloaders exist for the initial list before
        // the first bind.
        setIssues(issues);
        // Stable ids come from getItemId, which returns the row position.
        setHasStableIds(true);
    }

    /**
     * Inflates without attaching to the parent, because RecyclerViewEx adds the item view itself.
     */
    @Override
    public IssueViewHolderEx onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_issues_column, parent, false);

        return new IssueViewHolderEx(itemView);
    }

    /**
     * Passes the current list and this adapter to IssueManager so that getIssueDownloader in
     * onBindViewHolder can look up state for these issues. setIssues calls this before
     * notifyDataSetChanged.
     */
    public void reload(){
        IssueManager.getInstance(activity).createIssueDownloaders(activity, issues, this);
    }

    /**
     * Called for new and recycled rows alike, so every visible state and every listener is set
     * again here and captures this call's issue and holder.
     */
    @Override
    public void onBindViewHolder(final IssueViewHolderEx holder, int position) {
        // Reads the stored copy of the issue by id, so a row rebound after the download callback's
        // save() sees downloaded set to true.
        final Issue issue = Issue.findById(Issue.class, this.issues.get(position).getId());

        // The downloader is looked up from the set that reload registered with IssueManager.
        final IssueDownloader issueDownloader = IssueManager.getInstance(activity).getIssueDownloader(issue);
        holder.title.setText(this.dateFormat.format(issueDownloader.getIssue().getDate()));

        // A recycled holder may still show the shadow of its previous item, so it is hidden until
        // this item's preview has loaded.
        holder.imageShadow.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.imageShadow.getLayoutParams();
        double shadowMarging = DensityUtils.dpToPx(activity, 3.0);
        int screenSize = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        System.out.println("screenSize" + screenSize);
        System.out.println("screenSize4");
        switch(screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                shadowMarging = DensityUtils.dpToPx(activity, 25.0);
                break;
            default:
                break;
        }
        // Only onLoadingComplete changes the row: it reveals the shadow, so a failed or cancelled
        // load leaves the shadow hidden. The other callbacks only print to standard output.
        IssueManager.loadPreview(activity, issueDownloader.getIssue(), holder.image, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
                System.out.println("loadingstarted");
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                System.out.println("loadingfailed");
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                System.out.println("loadingcomplete");
                holder.imageShadow.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                System.out.println("loadingcance");
            }
        });

        // Hides all four controls first, because a recycled holder keeps whatever the previous
        // item showed; each branch below shows at most one.
        holder.downloadView.setVisibility(View.GONE);
        holder.downloadButton.setVisibility(View.GONE);
        holder.viewButton.setVisibility(View.GONE);
        holder.buyButton.setVisibility(View.GONE);

        // Logs each input of the case decision below so a wrong control can be traced to its flag.
        Log.d(this.tag, "before case " + issue.getIssue());
        Log.d(this.tag, "isDownloaded"+String.valueOf(issue.isDownloaded()));
        Log.d(this.tag, "isAvailable"+String.valueOf(issue.isAvailable()));
        Log.d(this.tag, "downloaded"+String.valueOf(issueDownloader.isDownloading()));
        Log.d(this.tag, "isFree"+String.valueOf(issue.isFree()));

        // Checks run in priority order: downloaded, then downloading, then available, then free.
        // For example, an issue that is not downloaded, not downloading and not available but free
        // shows the download button, which leads to the login check on click.
        if (issue.isDownloaded()) {
            // 1. [x] heruntergeladen -> "Anschauen"
            Log.d(this.tag, "case 1");
            holder.viewButton.setVisibility(View.VISIBLE);
        } else {
            if (issueDownloader.isDownloading()) {
                // 2. [] nicht heruntergeladen + [x] wird gerade heruntergeladen -> Progressbar + "Abbrechen"
                Log.d(this.tag, "case 2");
                holder.downloadView.setVisibility(View.VISIBLE);
            } else if (issue.isAvailable() && !issue.isDownloaded()) {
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

        // Stores the bind-time position as the tag; the click parses it back so later callbacks
        // can rebind this row.
        holder.downloadButton.setTag(position);
        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int pos = Integer.parseInt(v.getTag().toString());

                // The login dialog is needed only when a free issue is not yet available and
                // nobody is logged in. In every other case the click goes to the download.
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
                            // Only posts a status string; whatever receives it through
                            // EventBusHelper does the navigation.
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
                    // Clears the progress bar, which may still hold a value from an earlier item
                    // in this recycled view.
                    holder.downloadView.resetProgress();
                    final IssueDownloader itemDownloader = IssueManager.getInstance(activity).getIssueDownloader(issue);
                    // Progress is sent to the DownloadView of the holder that was bound at the
                    // time of the click.
                    itemDownloader.setProgressListener(new FloatCallback() {
                        @Override
                        public void onValue(final float progress) {
                            // The progress callback can run off the main thread, while views must
                            // be changed on it, so each value is posted through the Activity.
                            IssueAdapterEx.this.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    holder.downloadView.setProgress(progress);
                                }
                            });

                        }
                    });

                    // On completion this clears the downloading flag, saves the issue as
                    // downloaded with the current time, shows a toast and rebinds the row at pos.
                    // The fresh findById then leads to the view button.
                    final ResponseCallback callback = new ResponseCallback() {
                        @Override
                        public void onResponse(Object object) {
                            itemDownloader.setDownloading(false);

                            // Uses the Issue handed back by the downloader, so the saved flags
                            // land on that object, not on the captured one.
                            Issue issue = (Issue)object;
                            issue.setDownloaded(true);
                            issue.setDownloadedOn(new Date());
                            issue.save();
                            ToastHelper.makeToast(IssueAdapterEx.this.activity, IssueAdapterEx.this.activity.getString(R.string.issue_download_complete)).show();
                            IssueAdapterEx.this.notifyItemChanged(pos);
                        }
                    };
                    // Wi-Fi is checked first and starts at once, mobile data asks first, and with
                    // neither connected the click has no effect.
                    ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                    final NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    final NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    if (wifiInfo != null && wifiInfo.isConnected()) {
                        itemDownloader.setIssue(issue);
                        itemDownloader.download(callback);
                        // Rebinds immediately so the row reflects the downloader's state once the
                        // download has started.
                        IssueAdapterEx.this.notifyItemChanged(pos);
                    } else if (mobileInfo != null && mobileInfo.isConnected()) {
                        // Show dialog!
                        DialogUtils.showDialog(IssueAdapterEx.this.activity,
                                activity.getString(R.string.issue_download_do),
                                activity.getString(R.string.issue_download_ask, (issue.getFilesize()/1024.0f/1024.0f)),
                                activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    // The message shows getFilesize divided by 1024 twice, so
                                    // 5242880 becomes 5.0. Confirming runs the same setIssue,
                                    // download and rebind steps as the Wi-Fi branch.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        itemDownloader.setIssue(issue);
                                        itemDownloader.download(callback);
                                        IssueAdapterEx.this.notifyItemChanged(pos);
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
        // The tag lets the cancel dialog rebind this row later.
        holder.downloadView.setTag(position);
        holder.downloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int pos = Integer.parseInt(v.getTag().toString());
                // Both button labels are null. Confirming cancels and rebinds, and declining just
                // rebinds the row at its bind-time position.
                DialogUtils.showDialog(IssueAdapterEx.this.activity, activity.getString(R.string.attention),
                        activity.getString(R.string.issue_download_cancel), null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Fetched again when the user confirms, so the cancel reaches the
                                // downloader IssueManager holds for this issue at that moment.
                                IssueDownloader itemDownloader = IssueManager.getInstance(IssueAdapterEx.this.activity).getIssueDownloader(issue);
                                itemDownloader.cancel();
                                Log.d(tag, "isDownloaded"+String.valueOf(issue.isDownloaded()));
                                Log.d(tag, "isAvailable"+String.valueOf(issue.isAvailable()));
                                Log.d(tag, "downloaded"+String.valueOf(itemDownloader.isDownloading()));
                                Log.d(tag, "isFree"+String.valueOf(issue.isFree()));
                                // Reads the holder's current tag instead of pos, so if the holder
                                // was rebound to another item while the dialog was open, the newer
                                // position is refreshed.
                                IssueAdapterEx.this.notifyItemChanged(Integer.parseInt(holder.downloadView.getTag().toString()));
                            }
                        }, null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining also rebinds, redrawing the row from unchanged state.
                                IssueAdapterEx.this.notifyItemChanged(pos);
                            }
                        });
            }
        });
        // The buy and view buttons use only the captured issue, so no position tag is needed.
        holder.buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IssueManager.buyIssue(IssueAdapterEx.this.activity, issue);
            }
        });
        holder.viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new OpenIssuePdfTask(IssueAdapterEx.this.activity, issue).execute();
            }
        });
    }

    /**
     * A null argument keeps the current list. Downloaders are then re-registered before
     * notifyDataSetChanged, so rebinding rows find them.
     */
    public void setIssues(List<Issue> issues)
    {
        if (issues != null)
        {
            this.issues = issues;
        }

        // With a null argument this logs the size of the list kept from before.
        Log.d(this.tag, String.valueOf(this.issues.size()));
        reload();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.issues.size();
    }

    /**
     * The id is the position, so an item's id follows its place in the list.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Holds the row's views, each looked up once when the holder is created, so binds avoid
     * repeated findViewById calls.
     */
    public class IssueViewHolderEx extends RecyclerViewEx.ViewHolder {
        public TextView title;
        public ImageView image;
        public ImageView imageShadow;
        public Button downloadButton;
        public Button buyButton;
        public Button viewButton;
        public DownloadView downloadView;

        public IssueViewHolderEx(View v) {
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
