package com.lordalia.presenter;

import android.app.Activity;
import android.os.Bundle;

import com.privilin.hmcp.HmcpManager;
import com.privilin.hmcp.enums.ErrorType;
import com.privilin.hmcp.enums.ScreenOrientation;
import com.privilin.hmcp.listeners.HmcpPlayerListener;
import com.privilin.hmcp.listeners.OnInitCallBackListener;
import com.privilin.hmcp.widgets.HmcpVideoView;

/**
 * Presenter of the cloud-play backend: plays the game the start intent names.
 */
public class PrivilinPresenter extends HomePresenter {
    public PrivilinPresenter(Activity activity) {
        super(activity);
    }

    /**
     * Initialises the SDK, then starts play with the intent's values (appId, appName, cToken,
     * playTime, ...) in landscape; a failed init goes to the activity's onError.
     */
    public void setHmcpVideoView(final HmcpVideoView videoView) {
        Bundle extras = activity.getIntent().getExtras();
        final Bundle bundle = extras == null ? new Bundle() : new Bundle(extras);
        bundle.putSerializable("orientation", ScreenOrientation.LANDSCAPE);
        HmcpManager.getInstance().init(activity, new OnInitCallBackListener() {
            @Override
            public void success() {
                videoView.play(bundle);
            }

            @Override
            public void fail(String error) {
                ((HmcpPlayerListener) activity).onError(ErrorType.NETWORK_ERROR, error);
            }
        });
    }
}
