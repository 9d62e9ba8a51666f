/*
 * Shows the articles held by ArticleManager in a RecyclerView. A progress bar is visible while a
 * fetch runs, and an empty container appears when the list has no entries. A fetch starts once the
 * activity is created and again on each tap of the refresh menu item. Both the success and error
 * callbacks hide the progress bar and redraw from ArticleManager.getArticles(), so a failed fetch
 * still shows whatever the manager already holds. After each redraw, a web id stored in PrefsStore
 * under newsClickedKey opens the matching article in an ArticleFragment. The article's id is
 * handed over through PrefsStore under currentArticleKey.
 */
package de.ov.epaper.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import de.ov.epaper.R;
import de.ov.epaper.adapters.NewsAdapter;
import de.ov.epaper.helpers.ArticleManager;
import de.ov.epaper.helpers.PrefsStore;
import de.ov.epaper.listeners.ErrorCallback;
import de.ov.epaper.listeners.ResponseCallback;
import de.ov.epaper.models.Article;
import de.ov.epaper.toast.FragmentUtils;

import java.util.ArrayList;
import java.util.List;

public class NewsFragment extends Fragment {

  /**
   * These are public PrefsStore keys. newsClickedKey holds the web id of an article to open after
   * the next redraw, with 0 meaning none. currentArticleKey receives the chosen article's id as a
   * string.
   */
  public static String newsClickedKey = "newsClicked";
  public static String currentArticleKey = "currentArticle";

  private View rootView;
  private RecyclerView recyclerView;
  private ProgressBar progressView;
  private LinearLayout emptyContainer;
  private LinearLayout contentContainer;
  private LinearLayoutManager layoutManager;
  private NewsAdapter adapter;
  private String tag = getClass().getSimpleName();
  /**
   * Starts empty so the adapter built in onCreateView has a list. showArticles replaces it with
   * the manager's list.
   */
  private List<Article> articles = new ArrayList<>();


  /**
   * Opens the article whose web id is stored under newsClickedKey, then clears the stored id.
   */
  private void openPendingArticle() {
    // Does nothing until the view exists and articles are loaded, and in that case the stored id
    // stays set for a later redraw.
    if (recyclerView != null && articles.size() > 0) {
      PrefsStore pref = PrefsStore.getInstance(getActivity());
      if (pref.getInt(newsClickedKey, 0) > 0) {
        for (int i = 0; i < articles.size(); i++) {
          Article article = articles.get(i);

          // Example: if the stored value is 42, the article whose web id is 42 has its id saved
          // under currentArticleKey, and the fragment is replaced by an ArticleFragment.
          if (article.getWebId() == pref.getInt(newsClickedKey, 0)) {
            ArticleFragment fragment = new ArticleFragment();
            PrefsStore.getInstance(getActivity()).putString(currentArticleKey, String.valueOf(article.getId()));
            FragmentUtils.replaceFragment(this, fragment);
          }
        }

        // Reset to 0 whether or not a match was found, so the same id does not reopen an article
        // on the next refresh.
        pref.putInt(newsClickedKey , 0);
      }
    }
  }


  private void refreshArticles() {
    // When a list is already shown, the empty message stays hidden while the new fetch runs.
    if (emptyContainer != null && articles.size() != 0) {
      emptyContainer.setVisibility(View.INVISIBLE);
    }
    showProgress();

    // Both outcomes end the same way, because showArticles reads the manager's current list either
    // way.
    ArticleManager.fetchArticles(getActivity(), new ResponseCallback() {
      @Override
      public void onResponse(Object object) {
        hideProgress();
        showArticles();
      }
    }, new ErrorCallback() {
      @Override
      public void onErrorResponse(com.android.volley.VolleyError error) {
        hideProgress();
        showArticles();
      }
    });
  }

  private void showProgress() {
    progressView.setVisibility(View.VISIBLE);
  }

  private void hideProgress() {
    progressView.setVisibility(View.INVISIBLE);
  }

  /**
   * Reads the list from ArticleManager rather than from the callback result. It shows either the
   * empty container or the list, never both, then hands the list to the adapter.
   */
  public void showArticles() {
    articles = ArticleManager.getArticles();

    if (articles.size() == 0) {
      emptyContainer.setVisibility(View.VISIBLE);
      recyclerView.setVisibility(View.INVISIBLE);
    } else {
      emptyContainer.setVisibility(View.INVISIBLE);
      recyclerView.setVisibility(View.VISIBLE);
    }

    adapter.setArticles(articles);
    adapter.notifyDataSetChanged();

    openPendingArticle();
  }

  @Override
  public View onCreateView (LayoutInflater inflater,
                            ViewGroup container,
                            Bundle savedInstanceState) {
    // Needed for onCreateOptionsMenu to be called, which adds the refresh item handled in
    // onOptionsItemSelected.
    setHasOptionsMenu(true);
    rootView = inflater.inflate(R.layout.fragment_news, null);

    progressView = (ProgressBar) rootView.findViewById(R.id.progress_view);
    emptyContainer = (LinearLayout) rootView.findViewById(R.id.empty_container);
    contentContainer = (LinearLayout) rootView.findViewById(R.id.content_container);

    recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
    layoutManager = new LinearLayoutManager(container.getContext());
    recyclerView.setLayoutManager(layoutManager);

    adapter = new NewsAdapter(getActivity(), this, articles);
    recyclerView.setAdapter(adapter);

    // The progress bar starts hidden until refreshArticles shows it from onActivityCreated.
    hideProgress();

    return rootView;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.menu_refresh, menu);
    super.onCreateOptionsMenu(menu,inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch(item.getItemId()) {
      case R.id.refresh:
        refreshArticles();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Runs after onCreateView, so progressView, the adapter and the containers exist by the time
    // the fetch callbacks call showArticles.
    refreshArticles();
  }

  @Override
  public void onDestroy(){
    super.onDestroy();
  }
}
