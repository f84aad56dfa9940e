package com.lordalia.presenter;

import android.app.Activity;
import android.os.Bundle;

import com.privilin.hmcp.HmcpManager;
import com.privilin.hmcp.enums.ScreenOrientation;
import com.privilin.hmcp.widgets.HmcpVideoView;

/**
 * Presenter of the cloud-play backend: plays the game the start intent names.
 */
public class PrivilinPresenter extends HomePresenter {
    public PrivilinPresenter(Activity activity) {
        super(activity);
    }

    /**
     * Starts play with the intent's values (appId, appName, cToken, playTime, ...) in landscape;
     * after a failed init nothing plays, as the activity's onError reports the failure.
     */
    public void setHmcpVideoView(HmcpVideoView videoView) {
        if (!HmcpManager.INIT_SUCCESS) return;
        Bundle extras = activity.getIntent().getExtras();
        Bundle bundle = extras == null ? new Bundle() : new Bundle(extras);
        bundle.putSerializable("orientation", ScreenOrientation.LANDSCAPE);
        videoView.play(bundle);
    }
}
