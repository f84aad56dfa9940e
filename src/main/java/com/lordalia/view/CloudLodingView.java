/*
 * Loading overlay that wraps CircleLoadingView and reports how long each loading phase lasted.
 * start shows it and records the time; stop hides it and sends the elapsed seconds as an analytics
 * event.
 */
package com.lordalia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.lordalia.ysdk.business.UMEvent;
import com.xy51.yts.stream.R;
import com.zhy.android.percent.support.PercentRelativeLayout;

/**
 * 云玩加载布局
 */

public class CloudLodingView extends PercentRelativeLayout {

    private Context mContext;

    private View rootView;

    private CircleLoadingView loadingView;

    private long loadingTime;

    public CloudLodingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        // Inflated without attaching to this view, so the layout root is added only once, by
        // addView.
        rootView = LayoutInflater.from(mContext).inflate(R.layout.layout_cloud_loading, this, false);
        addView(rootView);

        initView(rootView);
    }

    private void initView(View view) {
        loadingView = view.findViewById(R.id.loading_anim);
    }

    public void start(){
        setVisibility(VISIBLE);
        loadingView.start();
        loadingTime = System.currentTimeMillis();
    }

    public void stop(){
        setVisibility(GONE);
        loadingView.stop();
        // loadingTime is 0 when stop runs without a prior start, or runs twice in a row, so no
        // event is sent in those cases.
        if (loadingTime > 0) {
            // Whole seconds, truncated, so 3,500 ms gives 3.
            long loadingConsumeTime = (System.currentTimeMillis() - loadingTime) / 1000;
            UMEvent.onEvent(getContext(), "loading_time", String.valueOf(loadingConsumeTime));
            loadingTime = 0;
        }
    }
}
