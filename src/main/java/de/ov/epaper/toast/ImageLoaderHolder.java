package de.ov.epaper.toast;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import de.ov.epaper.R;

public class ImageLoaderHolder {

    private static ImageLoaderHolder instance;
    private static Context appContext;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    private FadeInDisplayer defaultProcessor = new FadeInDisplayer();

    /**
     * ImageLoader.getInstance returns one object for the whole process, and Universal Image Loader
     * keeps only its first configuration. Options given to a later holder therefore matter only
     * through the per-call options in displayImage.
     */
    public ImageLoaderHolder(DisplayImageOptions options) {
        DisplayImageOptions defaultOptions = ImageLoaderHolder.createDefaultOptions();
        if(options != null) {
            this.options = options;
        } else {
            this.options = defaultOptions;
        }

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(appContext)
                .defaultDisplayImageOptions(this.options)
                .build();

        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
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

    /**
     * Non-null options give a new, unshared holder on each call; null falls back to the shared
     * one.
     */
    public static ImageLoaderHolder getInstance(Context ctx, DisplayImageOptions options) {
        appContext = ctx;
        if(options != null) {
            return new ImageLoaderHolder(options);
        } else {
            return ImageLoaderHolder.getInstance(ctx);
        }
    }

    public static void displayImage(Context ctx, ImageView container, String uri) {
        ImageLoaderHolder.getInstance(ctx);
        instance.imageLoader.displayImage(instance.buildUrl("file", uri), container);
    }

    public static void displayImage(Context ctx, ImageView container, String uri, com.nostra13.universalimageloader.core.listener.ImageLoadingListener loadingListener) {
        ImageLoaderHolder.getInstance(ctx);
        // Uses fresh default options for this call, not the holder's options.
        instance.imageLoader.displayImage(instance.buildUrl("file", uri), container, ImageLoaderHolder.createDefaultOptions(), loadingListener);
    }

    public static void displayImage(Context ctx, String uri, ImageView container, DisplayImageOptions options) {
        ImageLoaderHolder.getInstance(ctx, options).imageLoader.displayImage(uri, container, options);
    }

    public static DisplayImageOptions createFallbackOptions() {
        // Shows the fallback drawable while loading and on failure, and stretches the image to the
        // view's exact size.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.article_fallback)
                .showImageOnFail(R.drawable.article_fallback)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY_STRETCHED)
                .displayer(new FadeInDisplayer())
                .build();

        return options;
    }

    public static DisplayImageOptions createDefaultOptions() {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new FadeInDisplayer())
                .build();

        return options;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public String buildUrl(String scheme, String path) {
        return scheme + "://" + path;
    }

    public static class FadeInDisplayer implements com.nostra13.universalimageloader.core.display.BitmapDisplayer {
        @Override
        public void display(Bitmap imageBitmap, com.nostra13.universalimageloader.core.imageaware.ImageAware imageAware, com.nostra13.universalimageloader.core.assist.LoadedFrom loadedFrom) {
            // Fades in over 500 ms for images from the network or disk but not from the memory
            // cache; any exception from the display step is dropped.
            com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer processor = new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(500, true, true, false);
            try {
                processor.display(imageBitmap, imageAware, loadedFrom);
            } catch (Exception e) {

            }

        }
    }
}
