package com.lordalia.presenter;

import android.app.Activity;
import android.text.TextUtils;

import com.lordalia.ysdk.utils.PreferenceUitl;

/**
 * Builds the presenter of the backend the container app asks for: the start intent's "sdkType"
 * (kept under "sdkType" in PreferenceUitl), empty or "hmy" for the cloud-play backend, any other
 * value for the cloud-phone one.
 */
public class PresenterFactory {
    private static PresenterFactory instance;
    private final Activity activity;
    private HomePresenter presenter;

    public interface OnInitCallback {
        void onInitSDK(String sdkType);
    }

    private PresenterFactory(Activity activity) {
        this.activity = activity;
    }

    public static synchronized PresenterFactory getInstance(Activity activity) {
        if (instance == null || instance.activity != activity) instance = new PresenterFactory(activity);
        return instance;
    }

    public void initPresenter(OnInitCallback callback) {
        String sdkType = activity.getIntent().getStringExtra("sdkType");
        if (sdkType == null) sdkType = "";
        PreferenceUitl.getInstance(activity).putString("sdkType", sdkType);
        presenter = TextUtils.isEmpty(sdkType) || "hmy".equals(sdkType)
                ? new PrivilinPresenter(activity) : new HWPresenter(activity);
        callback.onInitSDK(sdkType);
    }

    public HomePresenter getPresenter() {
        return presenter;
    }
}
