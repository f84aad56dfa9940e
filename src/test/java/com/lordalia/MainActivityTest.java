package com.lordalia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.lordalia.ysdk.api.YTSSDK;
import com.xy51.yts.stream.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.CloudPlayServer;
import standin.RecordingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private CloudPlayServer cloudPlay;
    private RecordingServer countly;
    private RecordingServer analysis;
    private final List<Bundle> pluginMessages = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        countly = RecordingServer.countly(18081);
        analysis = RecordingServer.analysis(18082);
        cloudPlay = new CloudPlayServer(18080, "http://127.0.0.1:18081");
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                pluginMessages.add(intent.getExtras());
            }
        }, new IntentFilter(YTSSDK.ACTION_TO_CONTAINER), Context.RECEIVER_EXPORTED);
    }

    @After
    public void tearDown() throws Exception {
        cloudPlay.shutdown();
        countly.shutdown();
        analysis.shutdown();
    }

    static Intent gameIntent(String sdkType) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("sdkType", sdkType).putExtra("showSplash", false)
                .putExtra("appId", 42).putExtra("appName", "com.example.game").putExtra("cToken", "token-1")
                .putExtra("playTime", 600000).putExtra("fpsPeriod", 1).putExtra("bandWidthPeriod", 1);
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private boolean sent(int type) {
        for (Bundle bundle : pluginMessages) {
            if (bundle.getInt("type") == type) return true;
        }
        return false;
    }

    @Test
    public void hmSessionQueuesPlaysAndSendsInput() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, gameIntent("hmy")).setup();
        final MainActivity activity = controller.get();
        waitFor("queue text 4129", new Callable<Boolean>() {
            public Boolean call() {
                return sent(4129);
            }
        });
        waitFor("first frame 4131", new Callable<Boolean>() {
            public Boolean call() {
                return sent(4131);
            }
        });
        waitFor("fps label", new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) activity.findViewById(R.id.tv_fps)).getText().toString().endsWith("fps");
            }
        });
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gameView).getVisibility());

        activity.findViewById(R.id.gameView).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        activity.findViewById(R.id.gameView).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        waitFor("input at the server", new Callable<Boolean>() {
            public Boolean call() {
                return !cloudPlay.getInputs().isEmpty();
            }
        });
        assertTrue(countly.getReceived().size() + " countly posts", !countly.getReceived().isEmpty());
    }
}
