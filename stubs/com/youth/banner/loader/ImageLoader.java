package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

/**
 * Stand-in for the banner library's image loader (com.youth.banner, not served by any registry):
 * the app says how one image address is shown in an ImageView the banner makes.
 */
public abstract class ImageLoader {

    /**
     * Shows path (an address or a resource) in imageView.
     */
    public abstract void displayImage(Context context, Object path, ImageView imageView);

    /**
     * Makes the view one page of the banner shows.
     */
    public ImageView createImageView(Context context) {
        return new ImageView(context);
    }
}
