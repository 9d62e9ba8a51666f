/*
 * Syncs the supplements of an issue from the server into stored IssueSupplement rows, manages
 * their files and cover previews, and keeps one downloader per supplement. Supplement files share
 * the "issues" directory and the path rules of the issue files, keyed by the supplement's own
 * issue string. fetchSupplements upserts each listed supplement, links it to the parent issue and
 * gives it a sort rank, and getSupplements reads them back by the parent's id. The downloader map
 * exists only after getInstance has been called.
 */
package de.ov.epaper.helpers;

import android.content.Context;
import android.widget.ImageView;

import de.ov.epaper.listeners.ErrorCallback;
import de.ov.epaper.listeners.ResponseCallback;
import de.ov.epaper.models.Issue;
import de.ov.epaper.models.IssueSupplement;
import de.ov.epaper.request.IssueSupplementListRequest;
import de.ov.epaper.request.SupplementCoverRequest;
import de.ov.epaper.request.SupplementDownloader;
import de.ov.epaper.toast.FileUtils;
import de.ov.epaper.toast.ImageLoaderHolder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SupplementManager {

    /**
     * Keyed by the supplement's issue string; createSupplementDownloaders adds entries but never
     * replaces one.
     */
    public HashMap<String, SupplementDownloader> supplementDownloaders;

    private static SupplementManager instance;

    public static SupplementManager getInstance() {

        if (instance == null) {
            instance = new SupplementManager();
            instance.supplementDownloaders = new HashMap<>();
        }

        return instance;
    }

    private SupplementManager() {
    }

    public static File getSupplementDir(Context context) {
        File dir = FileUtils.getIssueDir(context, "issues");
        dir.mkdirs();
        return dir;
    }

    /**
     * Same rule as the issue files: "a/b" creates issues/a and returns issues/a/b, and a name
     * without a separator creates and returns that directory.
     */
    public static File getSupplementFile(Context context, String filename) {
        String dirName = filename;
        if (filename.contains(File.separator)) {
            dirName = filename.substring(0, filename.lastIndexOf(File.separator));
        }
        File dir = new File(getSupplementDir(context), dirName);
        dir.mkdirs();
        return new File(getSupplementDir(context), filename);
    }

    public static List<IssueSupplement> getSupplements(Issue issue) {
        // Matches on the parent issue's id, so rows linked through setParentEntity in
        // fetchSupplements are found here.
        return IssueSupplement.find(IssueSupplement.class, "parent_entity = ?", String.valueOf(issue.getId()));
    }

    /**
     * The callback gets the stored supplements for the issue after a successful parse, after a
     * response without "issues", after a request error and after a JSONException.
     */
    public static void fetchSupplements(Context context, ResponseCallback callback, Issue issue) {
        IssueSupplementListRequest.requestSupplementList(
                context,
                issue,
                new ResponseCallback() {
                    @Override
                    public void onResponse(Object response) {
                        try {
                            JSONObject jsonObj = new JSONObject(response.toString());

                            if (jsonObj.has("issues")) {
                                JSONArray issues = jsonObj.getJSONArray("issues");
                                List<IssueSupplement> list = new ArrayList<>();

                                // Entries get descending sort values: with 3 entries the counter
                                // starts at 4 and is decremented before each save, giving 3, 2, 1
                                // in response order.
                                int counter = issues.length() + 1;
                                for (int i=0; i<issues.length(); i++) {

                                    JSONObject entry = issues.getJSONObject(i);
                                    IssueSupplement supplement;
                                    // Looked up by the supplement's issue string; a new row takes
                                    // its date only on creation, while existing rows keep their
                                    // stored date.
                                    List<IssueSupplement> storedSupplements = IssueSupplement.find(IssueSupplement.class, "issue=?", entry.getString("issue"));

                                    if (storedSupplements.size() == 0) {
                                        supplement = new IssueSupplement(entry.getString("issue"));
                                        supplement.setDateFromString(entry.getString("date"));
                                    } else {
                                        supplement = storedSupplements.get(0);
                                    }

                                    // These fields are overwritten on every sync, and the parent
                                    // link is set to the issue that was requested.
                                    supplement.setTitle(entry.getString("title"));
                                    supplement.setAvailable(entry.getInt("available") == 1);
                                    supplement.setFree(entry.getInt("free") == 1);
                                    supplement.setFilesize((float) entry.getDouble("filesize"));
                                    supplement.setParentEntity(issue);

                                    List<String> pageList = new ArrayList<String>();
                                    // A missing "double_pages" key throws a JSONException. That
                                    // ends the run: earlier entries stay saved and the callback
                                    // gets the stored ones.
                                    JSONArray pages = entry.getJSONArray("double_pages");
                                    if (pages != null) {
                                        for (int p = 0; p < pages.length(); p++) {
                                            // Each page must be an integer value; the pages become
                                            // a comma list, so [4, 5] gives "4,5" and an empty
                                            // array gives an empty string.
                                            pageList.add(String.valueOf(((Integer) pages.get(p)).intValue()));
                                        }
                                        String csv = com.google.common.base.Joiner.on(",").skipNulls().join(pageList);
                                        supplement.setDoublePages(csv);
                                    }

                                    if (counter > 0) counter--;
                                    supplement.setSort(counter);

                                    supplement.save();

                                    list.add(supplement);
                                }
                            }
                            callback.onResponse(getSupplements(issue));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onResponse(getSupplements(issue));
                        }
                    }
                },
                new ErrorCallback() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                        callback.onResponse(getSupplements(issue));
                    }
                }
        );
    }

    /**
     * Any exception from deleting the row is ignored, and the files are removed either way.
     */
    public static void deleteSupplement(Context context, IssueSupplement supplement) {
        try {
            supplement.delete();
        } catch (Exception e) {}
        FileUtils.deleteDirectory(SupplementManager.getSupplementFile(context, supplement.getIssue()).getAbsolutePath());
    }

    /**
     * Unlike the issue preview, no memory cache is checked and no listener is told of the result;
     * a write failure is only printed and the view stays unchanged.
     */
    public static void loadSupplementPreview(Context context, final IssueSupplement supplement, final ImageView imageView) {
        File supplementDir = getSupplementFile(context, supplement.getIssue());
        final File preview = new File(supplementDir.getAbsolutePath(), "preview.jpg");

        if (!preview.exists()) {
            SupplementCoverRequest.requestSupplementCover(context, supplement, new ResponseCallback<byte[]>() {
                @Override
                public void onResponse(byte[] response) {
                    saveAndShow(response);
                }

                public void saveAndShow(byte[] response) {
                    try {
                        com.google.common.io.Files.write(response, preview);
                        ImageLoaderHolder.displayImage(context, imageView, preview.getAbsolutePath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            ImageLoaderHolder.displayImage(context, imageView, preview.getAbsolutePath());
        }
    }

    public SupplementDownloader getSupplementDownloader(IssueSupplement supplement) {
        return supplementDownloaders.get(supplement.getIssue());
    }

    /**
     * Only supplements without a downloader get one, built with this callback; existing
     * downloaders stay as they are.
     */
    public void createSupplementDownloaders(Context context, List<IssueSupplement> supplements, Object callback) {
        for (IssueSupplement supplement : supplements) {
            SupplementDownloader supplementDownloader = supplementDownloaders.get(supplement.getIssue());
            if (supplementDownloader == null) {
                supplementDownloader = new SupplementDownloader(context, supplement, callback);
                supplementDownloaders.put(supplement.getIssue(), supplementDownloader);
            }
        }
    }
}
