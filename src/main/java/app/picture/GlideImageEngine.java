/*
 * Loads images for the picture selector library through Glide: full images, size-capped images,
 * grid thumbnails and album covers, plus pausing and resuming requests. Each load first checks the
 * context with ActivityCompatHelper.assertValidRequest and returns without loading when the check
 * fails. A shared instance is reached through getInstance.
 */
package app.picture;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.galmevex.xpxt.R;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.utils.ActivityCompatHelper;

/**
 * @describe：图片加载引擎
 */

public class GlideImageEngine implements ImageEngine {

    public GlideImageEngine() {
    }

    /**
     * The JVM initialises Holder only on first use and only once, so getInstance creates the
     * shared engine lazily; the public constructor still allows separate instances.
     */
    public static final class Holder {
        public static final GlideImageEngine instance = new GlideImageEngine();
    }

    public static GlideImageEngine getInstance() {
        return Holder.instance;
    }

    @Override
    public void loadImage(final Context context, String url, ImageView imageView) {

        if (!ActivityCompatHelper.assertValidRequest(context)) {
            return;
        }
        Glide.with(context)
                .load(url)
                .into(imageView);
    }

    @Override
    public void loadImage(final Context context, ImageView imageView, String url, int maxWidth, int maxHeight) {

        if (!ActivityCompatHelper.assertValidRequest(context)) {
            return;
        }
        Glide.with(context)
                .load(url)
                .override(maxWidth, maxHeight)
                .into(imageView);
    }

    @Override
    public void loadGridImage(final Context context, String url, ImageView imageView) {
        if (!ActivityCompatHelper.assertValidRequest(context)) {
            return;
        }
        Glide.with(context)
                .load(url)
                .override(200, 200)
                .centerCrop()
                .placeholder(R.drawable.ps_image_placeholder)
                .into(imageView);
    }


    @Override
    public void loadAlbumCover(final Context context, String url, final ImageView imageView) {

        if (!ActivityCompatHelper.assertValidRequest(context)) {
            return;
        }
        Glide.with(context)
                .asBitmap()
                .load(url)
                .override(180, 180)
                .sizeMultiplier(0.5f)//载入预览图的比例
                .transform(new CenterCrop(), new RoundedCorners(8))//圆角
                .placeholder(R.drawable.ps_image_placeholder)
                .into(imageView);
    }

    @Override
    public void pauseRequests(Context context) {
        // Requests stay paused until resumeRequests is called with the same context.
        Glide.with(context).pauseRequests();
    }

    @Override
    public void resumeRequests(Context context) {
        Glide.with(context).resumeRequests();
    }

}
