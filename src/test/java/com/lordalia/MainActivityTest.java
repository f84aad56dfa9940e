/*
 * Robolectric tests that start MainActivity from an intent naming an SDK type ("hmy", "hw" or
 * empty) and check three things: what reaches the local HTTP servers on ports 18080 to 18082, what
 * the CloudAppManager record holds, and which broadcasts the app sends on
 * YTSSDK.ACTION_TO_CONTAINER. setUp first clears the app's singletons with newProcess, then starts
 * the servers and registers a receiver that collects the extras of each broadcast into
 * pluginMessages. A test builds the activity and then calls waitFor with a condition, often
 * sent(type), while waitFor keeps the paused main looper running. tearDown shuts the servers down.
 * ReportingTest reuses newProcess and waitFor.
 */
package com.lordalia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.chinasoft.cas.manager.CloudAppManager;
import com.lordalia.cloud.mqtt.MQTTClient;
import com.lordalia.ysdk.api.YTSSDK;
import com.privilin.hmcp.HmcpManager;
import com.privilin.hmcp.beans.PointCoord;
import com.privilin.hmcp.beans.PointCoord2;
import com.xy51.yts.stream.R;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.CloudPlayServer;
import standin.RecordingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private CloudPlayServer cloudPlay;
    private RecordingServer countly;
    private RecordingServer analysis;
    /**
     * Extras of each broadcast on ACTION_TO_CONTAINER since setUp. The copy-on-write list lets
     * sent iterate over a snapshot while the receiver adds to it.
     */
    private final List<Bundle> pluginMessages = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Runs before anything else, so the activity a test builds starts from cleared singletons
        // and not from the previous test's context.
        newProcess();
        countly = RecordingServer.countly(18081);
        analysis = RecordingServer.analysis(18082);
        // The countly address passed here is what CloudPlayServer returns from /sdk/config, so the
        // app's event posts go to the countly server on 18081.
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

    /** Each test is a new app process: the app's singletons forget the previous test's context. */
    static void newProcess() throws Exception {
        // Each pair is a class name and the name of one of its static fields, both found by
        // reflection; if a class or field is renamed, Class.forName or getDeclaredField throws and
        // every test fails in setUp.
        String[][] fields = {{"com.lordalia.analysis.handle.AnalysisHandler", "mInstance"},
                {"com.lordalia.analysis.handle.UncaughtExceptionHandler", "mInstance"},
                {"com.lordalia.analysis.net.impl.AnalsiApi", "instance"},
                {"com.lordalia.ysdk.utils.PreferenceUitl", "instance"},
                {"com.privilin.hmcp.utils.CountlyResendFailEventsManager", "reSendFailEventManager"}};
        for (String[] field : fields) {
            java.lang.reflect.Field singleton = Class.forName(field[0]).getDeclaredField(field[1]);
            singleton.setAccessible(true);
            // The first null is the target object, which a static field ignores; this works only
            // for fields that are not static final.
            singleton.set(null, null);
        }
        java.lang.reflect.Field context = YTSSDK.class.getDeclaredField("context");
        context.setAccessible(true);
        // context is an instance field, so it is cleared on the object that getInstance returns.
        context.set(YTSSDK.getInstance(), null);
        HmcpManager.INIT_SUCCESS = false;
    }

    /**
     * Tests pass "hmy", "hw" or "" as sdkType; the hw test without an app removes appId from this
     * intent, and the MQTT test looks for appId 42 in the report.
     */
    static Intent gameIntent(String sdkType) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("sdkType", sdkType).putExtra("showSplash", false)
                .putExtra("appId", 42).putExtra("appName", "com.example.game").putExtra("cToken", "token-1")
                .putExtra("playTime", 600000).putExtra("fpsPeriod", 1).putExtra("bandWidthPeriod", 1);
    }

    /**
     * Polls about every 20 ms for up to 20 s and throws AssertionError naming what on timeout. The
     * condition is checked first, so one that is already true returns without idling the looper.
     * It runs on the test thread, which is the main looper's thread under Robolectric, so it may
     * read views. An exception thrown by the condition ends the wait and fails the test.
     */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            // the main looper's clock keeps pace with the real one, so timers run as they would
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Bundle.getInt gives 0 for a missing key, so sent(0) would also match broadcasts that carry
     * no type.
     */
    private boolean sent(int type) {
        for (Bundle bundle : pluginMessages) {
            if (bundle.getInt("type") == type) return true;
        }
        return false;
    }

    /**
     * x and y are the same, so a point at 0.5 appears at the server as 0.5000,0.5000.
     */
    private static PointCoord2 scriptPoint(float at, int keyType) {
        PointCoord2 point = new PointCoord2();
        point.x = at;
        point.y = at;
        point.keyType = keyType;
        return point;
    }

    @Test
    public void hmSessionQueuesPlaysAndSendsInput() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, gameIntent("hmy")).setup();
        final MainActivity activity = controller.get();
        // The first /cloudService request gets a queue update after 300 ms and the stream only
        // after 1500 ms, so this wait falls in the queued stage.
        waitFor("queue text 4129", new Callable<Boolean>() {
            public Boolean call() {
                return sent(4129);
            }
        });
        // 标清 is the name CloudPlayServer gives resolution id 1, the id cloudService uses when a
        // request names no resolutionId.
        assertEquals("标清", ((TextView) activity.findViewById(R.id.tv_resolution)).getText().toString());
        waitFor("first frame 4131", new Callable<Boolean>() {
            public Boolean call() {
                return sent(4131);
            }
        });
        // The video socket sends a frame every 33 ms, so the label has frames to count soon after
        // the first one.
        waitFor("fps label", new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) activity.findViewById(R.id.tv_fps)).getText().toString().endsWith("fps");
            }
        });
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gameView).getVisibility());

        View game = activity.findViewById(R.id.gameView);
        // Each key is sent as a down and then an up; the assertion below expects keyDown:13,
        // gamePad:96:1 and keyDown:65 among the inputs.
        for (int key : new int[]{KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_A}) {
            game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        // A move at 0,0 with the joystick source, for which the inputs must show startGamePad:.
        MotionEvent stick = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0);
        stick.setSource(InputDevice.SOURCE_JOYSTICK);
        game.dispatchGenericMotionEvent(stick);
        Locale deviceLocale = Locale.getDefault();
        // The comma already separates x from y in mouse:1:x,y, and the regex below demands a dot
        // before four digits, so coordinates must come out the same whatever the default locale.
        Locale.setDefault(Locale.GERMANY); // a device whose decimal separator is a comma
        // A press and release at 100,50, 10 ms apart; the wait below ends once the release,
        // mouse:2:, has reached the server.
        game.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 50, 0));
        game.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 100, 50, 0));
        waitFor("input at the server", new Callable<Boolean>() {
            public Boolean call() {
                return cloudPlay.getInputs().toString().contains("mouse:2:");
            }
        });
        Locale.setDefault(deviceLocale);
        String inputs = cloudPlay.getInputs().toString();
        // Passing the input list as the message prints everything received when the check fails.
        assertTrue(inputs, inputs.contains("keyDown:13") && inputs.contains("gamePad:96:1") && inputs.contains("keyDown:65")
                && inputs.contains("startGamePad:") && inputs.matches("(?s).*mouse:1:\\d\\.\\d{4},\\d\\.\\d{4}.*"));

        // a scripted press: drag, release, then a second drag that presses again before it moves
        PointCoord script = new PointCoord();
        script.pointList = Arrays.asList(scriptPoint(0.1f, 1), scriptPoint(0.2f, 0), scriptPoint(0.5f, 1), scriptPoint(0.6f, 0));
        // With the points above, the server must see mouse:1 at 0.5000,0.5000 for the third point
        // (keyType 1) and mouse:2 at 0.6000,0.6000 for the last (keyType 0).
        activity.getHmcpVideo().sendMorePointEvent(script, 1);
        waitFor("second drag pressed and released", new Callable<Boolean>() {
            public Boolean call() {
                return cloudPlay.getInputs().toString().contains("mouse:2:0.6000,0.6000");
            }
        });
        assertTrue(cloudPlay.getInputs().toString().contains("mouse:1:0.5000,0.5000"));
        // Puts the number of posts in the failure message.
        assertTrue(countly.getReceived().size() + " countly posts", !countly.getReceived().isEmpty());
    }

    @Test
    public void hmSessionReportsOverMqttAndPassesBrokerMessagesOnToThePlugin() throws Exception {
        // null means a broker was already listening, so only a broker started here is destroyed at
        // the end.
        Process started = startBroker();
        MqttClient broker = new MqttClient("tcp://127.0.0.1:1883", MqttClient.generateClientId(), new MemoryPersistence());
        broker.connect();
        final List<String> reports = new CopyOnWriteArrayList<>();
        // Subscribes before the activity is built, because the broker does not keep earlier
        // messages for a new subscriber unless they were retained.
        broker.subscribe(MQTTClient.REPORT_TOPIC, new IMqttMessageListener() {
            public void messageArrived(String topic, MqttMessage message) {
                reports.add(new String(message.getPayload()));
            }
        });
        Robolectric.buildActivity(MainActivity.class, gameIntent("hmy")).setup();
        waitFor("4099 report at the broker", new Callable<Boolean>() {
            public Boolean call() {
                return reports.toString().contains("\"type\":4099");
            }
        });
        assertTrue(reports.toString(), reports.toString().contains("\"appId\":42"));
        // The JSON type 4200 is expected back as the broadcast's int type extra.
        broker.publish(MQTTClient.MESSAGE_TOPIC, new MqttMessage("{\"type\":4200,\"text\":\"hello\"}".getBytes()));
        waitFor("broker message at the plugin", new Callable<Boolean>() {
            public Boolean call() {
                return sent(4200);
            }
        });
        broker.disconnect();
        if (started != null) started.destroy();
    }

    /** Debian's mosquitto on 1883, started for the test unless one runs already. */
    static Process startBroker() throws Exception {
        // If the connection succeeds, something already listens on 1883 and it is used as it is; a
        // refused connection throws IOException and leads to starting a broker.
        try (Socket probe = new Socket("127.0.0.1", 1883)) {
            return null;
        } catch (java.io.IOException notRunning) {
            // Prefers the fixed path and otherwise looks mosquitto up on PATH. If neither exists,
            // start throws IOException and the test fails.
            String mosquitto = new java.io.File("/usr/sbin/mosquitto").exists() ? "/usr/sbin/mosquitto" : "mosquitto";
            Process broker = new ProcessBuilder(mosquitto, "-p", "1883")
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start();
            // Gives the new process time to open its port before the client connects.
            Thread.sleep(500);
            return broker;
        }
    }

    @Test
    public void stoppedCloudPlayServerEndsInError4130() throws Exception {
        // Stopped before the activity is built, so every request the app makes to 18080 fails.
        cloudPlay.shutdown();
        Robolectric.buildActivity(MainActivity.class, gameIntent("")).setup();
        waitFor("4130", new Callable<Boolean>() {
            public Boolean call() {
                return sent(4130);
            }
        });
    }

    @Test
    public void hwSessionForwardsInputAndLifecycleToTheCloudPhone() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, gameIntent("hw")).setup();
        MainActivity activity = controller.get();
        // CloudAppManager posts its state codes to the main looper, so idle delivers them before
        // the visibility checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hw_game_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.cloud_loading_view).getVisibility());
        // In the CloudAppManager record this becomes "key 0 96": action ACTION_DOWN (0) and
        // KEYCODE_BUTTON_A (96).
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        controller.pause().resume();
        List<String> record = CloudAppManager.getInstance().getRecord();
        // Only contains checks, so other entries in the record do not matter.
        assertTrue(record.toString(), record.contains("key 0 96") && record.contains("pause") && record.contains("resume"));
        assertFalse(sent(4130));
    }

    @Test
    public void hwSessionWithoutAppSends4130() throws Exception {
        Intent intent = gameIntent("hw");
        // Without appId, CloudAppManager reads 0, reports 4353 instead of 2048, and the test
        // expects type 4130.
        intent.removeExtra("appId");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sent(4130));
        assertEquals(View.GONE, activity.findViewById(R.id.cloud_loading_view).getVisibility());
    }

    @Test
    public void hmSessionWithoutCloudPlayServerSends4130AndDoesNotPlay() throws Exception {
        cloudPlay.shutdown();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, gameIntent("")).setup().get();
        waitFor("the failed init reported to the plugin", new Callable<Boolean>() {
            public Boolean call() {
                return sent(4130);
            }
        });
        assertEquals(View.GONE, activity.findViewById(R.id.cloud_loading_view).getVisibility());
        // The test counts any log line under MainActivity.TAG that begins with 播放失败 as playing
        // after the failed init.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MainActivity.TAG)) {
            assertFalse("played after a failed init: " + item.msg, item.msg.startsWith("播放失败"));
        }
    }
}
