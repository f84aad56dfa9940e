/*
 * Runs MainActivity interactively inside Robolectric. It starts a broker process and three local
 * servers. It registers a receiver that prints each intent sent toward the container, then builds
 * the activity from a game intent chosen by system properties. It then loops: each 20 ms of wall
 * time it advances the main looper by the same span, prints what changed on screen and in the log,
 * and handles at most one typed command. A daemon thread feeds stdin lines into a queue, so the
 * loop never blocks on input. After quit it tears the activity down, idles the looper once more
 * and stops the servers and the broker.
 */
package com.lordalia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lordalia.ysdk.api.YTSSDK;
import com.xy51.yts.stream.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import standin.CloudPlayServer;
import standin.RecordingServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: stands in for the container app and Android's input, and holds no app logic. Starts
 * mosquitto (unless one runs) and the stand-in servers, launches MainActivity with the intent the
 * container gives (-DsdkType= "", "hmy" or "hw"; -DshowSplash=true), keeps the main looper running
 * with the real clock and prints what the screen shows as it changes, each message to the plugin
 * and MainActivity's log.
 * Typed lines: key CODE | touch X Y | pause | resume | msg TEXT | quit
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /**
     * Overlay text views whose contents are printed whenever they change.
     */
    private static final int[] TEXTS = {R.id.tv_bandwidth, R.id.tv_resolution, R.id.tv_fps, R.id.tv_net_delay, R.id.tv_play_time};
    private static final int[] VIEWS = {R.id.cloud_splash_view, R.id.cloud_loading_view, R.id.gameView, R.id.hw_game_view};
    /**
     * The last printed value for each view id, so show prints changes only.
     */
    private final Map<Integer, String> shown = new HashMap<>();
    /**
     * Number of MainActivity log entries printed so far; it indexes the log list, which only
     * grows.
     */
    private int logged;

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Launcher.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // May return null; the shutdown code checks for that before destroying the process.
        Process broker = MainActivityTest.startBroker();
        RecordingServer countly = RecordingServer.countly(18081);
        RecordingServer analysis = RecordingServer.analysis(18082);
        CloudPlayServer cloudPlay = new CloudPlayServer(18080, "http://127.0.0.1:18081");
        final Context app = RuntimeEnvironment.getApplication();
        // Registered before the activity starts, so messages sent during startup are printed too.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("[plugin] " + intent.getExtras());
            }
        }, new IntentFilter(YTSSDK.ACTION_TO_CONTAINER), Context.RECEIVER_EXPORTED);
        // Boolean.getBoolean reads the system property "showSplash" and is false unless it is
        // exactly "true".
        Intent intent = MainActivityTest.gameIntent(System.getProperty("sdkType", ""))
                .putExtra("showSplash", Boolean.getBoolean("showSplash"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        // Hands lines from the reader thread to the main loop; poll below takes one at a time and
        // never waits.
        final BlockingQueue<String> typed = new LinkedBlockingQueue<>();
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                    for (String line; (line = in.readLine()) != null; ) typed.add(line.trim());
                } catch (Exception ignored) {
                }
                // End of input or a read error turns into quit, so closing stdin ends the run
                // cleanly.
                typed.add("quit");
            }
        });
        // A daemon thread, so a reader still blocked on stdin doesn't keep the JVM alive after the
        // test returns.
        reader.setDaemon(true);
        reader.start();
        while (true) {
            // The real sleep and the equal looper advance keep the activity's delayed tasks in
            // step with the wall clock.
            Thread.sleep(20);
            // Runs the main-looper tasks due within the next 20 ms of the paused looper clock,
            // including posted UI updates.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            show(activity);
            String line = typed.poll();
            if (line == null || line.isEmpty()) continue;
            // The limit 2 splits off the command and keeps the rest whole, so msg can carry
            // spaces.
            String[] word = line.split(" ", 2);
            // keys and touches go where Android sends them: the focused stream view, or the activity for the cloud phone
            View game = "hw".equals(intent.getStringExtra("sdkType")) ? activity.getWindow().getDecorView() : activity.findViewById(R.id.gameView);
            if (word[0].equals("quit")) {
                activity.finish();
                controller.pause().stop().destroy();
                break;
            } else if (word[0].equals("key")) {
                int code = Integer.parseInt(word[1]);
                // Each key is a full press, down and then up.
                game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            } else if (word[0].equals("touch")) {
                String[] xy = word[1].split(" ");
                float x = Float.parseFloat(xy[0]), y = Float.parseFloat(xy[1]);
                // The up event has an event time 10 ms after the down, with both at the same
                // point, so the pair reads as a short tap.
                game.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
                game.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
            } else if (word[0].equals("pause")) {
                // Goes through onPause and onStop as a backgrounded app would; resume runs
                // onRestart, onStart and onResume.
                controller.pause().stop();
            } else if (word[0].equals("resume")) {
                controller.restart().resume();
            } else if (word[0].equals("msg")) {
                // A bare msg with no text sends an empty message extra.
                app.sendBroadcast(new Intent(YTSSDK.ACTION_FROM_CONTAINER).putExtra("message", word.length > 1 ? word[1] : ""));
            } else {
                System.out.println("[launcher] key CODE | touch X Y | pause | resume | msg TEXT | quit");
            }
        }
        // Lets tasks posted during the activity's teardown run before the servers they may call
        // are shut down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        cloudPlay.shutdown();
        countly.shutdown();
        analysis.shutdown();
        // The broker is destroyed only when startBroker returned a process.
        if (broker != null) broker.destroy();
    }

    /** Prints MainActivity's new log lines, then each overlay text and view visibility that changed. */
    private void show(MainActivity activity) {
        // Only entries tagged MainActivity.TAG are printed, each once, from the index reached last
        // time.
        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag(MainActivity.TAG);
        for (; logged < log.size(); logged++) System.out.println("[log] " + log.get(logged).msg);
        for (int id : TEXTS) {
            changed(activity, id, ((TextView) activity.findViewById(id)).getText().toString());
        }
        for (int id : VIEWS) {
            int visibility = activity.findViewById(id).getVisibility();
            changed(activity, id, visibility == View.VISIBLE ? "visible" : visibility == View.GONE ? "gone" : "invisible");
        }
    }

    private void changed(MainActivity activity, int id, String now) {
        // put returns the earlier value, which is null the first time, so every view is printed
        // once and then only when it changes.
        if (now.equals(shown.put(id, now))) return;
        System.out.println("[screen] " + activity.getResources().getResourceEntryName(id) + ": " + now);
    }
}
