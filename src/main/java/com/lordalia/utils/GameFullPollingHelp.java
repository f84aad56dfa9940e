/*
 * Polls a server check on whether the game is full, then tells a listener either to start the game
 * or to show a dialog. startPolling runs loadGameFull on a repeating RxJava timer whose callbacks
 * run on the main thread. Each reply first stops that timer, reads the next interval from the
 * reply, and restarts polling only in the waiting case. The singleton keeps the package name,
 * listener, interval and last result between calls, so setPackName and setOnGameFullListener
 * should be called before loadGameFull or startPolling.
 */
package com.lordalia.utils;

import android.content.Context;

import com.lordalia.model.GameFullData;
import com.lordalia.model.MainModel;
import com.lordalia.pay.virtual.utils.LOG;
import com.lordalia.ysdk.constant.ApiConstant;
import com.lordalia.ysdk.utils.PreferenceUitl;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.concurrent.TimeUnit;

import okhttp3.Call;

import org.json.JSONObject;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class GameFullPollingHelp {

    private Context context;
    /**
     * Shared single instance, created on the first getInstance call and never replaced afterwards.
     */
    private static GameFullPollingHelp instance = null;
    private Subscription subscription;

    /**
     * Polling period in seconds. It is also the delay before the first poll, and each successfully
     * parsed reply overwrites it with its queryTime.
     */
    private int RESULT_POLLING_TIME = 60; // 每隔XX秒轮询一次
    private String packageName;
    private MainModel mainModel;
    private GameFullData fullData;
    private OnGameFullListener gameFullListener;

    private GameFullPollingHelp(Context context, MainModel mainModel) {
        this.context = context;
        this.mainModel = mainModel;
    }

    /**
     * 单例
     */
    public static GameFullPollingHelp getInstance(Context context, MainModel mainModel) {
        // Only the first call's context and model are kept; later calls return the existing
        // instance and ignore their arguments. The application context is stored so the singleton
        // does not hold on to an activity.
        if (null == instance){
            instance = new GameFullPollingHelp(context.getApplicationContext(), mainModel);
        }
        return instance;
    }





    /**
     * 开始轮询
     */
    public void startPolling(){
        LOG.CC("游戏分实例 periodTime ： " + RESULT_POLLING_TIME);
        // interval waits one full period before its first tick, so with 60 the first loadGameFull
        // runs 60 seconds after this call and then every 60 seconds until stopPolling.
        subscription =
                Observable.interval(RESULT_POLLING_TIME, TimeUnit.SECONDS)
                        .subscribeOn(Schedulers.io())       // 子线程 发射
                        .observeOn(AndroidSchedulers.mainThread())  // 收到后：切到主线程
                        .subscribe(new Observer<Long>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable throwable) {

                            }

                            @Override
                            public void onNext(Long aLong) {
                                loadGameFull();
                            }
                        });
    }

    /**
     * 停止轮询
     */
    public void stopPolling(){
        // Does nothing if polling never started or is already stopped. Clearing the field lets a
        // later startPolling store a fresh subscription.
        if (null != subscription && !subscription.isUnsubscribed()){
            subscription.unsubscribe();
            subscription = null;
        }
    }



    /**
     * 请求 游戏爆满
     */
    public void loadGameFull(){
        int appid = ApiConstant.getAppid(context);
        String sdkType = PreferenceUitl.getInstance(context).getString("sdkType", "");
        // When no sdkType is stored, a fixed default value is sent instead.
        if (sdkType.isEmpty()) sdkType = "hmy";
        mainModel.loadGameFull(appid, sdkType, packageName, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                LOG.CC("游戏分实例，游戏爆满加载出错 " + e.toString());
                // A failed request lets the game start rather than block the player, and it ends
                // any running poll.
                if (null != gameFullListener) gameFullListener.start();
                stopPolling();
            }

            @Override
            public void onResponse(String response, int id) {
                LOG.CC("游戏分实例，游戏爆满加载成功 ： " + response);
                // Polling stops before parsing, so only the waiting branch below restarts it,
                // using the new interval.
                stopPolling();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    int status = jsonObject.getInt("status");
                    String message = jsonObject.getString("message");
                    JSONObject data = jsonObject.getJSONObject("data");
                    // The interval is updated before the status checks, so it applies to the next
                    // startPolling whichever branch runs; for example, a queryTime of 30 makes the
                    // restarted poll fire after 30 seconds. A missing data object or field throws,
                    // and the catch below then starts the game.
                    RESULT_POLLING_TIME = data.getInt("queryTime");

                    fullData = new GameFullData(code,status, message);
                    LOG.CC("游戏分实例爆满 fullData : " + fullData.toString());

                    // A reply of 200 with status 1 starts the game. A reply of 204 with status 2
                    // shows the dialog and keeps polling. Any other pair shows the dialog once,
                    // with no further polling.
                    if (code == 200 && status == 1){
                        if (null != gameFullListener) gameFullListener.start();
                    }else if(code == 204 && status == 2){
                        if (null != gameFullListener) gameFullListener.showDialog(fullData);
                        startPolling();
                    }else {
                        if (null != gameFullListener) gameFullListener.showDialog(fullData);
                    }

                } catch (Exception e) {
                    // 解析出错时直接进入游戏
                    e.printStackTrace();
                    if (null != gameFullListener) gameFullListener.start();
                }
            }
        });
    }


    public void setPackName(String packageName) {
        this.packageName = packageName;
    }

    public void setOnGameFullListener(OnGameFullListener listener){
        this.gameFullListener = listener;
    }

    public interface OnGameFullListener{
        void start();
        void showDialog(GameFullData fullData);
    }


}
