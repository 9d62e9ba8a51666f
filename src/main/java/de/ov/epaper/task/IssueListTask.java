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
            List<Issue> ovlist = new ArrayList<>();
            int counter = issues.length() + 1;
            for(int i=0; i<issues.length();i++) {
                JSONObject o = issues.getJSONObject(i);
                List<Issue> dbIssue = Issue.find(Issue.class, "issue=?", o.getString("issue"));
                Issue o1;
                if(dbIssue.size() == 0) {
                    o1 = new Issue(o.getString("issue"));
                    o1.setDateFromString(o.getString("date"));
                    if(fromCache) {
                        o1.setTempEntity(true);
                    }
                } else {
                    o1 = dbIssue.get(0);
                }
                o1.setTitle(o.getString("title"));
                if(!o1.isPurchased()) {
                    o1.setAvailable(o.getInt("available") == 1);
                }
                o1.setFree(o.getInt("free") == 1);
                o1.setFilesize((float) o.getDouble("filesize"));
                o1.setProductId(o.getString("inapp_product_id"));
                List<String> linkedList = new ArrayList<>();
                JSONArray dblArray = o.getJSONArray("double_pages");
                if(dblArray != null) {
                    for (int ii=0; ii<dblArray.length();ii++) {
                        linkedList.add("" + ((Integer) dblArray.get(ii)));
                    }
                    String csv = com.google.common.base.Joiner.on(",").skipNulls().join(linkedList);
                    o1.setDoublePages(csv);
                }
                if (counter > 0) {
                    counter--;
                }
                o1.setSort(counter);
                Long o1Id = o1.save();
                ovlist.add(o1);
            }
            if(fromCache) {
                Log.d(tag, ovlist.size() + " ovlist 1");
                return ovlist;
            } else {
                Log.d(tag, ovlist.size() + " ovlist 2");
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
