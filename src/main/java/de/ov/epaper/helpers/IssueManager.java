/*
 * Manages stored Issue records and their files under the "issues" directory: fetching the list,
 * deleting, loading cover previews, in-app purchase, and tracking downloaders and the time of the
 * last check. getInstance must be called before any instance method, since it creates the shared
 * preferences store and the downloader map those methods use; the static methods use neither. An
 * issue's files live at a path built from its issue string by getIssueFile, which both loadPreview
 * and deleteIssue use, so the preview is removed together with the issue directory.
 */
package de.ov.epaper.helpers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.google.common.collect.Lists;

import de.ov.epaper.activities.MainActivity;
import de.ov.epaper.listeners.ErrorCallback;
import de.ov.epaper.listeners.ResponseCallback;
import de.ov.epaper.models.Issue;
import de.ov.epaper.models.IssueSupplement;
import de.ov.epaper.request.IssueDownloader;
import de.ov.epaper.request.IssueListRequest;
import de.ov.epaper.request.PageCoverRequest;
import de.ov.epaper.task.IssueListTask;
import de.ov.epaper.toast.FileUtils;
import de.ov.epaper.toast.ImageLoaderHolder;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IssueManager {

    /**
     * Preferences store for the "issues" name, set once by getInstance; setLastCheck and
     * isCheckDue read and write it, so they fail on a null store if getInstance was never called.
     */
    static PrefsStore prefs;
    static String issuesDir = "issues";

    /**
     * Downloaders keyed by the issue string, one per issue, kept across calls to
     * createIssueDownloaders.
     */
    public HashMap<String, IssueDownloader> issueDownloaders;

    private static IssueManager instance;
    private static Context context;

    public static IssueManager getInstance(Context mContext) {

        // The context is overwritten on every call. prefs and issueDownloaders are created only on
        // the first call.
        context = mContext;
        if (instance == null) {
            prefs = PrefsStore.getInstance(context, issuesDir);
            instance = new IssueManager();
            instance.issueDownloaders = new HashMap<>();
        }

        return instance;
    }

    private IssueManager() {
    }

    /**
     * On success the raw response is handed with the callback to an IssueListTask, which runs
     * asynchronously; on a request error the callback instead gets all stored issues at once. The
     * callback must not be null.
     */
    public static void fetchIssuesByDate(Context context, ResponseCallback callback, Date date, boolean fromCache) {
        IssueListRequest.requestIssueList(
                context,
                date,
                new ResponseCallback() {
                    @Override
                    public void onResponse(Object response) {
                        new IssueListTask(callback, response, fromCache).execute();
                    }
                },
                new ErrorCallback() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                        callback.onResponse(getAllIssues());
                    }
                });
    }

    /**
     * The record is marked not downloaded rather than removed, so it stays in lists; any exception
     * from saving is ignored and the files are deleted regardless.
     */
    public static void deleteIssue(Context context, Issue issue) {
        try {
            issue.setDownloaded(false);
            issue.setDownloadedOn(null);
            issue.save();
        } catch (Exception e) {}
        FileUtils.deleteDirectory(getIssueFile(context, issue.getIssue()).getAbsolutePath());
    }

    /**
     * The preview comes one of three ways: a bitmap already in the image loader's memory cache is
     * set directly and reported as complete without a start event; a preview file on disk is
     * displayed through the loader; otherwise the cover is downloaded, written as preview.jpg and
     * then displayed. The callback must not be null.
     */
    public static void loadPreview(Context context, Issue issue, ImageView imageView, com.nostra13.universalimageloader.core.listener.ImageLoadingListener callback) {

        File issueDir = getIssueFile(context, issue.getIssue());
        final File preview = new File(issueDir.getAbsolutePath(), "preview.jpg");

        List<Bitmap> list = com.nostra13.universalimageloader.utils.MemoryCacheUtils.findCachedBitmapsForImageUri(preview.getAbsolutePath(), ImageLoaderHolder.getInstance(context).getImageLoader().getMemoryCache());

        // Only the first cached bitmap for the path is used.
        if (list.size() > 0) {
            imageView.setImageBitmap(list.get(0));
            callback.onLoadingComplete(preview.getAbsolutePath(), imageView, list.get(0));
        } else {
            if (!preview.exists()) {
                PageCoverRequest.requestPageCover(context, issue, new ResponseCallback<byte[]>() {
                    @Override
                    public void onResponse(byte[] response) {
                        saveAndShow(response);
                    }

                    public void saveAndShow(byte[] response) {
                        try {
                            // The bytes must be written before display, which loads from this
                            // path. If the write fails the callback is told the loading failed.
                            com.google.common.io.Files.write(response, preview);
                            ImageLoaderHolder.displayImage(context, imageView, preview.getAbsolutePath(), new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String s, View view) {
                                    callback.onLoadingStarted(s, view);
                                }

                                @Override
                                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                    callback.onLoadingComplete(s, view, bitmap);
                                }

                                @Override
                                public void onLoadingFailed(String s, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                                    callback.onLoadingFailed(s, view, failReason);
                                }

                                @Override
                                public void onLoadingCancelled(String s, View view) {
                                    callback.onLoadingCancelled(s, view);
                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                            callback.onLoadingFailed(preview.getAbsolutePath(), imageView, new com.nostra13.universalimageloader.core.assist.FailReason(com.nostra13.universalimageloader.core.assist.FailReason.FailType.IO_ERROR, e));
                        }
                    }
                });
            } else {
                ImageLoaderHolder.displayImage(context, imageView, preview.getAbsolutePath(), callback);
            }
        }
    }

    /**
     * Looks up the price of the issue's product, stores it, then starts the Play billing purchase
     * flow with a payload naming the price and the issue id. The result returns to the activity
     * with request code 1001. Every exception, including a failed price parse, is printed and ends
     * the purchase without telling the user.
     */
    public static void buyIssue(final MainActivity activity, final Issue issue) {

        // This local store shadows the static prefs field, so the price lives in the activity's
        // store, not in the issues store.
        PrefsStore prefs = PrefsStore.getInstance(activity);

        String productId = issue.getProductId() == null ? "OV_EPAPER_EINZELAUSGABE" : issue.getProductId();
        // Example: package "p" and product "ABC" give "p.abc". Issues without a product id use the
        // fixed single-issue product.
        final String productFullId = activity.getPackageName() + "." + productId.toLowerCase();

        try {
            ArrayList<String> skuList = new ArrayList<>();
            skuList.add(productFullId);

            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
            Bundle skuDetails = activity.getBillingService().getSkuDetails(3, activity.getPackageName(), "inapp", querySkus);
            int response = skuDetails.getInt("RESPONSE_CODE");
            // Response code 0 is the billing OK result; on any other code the payload uses
            // whatever price an earlier call stored.
            if (response == 0) {
                // only the first returned detail entry is used for the price
                Iterator<String> iterator = skuDetails.getStringArrayList("DETAILS_LIST").iterator();
                if (iterator.hasNext()) {
                    String thisResponse = iterator.next();
                    JSONObject object = new JSONObject(thisResponse);
                    String sku = object.getString("productId");
                    String price = object.getString("price");
                    DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                    symbols.setDecimalSeparator(',');
                    DecimalFormat priceFormat = new DecimalFormat("0.#");
                    priceFormat.setDecimalFormatSymbols(symbols);
                    // The format uses a comma as decimal separator when reading the price text; a
                    // ParseException lands in the outer catch and stops the purchase.
                    float priceValue = priceFormat.parse(price).floatValue();
                    prefs.putString("currentIssePrice", String.valueOf(priceValue));
                }
            }

            JSONObject payloadObject = new JSONObject();
            // Reads back the stored price, which may come from an earlier attempt if this lookup
            // returned no detail entry.
            payloadObject.put("price", prefs.getString("currentIssePrice"));
            payloadObject.put("issue", issue.getId());

            System.out.println("payloadObject " + payloadObject.toString());

            // The id is already lower case from above, so the SKU bought is the same one queried.
            Bundle buyIntentBundle = activity.getBillingService().getBuyIntent(3, activity.getPackageName(), productFullId.toLowerCase(), "inapp", payloadObject.toString());
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                    1001, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes each not-downloaded issue whose issue string appears in no entry of the array;
     * downloaded issues stay even when the server no longer lists them. Example: stored A and B,
     * neither downloaded, array lists only A, so B is deleted. An entry without "issue" throws to
     * the caller, possibly after some deletions.
     */
    public static void removeInvalidIssues(JSONArray issues) throws JSONException {
        System.out.println("removeInvalid");
        List<Issue> oldIssues = Issue.find(Issue.class, "downloaded = ?", "0");

        for (Issue oldIssue : oldIssues) {

            boolean invalid = false;
            for (int i = 0; i < issues.length(); i++) {
                JSONObject entry = issues.getJSONObject(i);

                if (entry.getString("issue").equals(oldIssue.getIssue())) {
                    invalid = true;
                    break;
                }
            }
            if (!invalid) {
                oldIssue.delete();
            }

        }
    }

    /**
     * Example: issue size 10 with supplements of 2 (downloaded) and 3 (not downloaded) gives 12;
     * supplements are matched by the issue's id.
     */
    public static float getTotalFileSize(Issue issue) {
        float filesize = issue.getFilesize();
        List<IssueSupplement> supplements = IssueSupplement.find(IssueSupplement.class, "parent_entity = ?", String.valueOf(issue.getId()));
        for (IssueSupplement supplement : supplements) {
            if (supplement.isDownloaded()){
                filesize += supplement.getFilesize();
            }
        }
        return filesize;
    }

    public static File getIssueDir(Context context) {
        File dir = FileUtils.getIssueDir(context, issuesDir);
        dir.mkdirs();
        return dir;
    }

    /**
     * Example: "a/b/c" creates the directory issues/a/b and returns issues/a/b/c; a name without a
     * separator, such as "x", creates and returns the directory issues/x.
     */
    public static File getIssueFile(Context context, String filename) {
        String dirName = filename;
        if (filename.contains(File.separator)) {
            dirName = filename.substring(0, filename.lastIndexOf(File.separator));
        }
        File dir = new File(getIssueDir(context), dirName);
        dir.mkdirs();
        return new File(getIssueDir(context), filename);
    }

    public IssueDownloader getIssueDownloader(Issue issue) {
        return issueDownloaders.get(issue.getIssue());
    }

    /**
     * Existing downloaders are kept, so a running download is not replaced; only issues without
     * one get a new downloader built with the given callback.
     */
    public void createIssueDownloaders(Context context, List<Issue> issues, Object callback) {
        for (Issue issue : issues) {
            IssueDownloader issueDownloader;
            IssueDownloader old = issueDownloaders.get(issue.getIssue());
            if (old == null) {
                issueDownloader = new IssueDownloader(context, issue, callback);
            } else {
                issueDownloader = issueDownloaders.get(issue.getIssue());
            }
            issueDownloaders.put(issue.getIssue(), issueDownloader);
        }
    }

    public void setLastCheck(boolean reset) {
        long value = 0;
        if (!reset) {
            Date now = new Date();
            value = now.getTime();
        }
        prefs.putLong("lastCheck", value);
    }

    /**
     * Due when no time is stored (0) or more than ten minutes (600000 ms) have passed since the
     * stored time. Example: stored 1000 ms ago is not due; stored 700000 ms ago is.
     */
    public boolean isCheckDue() {
        return prefs.getLong("lastCheck", 0) == 0 ||
               prefs.getLong("lastCheck", 0) > 0 &&
               (new Date().getTime() - prefs.getLong("lastCheck", 0)) > (1000*60*10);
    }

    /**
     * Stores the current time, the same as setLastCheck(false); storing 0 takes
     * setLastCheck(true).
     */
    public void resetLastCheck() {
        setLastCheck(false);
    }

    public static List<Issue> getAllIssues() {
        List<Issue> list = Lists.newArrayList(Issue.findAll(Issue.class));
        // Higher sort values come first: sorts 5, 9, 1 are ordered 9, 5, 1.
        Collections.sort(list, new Comparator<Issue>() {
            public int compareIssues(Issue one, Issue other) {
                if (one.getSort() > other.getSort()) return -1;
                if (one.getSort() < other.getSort()) return 1;
                return 0;
            }

            @Override
            public int compare(Issue o1, Issue o2) {
                return compareIssues(o1, o2);
            }
        });

        for (Issue issue : list) {
            Log.d("TAG", issue.getIssue() + " - sort: " + issue.getSort());
        }

        return list;
    }

    /**
     * Rows whose downloaded column is 1, in the order the query returns them, with no sorting.
     */
    public static List<Issue> getDownloadedIssues() {
        return Lists.newArrayList(Issue.find(Issue.class, "downloaded = ?", "1"));
    }
}
