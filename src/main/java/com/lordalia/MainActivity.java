/*
 * Hosts a cloud-game stream screen that plays through one of two backends chosen at startup: the
 * HM video view when the SDK type is empty or "hmy", otherwise a VideoSurface driven by
 * CloudAppManager. onCreate connects the MQTT client, then init asks PresenterFactory for a
 * presenter. Its callback sets mSdkType and presenter, and every later branch goes through
 * isHM(mSdkType). Player and status callbacks from either backend update the overlay text views
 * and the loading view, and are forwarded to the plugin through presenter.sendMsg2Plugin as
 * integer codes or Bundles. Lifecycle and input methods pass through to whichever backend is
 * active.
 */
package com.lordalia;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chinasoft.cas.manager.CloudAppManager;
import com.chinasoft.cas.ui.VideoSurface;
import com.privilin.hmcp.HmcpManager;
import com.privilin.hmcp.beans.Message;
import com.privilin.hmcp.beans.ResolutionInfo;
import com.privilin.hmcp.enums.ErrorType;
import com.privilin.hmcp.enums.NetWorkState;
import com.privilin.hmcp.listeners.HmcpPlayerListener;
import com.privilin.hmcp.listeners.HmcpUIListener;
import com.privilin.hmcp.utils.StatusCallbackUtil;
import com.privilin.hmcp.widgets.HmcpVideoView;
import com.privilin.hmcp.widgets.TelevisionVideoView;
import com.lordalia.cloud.mqtt.MQTTClient;
import com.lordalia.cloud.mqtt.listener.OnMqttEventListener;
import com.lordalia.contract.MainContract;
import com.lordalia.model.HWCloudStatus;
import com.lordalia.presenter.PrivilinPresenter;
import com.lordalia.presenter.HomePresenter;
import com.lordalia.presenter.PresenterFactory;
import com.lordalia.view.CloudLodingView;
import com.lordalia.view.SplashView;
import com.lordalia.ysdk.api.OnPluginMessageCallback;
import com.lordalia.ysdk.api.YTSSDK;
import com.lordalia.ysdk.business.UMEvent;
import com.lordalia.ysdk.utils.LOG;
import com.lordalia.ysdk.utils.PreferenceUitl;
import com.xy51.yts.stream.R;

import java.text.MessageFormat;
import java.util.List;

import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the listener for the HM player and UI, for system UI visibility, and as the
 * MainContract view, so the SDKs and the presenter call straight back into these methods.
 */
public class MainActivity extends FragmentActivity implements HmcpPlayerListener, View.OnSystemUiVisibilityChangeListener, HmcpUIListener, MainContract.View {

	public static final String TAG = "sjy";

	/**
	 * Hold the last status and data parsed in HmcpPlayerStatus; status is stored before doCallBack
	 * runs.
	 */
	protected int status;
	protected String data;

	/**
	 * Null until PresenterFactory's init callback fires, so every callback that calls presenter
	 * depends on init having completed.
	 */
	private HomePresenter presenter;

	private TextView tvBandwidth;
	private TextView tvResolution;
	private TextView tvFps;
	private TextView tvNetDelay;
	private TextView tvPlayTime;
	private TextView cid;
	private RelativeLayout relativeLayout;
	private SplashView cloud_splash_view;
	private Chronometer chronometer;
	private CloudLodingView cloud_loading_view;

	/**
	 * 缓存当前帧率用于MQTT上报
	 */
	private long fps;

	/**
	 * 海马
	 */
	private TelevisionVideoView hmcpVideoView;

	/**
	 * Picks the resolution label in the "cred" branch of onSceneChanged; only the values 0 to 3
	 * change the label.
	 */
	private int index;


	/**
	 * 华为
	 */
	private FrameLayout hwyFrameLayout;
	/**
	 * Created once, on the first non-HM init, and kept; the null check in init stops a second
	 * surface from being added to hwyFrameLayout.
	 */
	private VideoSurface casVideoSurface;

	/**
	 * Null until init's callback runs; isHM(null) is true, so lifecycle calls before then take the
	 * HM branch, where the null checks on hmcpVideoView apply.
	 */
	private String mSdkType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Defaults to true, so the splash is shown unless the caller passes false.
		boolean showSplash = getIntent().getBooleanExtra("showSplash", true);

		// Hides the navigation bar at once; the listener on the next line re-applies the fuller
		// flag set from setHideVirtualKey whenever the bars come back.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);   //实现隐藏虚拟按键
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);

		setContentView(R.layout.activity_main_stream);

		tvBandwidth = findViewById(R.id.tv_bandwidth);
		tvResolution = findViewById(R.id.tv_resolution);
		tvFps = findViewById(R.id.tv_fps);
		tvNetDelay = findViewById(R.id.tv_net_delay);
		tvPlayTime = findViewById(R.id.tv_play_time);
		cid = findViewById(R.id.cid);
		relativeLayout = findViewById(R.id.rl_play_time_hint);
		cloud_splash_view = findViewById(R.id.cloud_splash_view);
		chronometer = findViewById(R.id.game_time);

		if (!showSplash) {
			cloud_splash_view.setVisibility(View.GONE);
		}

		cloud_splash_view.setTimeOutListener(new SplashView.TimeOutListener() {
			@Override
			public void onFinish() {
			}
		});
		cloud_loading_view = findViewById(R.id.cloud_loading_view);
		// The loading animation keeps running until a backend status or error stops it in onError,
		// doCallBack or doHWCloud.
		cloud_loading_view.start();

		//连接MQTT
		initMQTT();
		init();
	}


	private void init() {
		PresenterFactory.getInstance(this).initPresenter(new PresenterFactory.OnInitCallback() {
			@Override
			public void onInitSDK(String sdkType) {
				mSdkType = sdkType;
				presenter = PresenterFactory.getInstance(MainActivity.this).getPresenter();
				presenter.initYSDK();
				// HM path: wires the HM view into the UI listener and the presenter before reading
				// the resolution list, so later status callbacks find hmcpVideoView set.
				if (isHM(sdkType)) {
					hmcpVideoView = findViewById(R.id.gameView);
					hmcpVideoView.setUIListener(MainActivity.this);
					hmcpVideoView.setVisibility(View.VISIBLE);
					if (presenter instanceof PrivilinPresenter) {
						((PrivilinPresenter) presenter).setHmcpVideoView(hmcpVideoView);
					}
					setResolution();
				} else {
					hwyFrameLayout = findViewById(R.id.hw_game_view);
					hwyFrameLayout.setVisibility(View.VISIBLE);
					if (casVideoSurface == null) {
						casVideoSurface = new VideoSurface(MainActivity.this);
						hwyFrameLayout.addView(casVideoSurface);
						casVideoSurface.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
							@Override
							public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
								// Size comes from the new bounds, e.g. left 0 and right 1920 give
								// width 1920, and input mapping is refitted on every layout
								// change.
								int width = right - left;
								int height = bottom - top;
								CloudAppManager.getInstance().screenInputFitting(width,height,false);
							}
						});
					}
					// The non-HM path gets its status through a presenter callback instead of the
					// HM listener methods.
					disposeHWStatus();
				}
				// Registered for both backends, after the presenter is in place.
				onPluginMessage();
			}
		});
	}

	private boolean isHM(String sdkType) {
		// Null, "" and "hmy" select HM; any other value, such as "hw", selects the CloudAppManager
		// path.
		return TextUtils.isEmpty(sdkType) || "hmy".equals(sdkType);
	}

	/**
	 * 连接MQTT
	 */
	private void initMQTT() {
		MQTTClient.getInstance().connect(new OnMqttEventListener() {
			@Override
			public void onSuccess(IMqttToken asyncActionToken) {
				LOG.i(TAG, "连接成功");
			}

			@Override
			public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
				LOG.e(TAG, "连接失败 = " + exception.getMessage());
			}
		});
	}

	private void setResolution() {
		// Scans every entry; if several have defaultChoice "1", the last one's name is shown, and
		// a null list leaves the label unchanged.
		List<ResolutionInfo> resolutionDatas = HmcpManager.getInstance().getResolutionDatas();
		if (resolutionDatas == null) {
			return;
		}
		for (int i = 0; i < resolutionDatas.size(); i++) {
			com.lordalia.pay.virtual.utils.LOG.i("sjy", "resolutionData = " + resolutionDatas.get(i).toString());
			if ("1".equals(resolutionDatas.get(i).defaultChoice)) {
				tvResolution.setText(resolutionDatas.get(i).name);
			}
		}
	}

	public HmcpVideoView getHmcpVideo() {
		return hmcpVideoView;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		YTSSDK.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	public void onPluginMessage() {
		YTSSDK.getInstance().setOnPluginMessageCallback(new OnPluginMessageCallback() {
			@Override
			public void onPluginMessage(String message) {
				com.lordalia.pay.virtual.utils.LOG.i("sjy"," onPluginMessage = "+message);
				// Messages that are not JSON or lack code or action throw and are caught here, so
				// nothing propagates back into YTSSDK.
				try {
					JSONObject object = new JSONObject(message);
					object.getInt("code");
					object.getInt("action");
				}catch (Exception e){
					e.printStackTrace();
				}

			}
		});
	}

	@Override
	public void timeHint() {
		//计费提示
		presenter.sendMsg2Plugin(4101);
	}

	@Override
	public void timeoutEnd() {
		//游戏时间到
		presenter.sendMsg2Plugin(4102);
		// The plugin is always told, but the HM view is torn down only when the presenter's yts
		// function flag is on and the HM backend is active.
		if (!presenter.getYtsFunOpen()) return;
		if (isHM(mSdkType))
			hmcpVideoView.onDestroy();
	}

	@Override
	public void showUsableTime(int usableTime) {
		tvPlayTime.setText(getString(R.string.play_time_hint, String.valueOf(usableTime)));
		relativeLayout.setVisibility(View.VISIBLE);
		// Hides the hint after 3000 ms; the 1000 ms ticks do nothing, and each call starts its own
		// timer.
		new CountDownTimer(3000L, 1000L) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				relativeLayout.setVisibility(View.GONE);
			}
		}.start();
	}

	@Override
	public void onBandwidth(int bandwidth) {
		// MessageFormat groups large numbers by locale, e.g. 1500 may show as "1,500KB/s".
		tvBandwidth.setText(MessageFormat.format("{0}KB/s", bandwidth));
	}

	@Override
	public void onVideoLatency(int videoLatency) {
		tvNetDelay.setText(MessageFormat.format("{0}/ms", videoLatency));
	}

	/**
	 * 定时帧率上报
	 */
	@Override
	public void onTimerUploadNotify(int videoLatency) {
		com.lordalia.pay.virtual.utils.LOG.i(TAG, "定时帧率上报 = " + videoLatency);
		// Sends the fps cached by onPlayStatus, which stays 0 until the first fps sample arrives.
		presenter.sendMQTTMessage(4099, fps, videoLatency);
	}

	@Override
	public void onError(ErrorType errorType, String reason) {
		com.lordalia.pay.virtual.utils.LOG.i(TAG, "SDK 启动失败 = " + reason);
		cloud_loading_view.stop();
		UMEvent.onEvent(this, "play_stream_error", "SDK 启动失败");
		presenter.sendMsg2Plugin(4130);

	}

	@Override
	public void onSuccess() {
		com.lordalia.pay.virtual.utils.LOG.i(TAG, "SDK 启动成功并且开始播流的回调");
		String cloudId = HmcpManager.getInstance().getCloudId();
		com.lordalia.pay.virtual.utils.LOG.i(TAG, "cloudId = " + cloudId);
		cid.setVisibility(View.GONE);
		chronometer.start();
		UMEvent.onEvent(this, "start_play_stream");
	}

	@Override
	public void HmcpPlayerStatus(String playStatus) {
		// If status or data is missing, the JSONException skips doCallBack, so nothing is
		// forwarded to the plugin for that update.
		try {
			JSONObject jsonObject = new JSONObject(playStatus);
			status = jsonObject.getInt(StatusCallbackUtil.STATUS);
			data = jsonObject.getString(StatusCallbackUtil.DATA);
			doCallBack(status, data);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only volume keys reach default handling; every other key, Back included, is consumed
        // here, which keeps Back from closing the stream.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return super.onKeyUp(keyCode, event);
        }
        return true;
    }

    private void doCallBack(int status, String data) {
		Log.i(TAG, "Status:" + status + "  Data:" + data);

		// Empty string when no sdkType was ever saved.
		String sdkType = PreferenceUitl.getInstance(this).getString("sdkType", "");
		Bundle bundle = new Bundle();
		// Every status is forwarded to the plugin as a 12288 bundle before the switch, whichever
		// case follows.
		bundle.putInt("type", 12288);
		bundle.putInt("status", status);
		bundle.putString("data", data);
		bundle.putString("sdkType",sdkType);
		presenter.sendMsg2Plugin(bundle);

		switch (status) {
			case 1:
				Log.e(TAG, "HmcpPlayerStatusCallback: STATUS_PLAY_INTERNAL");
				hmcpVideoView.play();
				break;
			case 2:
			// Statuses 2 and 102 stop loading and send 4131, the same code sent when the first
			// frame arrives.
			case 102:
				cloud_loading_view.stop();
				presenter.sendMsg2Plugin(4131);
				break;
			case 6:
				UMEvent.onEvent(this, "play_stream_error", String.valueOf(status));
				break;
			case 7:
				cloud_loading_view.stop();
				presenter.sendMsg2Plugin(4128);
				hmcpVideoView.entryQueue();

				String cloudId = HmcpManager.getInstance().getCloudId();
				com.lordalia.pay.virtual.utils.LOG.i(TAG, "cloudId = " + cloudId);
				break;
			case 13:
				//结束loading动画，发送排队信息给插件
				cloud_loading_view.stop();
				try {
					// Status 13 carries JSON data whose "message" is passed on as queue text under
					// type 4129.
					JSONObject jsonObject = new JSONObject(data);
					String info = jsonObject.getString("message");
					Bundle queueBundle = new Bundle();
					queueBundle.putInt("type", 4129);
					queueBundle.putString("queueInfo", info);
					presenter.sendMsg2Plugin(queueBundle);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 15:
				presenter.sendMsg2Plugin(4102);
				break;
			case 16:
				break;
			case 20:
				switchResolutionResult(data);
				break;
			case 22:
			case 23:
				UMEvent.onEvent(this, "play_stream_error", String.valueOf(status));
				presenter.sendMsg2Plugin(4130);
				break;
			case 27:
				UMEvent.onEvent(this, "play_stream_error", String.valueOf(status));
				break;
			case 29:
				cloud_loading_view.stop();
				presenter.sendMsg2Plugin(4130);
				// The error code is reported only when data is non-empty JSON holding "errorCode".
				if (!TextUtils.isEmpty(data)) {
					try {
						JSONObject jsonObject = new JSONObject(data);
						String errorCode = jsonObject.getString("errorCode");
						UMEvent.onEvent(this, "play_stream_error", errorCode);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			default:
				break;

		}
	}



	/*华为*/
	public void disposeHWStatus() {
		//华为逻辑
		presenter.getHWStatus(new HWCloudStatus() {
			@Override
			public void status(int code, String msg) {
				// runOnUiThread makes sure doHWCloud, which touches views, runs on the main thread
				// whatever thread status() is called on.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						doHWCloud(code, msg);
					}
				});
			}
		});
	}

	public void doHWCloud(int code, String msg) {
		// Codes that only log leave the loading view running; the error groups stop it and send
		// 4130 to the plugin.
		switch (code) {
			case 512:
				break;
			case 2048:
				cloud_loading_view.stop();
				break;
			case 2560:
				Log.d(TAG, "连接丢失");
				break;
			case 3840:
				Log.d(TAG, "华为 无操作超时");
				break;
			case 6400:
				Log.d(TAG, "切换分辨率成功");
				break;
			case 8193:
				Log.d(TAG, "切换分辨率失败");
				break;
			case 65535:
				presenter.sendMsg2Plugin(4130);
				cloud_loading_view.stop();
				Log.d(TAG, "无效操作");
				break;
			case 770:
				Log.d(TAG, "资源占用中");
				break;
			case 3072:
				Log.d(TAG, "重连成功");
				break;
			case 3073:
			case 4352:
				Log.d(TAG, "解码失败");
				cloud_loading_view.stop();
				presenter.sendMsg2Plugin(4130);
				break;
			case 4353:
				Log.d(TAG, "引擎开启失败");
				presenter.sendMsg2Plugin(4130);
				cloud_loading_view.stop();
				break;
			case 769:
			case 1539:
			case 1540:
			case 1541:
			case 1542:
			case 2307:
			case 3331:
			case 4865:
				Log.d(TAG, "服务器内部错误");
				cloud_loading_view.stop();
				presenter.sendMsg2Plugin(4130);
				if (!TextUtils.isEmpty(msg)) {
					try {
						JSONObject jsonObject = new JSONObject(msg);
						String errorCode = jsonObject.getString("errorCode");
						UMEvent.onEvent(this, "play_stream_error", errorCode);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			default:
				break;
		}

	}

	@Override
	public void queueNumberChange(String queueInfo) {
		//排队返回的信息
		try {
			// Only num reaches the plugin, formatted through queue_num, e.g. num 5 fills the
			// string with "5"; it uses the same 4129 type as status 13, so the plugin gets queue
			// text from both paths.
			JSONObject jsonObject = new JSONObject(queueInfo);
			String msg = jsonObject.getString("msg");
			Log.d(TAG, "收到的排队信息 = " + msg);
			int num = jsonObject.getInt("num");
			Bundle bundle = new Bundle();
			bundle.putInt("type", 4129);
			bundle.putString("queueInfo", getString(R.string.queue_num, String.valueOf(num)));
			presenter.sendMsg2Plugin(bundle);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private void switchResolutionResult(String data) {

		try {
			JSONObject jsonObject = new JSONObject(data);
			// A false result shows nothing; missing keys throw and are caught, leaving the label
			// unchanged.
			boolean switchResolution = jsonObject.getBoolean("switchResolution");
			if (switchResolution) {

				Toast.makeText(this, "分辨率切换成功", Toast.LENGTH_SHORT).show();

				String defaultChoiceId = jsonObject.getString("defaultChoiceId");
				// Ids other than "0", "1" and "2" keep the current label.
				if ("0".equals(defaultChoiceId)) {
					tvResolution.setText("高清");
				} else if ("1".equals(defaultChoiceId)) {
					tvResolution.setText("标清");
				} else if ("2".equals(defaultChoiceId)) {
					tvResolution.setText("流畅");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}


	@Override
	public void onExitQueue() {
		// Leaving the queue closes the screen, which reaches onDestroy.
		finish();
	}

	@Override
	public void CloudServiceState(int state) {
	}

	/**
	 * HM MQTT消息接收
	 */
	@Override
	public void onMessage(Message message) {
		Log.e(TAG, "onMessage: " + message.payload);
		//解析MQTT消息,发送给插件
		presenter.analysisEvent(message.payload);
	}

	@Override
	public void onSceneChanged(String change) {
		com.lordalia.pay.virtual.utils.LOG.i(TAG, "变化时通知 = " + change);
		try {
			JSONObject jsonObject = new JSONObject(change);
			String sceneId = jsonObject.getString("sceneId");
			// post runs the plugin notice on the main thread through the view's handler.
			if ("firstFrameArrival".equals(sceneId)) {
				hmcpVideoView.post(new Runnable() {
					@Override
					public void run() {
						/*首帧到达，给插件发送消息--->准备播放*/
						presenter.sendMsg2Plugin(4131);
					}
				});
			} else if ("cred".equals(sceneId)) {
				// extraInfo is itself a JSON string and is parsed a second time to read result.
				String extraInfo = jsonObject.getString("extraInfo");
				JSONObject extraInfoJsonObject = new JSONObject(extraInfo);
				int result = extraInfoJsonObject.getInt("result");
				// Only result 1 updates the label, chosen from index.
				if (result == 1) {
					if (index == 0) {
						tvResolution.setText("1080p");
					} else if (index == 1) {
						tvResolution.setText("高清");
					} else if (index == 2) {
						tvResolution.setText("标清");
					} else if (index == 3) {
						tvResolution.setText("流畅");
					}
				}
			} else if ("gameRestart".contains(sceneId)) {
				UMEvent.onEvent(this, "game_restart");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onNetworkChanged(NetWorkState netWorkState) {
		com.lordalia.pay.virtual.utils.LOG.i(TAG, "netWorkState = " + netWorkState);
		// Any reported network state, not only a loss, triggers a reconnect.
		hmcpVideoView.reconnection();
	}

	@Override
	public void onPlayStatus(int status, long value, String extraData) {
		if (status == 1) {
			// value is divided by 5 with integer division, e.g. 300 gives 60 fps, which is also
			// cached for MQTT.
			tvFps.setText(MessageFormat.format("{0} fps", value / 5));
			fps = value / 5;
		} else if (status == 0) {
			// Bytes become KB and are divided by 5, e.g. 5242880 gives 5242880 / 1024 / 5 = 1024
			// KB/s.
			tvBandwidth.setText(MessageFormat.format("{0} KB/s", value / 1024 / 5));
		}
	}

	@Override
	public void HmcpPlayerStatusCallback(String playStatus) {
		com.lordalia.pay.virtual.utils.LOG.i(TAG, "服务器回调通知 : " + playStatus);
		try {
			JSONObject jsonObject = new JSONObject(playStatus);
			// Reacts only to status 1, calling play as doCallBack's case 1 does.
			if (jsonObject.getInt(StatusCallbackUtil.STATUS) == 1) {
				Log.e(TAG, "HmcpPlayerStatusCallback: STATUS_PLAY_INTERNAL");
				hmcpVideoView.play();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPlayerError(String error, String errorInfo) {
		com.lordalia.pay.virtual.utils.LOG.i(TAG, "播放失败 = " + error);
	}

	@Override
	public void onInputMessage(String message) {

	}

	@Override
	public void onInputDevice(int deviceId, int dataCount) {
	}

	@Override
	protected void onStart() {
		// hmcpVideoView is null on the non-HM path and before init, hence the check.
		if (hmcpVideoView != null)
			hmcpVideoView.onStart();
		super.onStart();
	}

	@Override
	protected void onRestart() {
		if (hmcpVideoView != null)
			hmcpVideoView.onRestart(1000);
		// The MQTT client is reconnected each time the activity returns from the stopped state;
		// the outcome is only logged.
		MQTTClient.getInstance().connect(new OnMqttEventListener() {
			@Override
			public void onSuccess(IMqttToken asyncActionToken) {
				com.lordalia.pay.virtual.utils.LOG.i(TAG, "mqtt reconnect success");
			}

			@Override
			public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
				com.lordalia.pay.virtual.utils.LOG.i(TAG, "mqtt reconnect failed");
			}
		});
		super.onRestart();
	}

	@Override
	protected void onResume() {
		// Each lifecycle step goes to exactly one backend, chosen by mSdkType.
		if (isHM(mSdkType)) {
			if (hmcpVideoView != null) {
				hmcpVideoView.onResume();
			}
			boolean debug = false;
			if (debug) {
				cid.setVisibility(View.VISIBLE);
				String sdkType = PreferenceUitl.getInstance(this).getString("sdkType", "");
				cid.setText(sdkType);
			}
		} else {
			CloudAppManager.getInstance().resumeCloudApp();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (isHM(mSdkType)) {
			if (hmcpVideoView != null) {
				hmcpVideoView.onPause();
			}
		} else {
			CloudAppManager.getInstance().pauseCloudApp();
		}
		com.lordalia.pay.virtual.utils.LOG.i(TAG, "onPause");
		super.onPause();
	}

	@Override
	protected void onStop() {
		// The non-HM backend has no stop step here; it is paused in onPause and torn down in
		// onDestroy.
		if (isHM(mSdkType)) {
			if (hmcpVideoView != null) {
				hmcpVideoView.onStop();
			}
		}
		com.lordalia.pay.virtual.utils.LOG.i(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Backend teardown and presenter.close run before System.exit ends the whole process.
		if (isHM(mSdkType)) {
			if (hmcpVideoView != null) {
				hmcpVideoView.onDestroy();
			}
		} else {
			CloudAppManager.getInstance().stopCloudApp();
			CloudAppManager.getInstance().destroyCloudApp();
		}
		presenter.close();
		chronometer.stop();
		com.lordalia.pay.virtual.utils.LOG.i(TAG, "onDestroy");
		System.exit(0);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@SuppressLint("RestrictedApi")
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Non-HM keys go to the cloud and are still dispatched locally, where onKeyDown consumes
		// all but the volume keys.
		if (!isHM(mSdkType)) {
			CloudAppManager.getInstance().sendKeyEvent2Cloud(event);
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only touches that no child view consumed reach this method and the cloud.
		if (!isHM(mSdkType)) {
			CloudAppManager.getInstance().sendTouchEvent2Cloud(event);
		}

		return super.onTouchEvent(event);
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent ev) {
		// Generic motion events such as joystick input are copied to the cloud before normal
		// dispatch.
		if (!isHM(mSdkType)) {
			CloudAppManager.getInstance().sendMotionEvent2Cloud(ev);
		}

		return super.dispatchGenericMotionEvent(ev);
	}

	@Override
	public void onSystemUiVisibilityChange(int visibility) {
		// Any change in system UI visibility re-applies the full-screen flags, so bars revealed by
		// the user are hidden again.
		setHideVirtualKey();
	}

	private void setHideVirtualKey() {
		// Combines stable layout, content drawn behind the navigation and status bars, and both
		// bars hidden.
		int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		} else {
			uiOptions |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
		}
		getWindow().getDecorView().setSystemUiVisibility(uiOptions);
	}

}
