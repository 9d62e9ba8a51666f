/*
 * Parses an issues JSON document on a background thread, merges each entry into the stored Issue
 * records and hands a list to the listener on the UI thread. fromCache switches three things.
 * Invalid issues are pruned through IssueManager only for fresh data. New records made from cached
 * data are marked temporary. Cached runs return just the parsed entries, while fresh runs return
 * IssueManager.getAllIssues().
 */
package de.ov.epaper.task;

import android.os.AsyncTask;
import android.util.Log;

import de.ov.epaper.helpers.IssueManager;
import de.ov.epaper.listeners.ResponseCallback;
import de.ov.epaper.models.Issue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IssueListTask extends AsyncTask<Void, Void, List<Issue>> {
    String tag = getClass().getSimpleName();

    ResponseCallback listener;
    Object issuesJson;
    boolean fromCache;

    /**
     * json may be any object whose toString is the JSON text, such as a String or a JSONObject.
     */
    public IssueListTask(ResponseCallback listener, Object json, boolean fromCache) {
        this.listener = listener;
        this.issuesJson = json;
        this.fromCache = fromCache;
    }

    protected List<Issue> parseIssues(Void... voids) {
        try {
            JSONObject jsonObj = new JSONObject(this.issuesJson.toString());
            JSONArray issues = jsonObj.getJSONArray("issues");
            if(!fromCache) {
                IssueManager.removeInvalidIssues(issues);
            }
            List<Issue> parsedIssues = new ArrayList<>();
            // Sort values count down from the array length: with three entries the first gets 3,
            // the second 2 and the last 1.
            int counter = issues.length() + 1;
            for(int i=0; i<issues.length();i++) {
                JSONObject entry = issues.getJSONObject(i);
                // An entry matches a stored record by its issue value; on a match the stored date
                // stays and only the fields below are refreshed.
                List<Issue> storedIssues = Issue.find(Issue.class, "issue=?", entry.getString("issue"));
                Issue issue;
                if(storedIssues.size() == 0) {
                    issue = new Issue(entry.getString("issue"));
                    issue.setDateFromString(entry.getString("date"));
                    if(fromCache) {
                        issue.setTempEntity(true);
                    }
                } else {
                    issue = storedIssues.get(0);
                }
                issue.setTitle(entry.getString("title"));
                // Purchased issues keep their availability flag whatever the feed says.
                if(!issue.isPurchased()) {
                    issue.setAvailable(entry.getInt("available") == 1);
                }
                issue.setFree(entry.getInt("free") == 1);
                issue.setFilesize((float) entry.getDouble("filesize"));
                issue.setProductId(entry.getString("inapp_product_id"));
                List<String> pageList = new ArrayList<>();
                JSONArray pages = entry.getJSONArray("double_pages");
                if(pages != null) {
                    // Page numbers must be JSON integers, so [2, 3] becomes "2,3". Any other
                    // element type throws ClassCastException, which the JSONException handler
                    // below does not catch.
                    for (int p=0; p<pages.length();p++) {
                        pageList.add("" + ((Integer) pages.get(p)));
                    }
                    String csv = com.google.common.base.Joiner.on(",").skipNulls().join(pageList);
                    issue.setDoublePages(csv);
                }
                if (counter > 0) {
                    counter--;
                }
                issue.setSort(counter);
                issue.save();
                parsedIssues.add(issue);
            }
            if(fromCache) {
                Log.d(tag, parsedIssues.size() + " ovlist 1");
                return parsedIssues;
            } else {
                Log.d(tag, parsedIssues.size() + " ovlist 2");
                return IssueManager.getAllIssues();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if(fromCache) {
                return new ArrayList<>();
            } else {
                return IssueManager.getAllIssues();
            }
        }
    }

    protected void deliverResult(List<Issue> result) {
        listener.onResponse(result);
    }

    @Override
    protected List<Issue> doInBackground(Void... voids) {
        return parseIssues(voids);
    }

    @Override
    protected void onPostExecute(List<Issue> issues) {
        deliverResult(issues);
    }
}
