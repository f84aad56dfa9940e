/*
 * Stand-in for the cloud-phone SDK's video view (the SDK is a whole cloud-phone host, not
 * rebuilt): a plain view where the cloud phone's screen would be drawn.
 */
package com.chinasoft.cas.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class VideoSurface extends View {
    public VideoSurface(Context context) {
        super(context);
        setBackgroundColor(Color.DKGRAY);
    }
}
