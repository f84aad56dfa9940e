package com.lordalia.presenter;

import android.app.Activity;

import com.chinasoft.cas.manager.CloudAppManager;
import com.lordalia.model.HWCloudStatus;

/**
 * Presenter of the cloud-phone backend: starts the session with the intent's values and passes
 * its states on.
 */
public class HWPresenter extends HomePresenter {
    public HWPresenter(Activity activity) {
        super(activity);
    }

    @Override
    public void getHWStatus(final HWCloudStatus status) {
        CloudAppManager.getInstance().setCloudAppStateListener(new CloudAppManager.CloudAppStateListener() {
            @Override
            public void onNotify(int code, String msg) {
                status.status(code, msg);
            }
        });
        CloudAppManager.getInstance().startCloudApp(activity, activity.getIntent().getExtras());
    }
}
