package de.ov.epaper.toast;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.d.a.b.c_2;
import com.d.a.b.d_2;
import com.d.a.b.e_2;

import de.ov.epaper.R;

public class ImageLoaderHolder {

    private static ImageLoaderHolder instance;
    private static Context appContext;
    private d_2 imageLoader;
    private c_2 options;

    private FadeInDisplayer defaultProcessor = new FadeInDisplayer();

    public ImageLoaderHolder(c_2 options) {
        c_2 defaultOptions = ImageLoaderHolder.createDefaultOptions();
        if(options != null) {
            this.options = options;
        } else {
            this.options = defaultOptions;
        }

        e_2 config = new e_2.a_2(appContext)
                .a(this.options)
                .a();

        imageLoader = d_2.a();
        imageLoader.a(config);
    }

    /**
     * Returns the shared instance, creating it on first use.
     *
     * @param ctx
     *            Context
     * @return the shared ImageLoaderHolder
     */
    public static ImageLoaderHolder getInstance(Context ctx) {
        appContext = ctx;
        if (instance == null) {
            instance = new ImageLoaderHolder(null);
        }
        return instance;
    }

    public static ImageLoaderHolder getInstance(Context ctx, c_2 options) {
        appContext = ctx;
        if(options != null) {
            return new ImageLoaderHolder(options);
        } else {
            return ImageLoaderHolder.getInstance(ctx);
        }
    }

    public static void displayImage(Context ctx, ImageView container, String uri) {
        ImageLoaderHolder.getInstance(ctx);
        instance.imageLoader.a(instance.buildUrl("file", uri), container);
    }

    public static void displayImage(Context ctx, ImageView container, String uri, com.d.a.b.f.a_2 loadingListener) {
        ImageLoaderHolder.getInstance(ctx);
        instance.imageLoader.a(instance.buildUrl("file", uri), container, ImageLoaderHolder.createDefaultOptions(), loadingListener);
    }

    public static void displayImage(Context ctx, String uri, ImageView container, c_2 options) {
        ImageLoaderHolder.getInstance(ctx, options).imageLoader.a(uri, container);
    }

    public static c_2 createFallbackOptions() {
        c_2 options = new c_2.a_2()
                .a(R.drawable.article_fallback)
                .b(R.drawable.article_fallback)
                .a(true)
                .b(true)
                .a(com.d.a.b.a.d.EXACTLY_STRETCHED)
                .a(new FadeInDisplayer())
                .a();

        return options;
    }

    public static c_2 createDefaultOptions() {
        c_2 options = new c_2.a_2()
                .a(true)
                .b(true)
                .a(new FadeInDisplayer())
                .a();

        return options;
    }

    public d_2 getImageLoader() {
        return ImageLoaderHolder.instance.imageLoader;
    }

    public String buildUrl(String scheme, String path) {
        return scheme + "://" + path;
    }

    public static class FadeInDisplayer implements com.d.a.b.c.a_2 {
        @Override
        public void a(Bitmap imageBitmap, com.d.a.b.e.a_2 imageAware, com.d.a.b.a.f loadedFrom) {
            com.d.a.b.c.b processor = new com.d.a.b.c.b(500, true, true, false);
            try {
                processor.a(imageBitmap, imageAware, loadedFrom);
            } catch (Exception e) {

            }

        }
    }
}
