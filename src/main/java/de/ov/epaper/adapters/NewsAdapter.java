/*
 * Binds a list of Article models to news rows in a RecyclerView. Each row shows a red dot for
 * unread articles, an HTML-rendered title, "time | place", and a thumbnail or a fallback image.
 * Tapping a row stores the article id in PrefsStore under "currentArticle" and swaps the host
 * fragment for an ArticleFragment, which then reads that id.
 */
package de.ov.epaper.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.ov.epaper.R;
import de.ov.epaper.fragments.ArticleFragment;
import de.ov.epaper.helpers.PrefsStore;
import de.ov.epaper.models.Article;
import de.ov.epaper.toast.DateFormatUtils;
import de.ov.epaper.toast.FragmentUtils;
import de.ov.epaper.toast.ImageLoaderHolder;

import java.util.List;

public class NewsAdapter extends RecyclerView.Adapter {
	
	/**
	 * Static, so every NewsAdapter and all their rows share the fragment passed to the most recent
	 * constructor call.
	 */
	private static Fragment hostFragment = null;
	private Context context;
	private List<Article> articles;

	public NewsAdapter(Context context, final Fragment hostFragment, List<Article> articles) {
		super();
		NewsAdapter.hostFragment = hostFragment;
		this.context = context;
		this.articles = articles;
		// Stable ids here are row positions (see getItemId), so an id follows the position, not
		// the article.
		setHasStableIds(true);
	}

	public NewsViewHolder inflateHolder(final ViewGroup parent, final int viewType) {
	    View view = LayoutInflater.from(parent.getContext())
	        .inflate(R.layout.fragment_news_row, parent, false);
	    return new NewsViewHolder(view);
	}

	public void bindHolder(NewsViewHolder holder, final int position) {
	    Article article = articles.get(position);
	    holder.article = article;
	    
	    // The dot is set both ways on every bind, so a recycled row never keeps the previous
	    // article's state.
	    holder.dotView.setVisibility((holder.article.isRead() ? View.GONE : View.VISIBLE));
	    holder.titleView.setText(Html.fromHtml(article.getTitle()));
	    holder.dateView.setText(DateFormatUtils.formatTime(article.getDate()) + " | " + article.getPlace() );
	    
	    String fileUrl = article.getImageThumb();
	    
	    if (fileUrl != null) {
	    	// Thumbnails are loaded with fallback options; a null URL shows the local fallback
	    	// drawable instead.
	    	ImageLoaderHolder.displayImage(context, fileUrl, holder.thumbView, ImageLoaderHolder.createFallbackOptions());
	    } else {
			holder.thumbView.setImageDrawable(context.getResources().getDrawable(R.drawable.article_fallback));
	    }
	}
	
	/**
	 * Only the list reference is replaced, with no notify call, so visible rows change only when
	 * the RecyclerView next rebinds them.
	 */
	public void setArticles(List<Article> articles) {
		this.articles = articles;
	}

	@Override public int getItemCount() {
	    return articles.size();
	}

	@Override public long getItemId(int position) {
	    return position;
	}

	@Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
	    bindHolder((NewsViewHolder) holder, position);
	}

	@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	    return inflateHolder(parent, viewType);
	}	
	
	

	
	public class NewsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		
		public Article article;
		
		public TextView titleView;
		public TextView dateView;
		public ImageView thumbView;
		public View dotView;

		public NewsViewHolder(View view) {
			super(view);
			view.setOnClickListener(this);

			titleView = (TextView)view.findViewById(R.id.title_view);
			thumbView = (ImageView)view.findViewById(R.id.image_view);
			dateView = (TextView)view.findViewById(R.id.date_label);
			dotView = view.findViewById(R.id.dot_red);
			
		}

		@Override
		public void onClick(View view) {
			
			// The dot is hidden at once for this view only; the next bind shows it again from
			// article.isRead().
			dotView.setVisibility(View.GONE);
			
			ArticleFragment fragment = new ArticleFragment();
			// The id goes in as a string and is read back by ArticleFragment, so it must be stored
			// before replaceFragment.
			PrefsStore.getInstance(context).putString("currentArticle", String.valueOf( article.getId()));
			FragmentUtils.replaceFragment(hostFragment, fragment);
		}
	}

}
