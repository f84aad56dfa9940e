package com.lordalia.presenter;

import android.app.Activity;
import android.text.TextUtils;

import com.lordalia.ysdk.utils.PreferenceUitl;
import com.privilin.hmcp.HmcpManager;
import com.privilin.hmcp.enums.ErrorType;
import com.privilin.hmcp.listeners.HmcpPlayerListener;
import com.privilin.hmcp.listeners.OnInitCallBackListener;

/**
 * Builds the presenter of the backend the container app asks for: the start intent's "sdkType"
 * (kept under "sdkType" in PreferenceUitl), empty or "hmy" for the cloud-play backend, any other
 * value for the cloud-phone one. The cloud-play backend's callback comes once HmcpManager.init has
 * answered; a failed init then goes on to the activity's onError.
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

    public void initPresenter(final OnInitCallback callback) {
        String sdkType = activity.getIntent().getStringExtra("sdkType");
        if (sdkType == null) sdkType = "";
        PreferenceUitl.getInstance(activity).putString("sdkType", sdkType);
        presenter = TextUtils.isEmpty(sdkType) || "hmy".equals(sdkType)
                ? new PrivilinPresenter(activity) : new HWPresenter(activity);
        if (!(presenter instanceof PrivilinPresenter)) {
            callback.onInitSDK(sdkType);
            return;
        }
        final String type = sdkType;
        HmcpManager.getInstance().init(activity, new OnInitCallBackListener() {
            @Override
            public void success() {
                callback.onInitSDK(type);
            }

            @Override
            public void fail(String error) {
                callback.onInitSDK(type);
                ((HmcpPlayerListener) activity).onError(ErrorType.NETWORK_ERROR, error);
            }
        });
    }

    public HomePresenter getPresenter() {
        return presenter;
    }
}
