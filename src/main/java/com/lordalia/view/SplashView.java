/*
 * Startup splash that shows an image for a fixed time, then hides itself and notifies a listener.
 * The constructor inflates the layout and reads the app id and channel. Outside the layout editor
 * it then loads the image through SplashLoader from a storage path built from those two values. A
 * listener set at any time before the delay ends still receives onFinish.
 */
package com.lordalia.view;

import android.content.Context;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.lordalia.ysdk.business.SplashLoader;
import com.lordalia.ysdk.constant.ApiConstant;
import com.lordalia.ysdk.utils.ChannelUtils;
import com.xy51.yts.stream.R;
import com.zhy.android.percent.support.PercentRelativeLayout;

import java.io.File;

/**
 * 开机闪屏封装View
 */
public class SplashView extends PercentRelativeLayout {

    private Context mContext;

    private View rootView;
    private ImageView iv_splash_view;

    /**
     * How long the splash stays shown, in milliseconds, before it hides.
     */
    private static final int DURATION = 5000; // 闪屏页展现时间ms

    private TimeOutListener timeOutListener;

    private String mChannel;
    private String mAppId;

    public SplashView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        rootView = LayoutInflater.from(mContext).inflate(R.layout.layout_cloud_splash, this, false);
        addView(rootView);
        initView(rootView);
    }

    public void initView(View view) {
        iv_splash_view = view.findViewById(R.id.iv_splash_view);

        mAppId = String.valueOf(ApiConstant.getAppid(mContext));
        mChannel = ChannelUtils.getXiaoYSDKChannel(mContext);

        // Skipped in the layout editor, so previews do not run the loader or the timer.
        if (!isInEditMode()){
            initSplashImageView();
        }
    }


    /**
     * 初始化展现闪屏
     */
    public void initSplashImageView(){
        iv_splash_view.setVisibility(VISIBLE);
        SplashLoader splashLoader = SplashLoader.getInstance(mContext, getSpViewExtPath(mContext));
        splashLoader.setImage(iv_splash_view, String.valueOf(mAppId), mChannel);
        // The timer starts at construction, not when the view becomes visible.
        iv_splash_view.postDelayed(new Runnable() {
            @Override
            public void run() {
                setVisibility(GONE);
                if (null != timeOutListener) timeOutListener.onFinish();
            }
        }, getDuration());
    }

    private int getDuration(){
        return DURATION;
    }

    /**
     * 是否使用内置存储空间
     */
    public boolean useInteriorStorage() {
        String sdCardState = Environment.getExternalStorageState();
        // Internal storage is used when external storage is not mounted, or for the "tianhua"
        // channel whatever the storage state. This needs mChannel set first, which initView does
        // before the loader runs.
        return !Environment.MEDIA_MOUNTED.equals(sdCardState) || mChannel.equals("tianhua");
    }

    public String getSpViewExtPath(Context context) {
        String defStoragePath;
        if (useInteriorStorage())
            defStoragePath = context.getFilesDir().getAbsolutePath();
        else
            defStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The folder name is the channel followed directly by the app id, with no separator, so
        // channel "c" and app id 42 give ".../c42".
        return defStoragePath + File.separator + mChannel + mAppId;
    }

    public interface TimeOutListener{
        void onFinish();
    }

    public void setTimeOutListener(TimeOutListener listener){
        this.timeOutListener = listener;
    }
}
