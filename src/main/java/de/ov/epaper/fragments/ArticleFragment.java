/*
 * Shows one article whose id is stored in PrefsStore under "currentArticle". onCreateView only
 * looks up the views and installs an ExternalLinkClient on the WebView. onStart then loads the
 * Article record, marks it read, saves it and fills the views. Title, subtitle, teaser and caption
 * are rendered from HTML into TextViews, the image comes from ImageLoaderHolder or a bundled
 * fallback, and the body goes into the WebView with inline CSS and long press turned off.
 * setRetainInstance(true) keeps the same instance across activity recreation.
 */
package de.ov.epaper.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import de.ov.epaper.R;
import de.ov.epaper.helpers.ArticleManager;
import de.ov.epaper.helpers.PrefsStore;
import de.ov.epaper.models.Article;
import de.ov.epaper.toast.DateFormatUtils;
import de.ov.epaper.toast.ExternalLinkClient;
import de.ov.epaper.toast.ImageLoaderHolder;

public class ArticleFragment extends Fragment {
    View rootView;

    TextView timeView;

    TextView titleView;
    TextView subtitleView;

    TextView teaserView;
    TextView authorView;

    ImageView imageView;
    TextView imageDescriptionView;

    WebView webView;

    /**
     * Loaded again from storage on each onStart, so a changed stored id takes effect on the next
     * start.
     */
    Article article;

    @Override
    public void onStart() {
        super.onStart();

        // Long.valueOf throws if the stored value is missing or not numeric. The views filled
        // below must already have been assigned in onCreateView().
        article = Article.findById(Article.class, Long.valueOf(PrefsStore.getInstance(getActivity()).getString("currentArticle")));
        // The read flag is set and saved on every start, not only on the first view.
        article.setRead(true);
        article.save();

        ArticleManager.getArticles();

        // Time and place are joined with " | "; the time formatting itself is done by
        // DateFormatUtils.
        timeView.setText(DateFormatUtils.formatTime(article.getDate()) + " | " + article.getPlace());

        titleView.setText(Html.fromHtml(article.getTitle()));
        subtitleView.setText(Html.fromHtml(article.getSubtitle()));

        teaserView.setText(Html.fromHtml(article.getTeaser()));
        authorView.setText("Von " + article.getAuthor());

        // The caption is set only when present; otherwise the view keeps the text from the layout
        // or from an earlier start.
        if (article.getImageDescription() != null) {
            imageDescriptionView.setText(Html.fromHtml(article.getImageDescription()));
        }

        String imageBase  = article.getImageBase();

        // A missing image base shows the bundled fallback drawable; otherwise the loader fetches
        // the image with fallback display options.
        if (imageBase == null) {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.article_fallback));
        } else {
            ImageLoaderHolder.displayImage(getActivity(), imageBase, imageView, ImageLoaderHolder.createFallbackOptions());
        }

        // The round trip through fromHtml and toHtml rebuilds the body from the spans Android's
        // Html class understands, so tags and attributes it does not support are dropped before
        // the WebView sees them.
        String articleText = Html.toHtml(Html.fromHtml(article.getArticle()));
        // Base URL is null. Link taps go to the ExternalLinkClient set in onCreateView().
        webView.loadDataWithBaseURL(null, "<style>body {margin: 10px;font-size: 14px;font-family:Helvetica, Arial;} a {color: #0067A7;}</style>" + articleText, "text/html", "utf-8", null);

        // Disable text selection in WebView
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });

        // Returning true in the listener above marks long clicks as consumed, and this call turns
        // long clicking off on the view as well.
        webView.setLongClickable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are only looked up here; their content is filled in onStart().
        rootView = inflater.inflate(R.layout.fragment_news_detail, null);

        timeView = (TextView)rootView.findViewById(R.id.article_time);

        titleView = (TextView)rootView.findViewById(R.id.article_title);
        subtitleView = (TextView)rootView.findViewById(R.id.article_subtitle);

        teaserView = (TextView)rootView.findViewById(R.id.article_teaser);
        authorView = (TextView)rootView.findViewById(R.id.article_author);

        imageView = (ImageView)rootView.findViewById(R.id.article_image);
        imageDescriptionView = (TextView)rootView.findViewById(R.id.article_imagedescription);

        webView = (WebView)rootView.findViewById(R.id.article_webview);
        webView.setWebViewClient(new ExternalLinkClient(getActivity()));

        setHasOptionsMenu(false);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance and its fields across configuration changes; onCreateView still runs
        // again to build new views.
        setRetainInstance(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
