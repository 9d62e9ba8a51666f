/*
 * Keeps the stored articles in step with the server news list and shows the unread count on a
 * badge. getArticles reads all stored Article rows newest first, counts those not read and updates
 * badge index 2. fetchArticles requests the list, deletes stored articles whose web id is absent
 * from the response, then inserts or updates one row per entry, and finally hands the callback a
 * fresh getArticles result. Because getArticles also refreshes the badge, both the delete step and
 * the final callback update it.
 */
package de.ov.epaper.helpers;

import android.content.Context;
import android.util.Log;

import com.google.common.collect.Lists;

import de.ov.epaper.Application;
import de.ov.epaper.listeners.ErrorCallback;
import de.ov.epaper.listeners.ResponseCallback;
import de.ov.epaper.models.Article;
import de.ov.epaper.request.NewsListRequest;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleManager {

    /**
     * Returns a new list, sorted by the "date" column descending, so callers can change it without
     * touching the query result. The badge manager must already hold at least three labels, since
     * index 2 is read.
     */
    public static List<Article> getArticles() {
        List<Article> list = Lists.newArrayList(com.orm.query.Select.from(Article.class).orderBy("date desc").list());
        int unread = 0;
        for (Article article : list) {
            if (!article.isRead()) {
                unread++;
            }
        }
        BadgeManager manager = BadgeManager.getInstance(Application.getContext());
        // showCount makes the label visible with the number first; for zero unread it is hidden
        // again right after, so a count of 0 is never left showing.
        manager.showCount(2, unread);
        if (unread == 0) {
            manager.hideLabel(2);
        }
        return list;
    }

    public static void fetchArticles(Context context, final ResponseCallback callback, final ErrorCallback errorCallback) {
        NewsListRequest.requestNewsList(
                context,
                new ResponseCallback() {
                    @Override
                    public void onResponse(Object response) {
                        try {
                            // The response is read through toString, so any object whose text is a
                            // JSON array works; text that is not an array goes to the catch below.
                            JSONArray jsonArr = new JSONArray(response.toString());

                            Log.d("resposne", response.toString());

                            //delete articles
                            List<Article> oldArticles = ArticleManager.getArticles();
                            // Each stored article is compared against every entry, so this step
                            // costs the stored count times the response length. An empty response
                            // array deletes all stored articles.
                            for (Article article : oldArticles) {
                                boolean delete = true;
                                for (int i=0; i<jsonArr.length(); i++) {
                                    JSONObject entry = jsonArr.getJSONObject(i);
                                    if (entry.getInt("id") == article.getWebId()) {
                                        delete = false;
                                        break;
                                    }
                                }
                                if (delete) {
                                    article.delete();
                                }
                            }
                            //end delete

                            for (int i=0; i<jsonArr.length(); i++) {
                                JSONObject entry = jsonArr.getJSONObject(i);

                                Article article;
                                // Matched by the web id as text; if several rows share it, only
                                // the first is updated.
                                List<Article> storedArticles = Article.find(Article.class, "web_id=?", entry.getString("id"));

                                // New rows start unread; existing rows keep their read flag, so a
                                // repeated sync does not mark seen articles unread again.
                                if (storedArticles.size() == 0) {
                                    article = new Article();
                                    article.setWebId(entry.getInt("id"));
                                    article.setRead(false);
                                } else {
                                    article = storedArticles.get(0);
                                }

                                // Every text field is overwritten on each sync; a missing key
                                // throws and ends the loop, leaving earlier entries saved and
                                // later ones untouched.
                                article.setTitle(entry.getString("title"));
                                article.setSubtitle(entry.getString("sub_title"));
                                article.setTeaser(entry.getString("teaser"));
                                article.setAuthor(entry.getString("author"));
                                article.setPlace(entry.getString("place"));
                                article.setArticle(entry.getString("article"));

                                // Only the first image is used. getJSONArray throws if "images" is
                                // absent, which stops the sync and reports it to errorCallback.
                                if (entry.getJSONArray("images") != null && entry.getJSONArray("images").length() > 0) {
                                    JSONObject imageEntry = (JSONObject) entry.getJSONArray("images").get(0);
                                    article.setImageDescription(imageEntry.getString("description"));
                                    if (imageEntry.getJSONObject("url") != null) {
                                        article.setImageThumb(imageEntry.getJSONObject("url").getString("thumb"));
                                        article.setImageBase(imageEntry.getJSONObject("url").getString("base"));
                                    }
                                }

                                // Date and time are joined with a single space and parsed together
                                // by setDateFromString.
                                article.setDateFromString(entry.getString("date") + " " + entry.getString("time"));

                                // save inserts a new row or updates the found one, so each entry
                                // is written as it is processed rather than in one batch.
                                article.save();

                            }



                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A sync that stopped part way is reported as an error where an error
                            // callback was given; without one the callback still gets the list.
                            if (errorCallback != null) {
                                errorCallback.onErrorResponse(new com.android.volley.ParseError(e));
                                return;
                            }
                        }

                        // A null callback is skipped; the list passed is reread from storage, so
                        // it holds every row saved before any error.
                        if (callback != null) {
                            callback.onResponse(getArticles());
                        }
                    }
                },
                new ErrorCallback() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                        // Request failures are passed straight through; with no error callback
                        // they are dropped and the success callback is not called.
                        if (errorCallback != null) {
                            errorCallback.onErrorResponse(error);
                        }
                    }
                }
        );
    }
}
