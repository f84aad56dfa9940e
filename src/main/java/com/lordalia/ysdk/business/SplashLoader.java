package com.lordalia.ysdk.business;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.lordalia.pay.virtual.utils.LOG;

import java.io.File;

/**
 * Shows the splash image the container app stored for a game in the splash folder
 * (splash.png); without one the view keeps its plain background.
 */
public class SplashLoader {
    private final String path;

    private SplashLoader(String path) {
        this.path = path;
    }

    public static SplashLoader getInstance(Context context, String path) {
        return new SplashLoader(path);
    }

    public void setImage(ImageView imageView, String appId, String channel) {
        File image = new File(path, "splash.png");
        Bitmap bitmap = image.exists() ? BitmapFactory.decodeFile(image.getAbsolutePath()) : null;
        LOG.CC("splash " + appId + "/" + channel + " : " + (bitmap == null ? "none at " + image : image));
        if (bitmap != null) imageView.setImageBitmap(bitmap);
    }
}
