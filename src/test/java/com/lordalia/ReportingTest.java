/*
 * Robolectric tests of the app's reporting paths. They cover analysis log upload, crash reports
 * written offline and sent on the next start, countly events resent after a refusal, and TCPClient
 * connection handling. Each test clears the singletons with MainActivityTest.newProcess, starts
 * its own local server and shuts it down in finally. Waits go through MainActivityTest.waitFor, so
 * work posted to the main thread runs while the test polls.
 */
package com.lordalia;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.lordalia.analysis.handle.AnalysisHandler;
import com.lordalia.analysis.handle.UncaughtExceptionHandler;
import com.lordalia.analysis.model.AnalysisModel;
import com.lordalia.analysis.model.ExceptionFileModel;
import com.lordalia.cloud.OnReceiveMsgListener;
import com.lordalia.utils.TCPClient;
import com.lordalia.ysdk.business.UMEvent;
import com.privilin.hmcp.utils.CountlyResendFailEventsManager;
import com.privilin.hmcp.utils.CountlyUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.LineServer;
import standin.RecordingServer;

import static com.lordalia.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReportingTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        MainActivityTest.newProcess();
    }

    /**
     * A substring match over every text; an empty list gives false.
     */
    private static boolean anyContains(List<String> texts, String part) {
        for (String text : texts) {
            if (text.contains(part)) return true;
        }
        return false;
    }

    @Test
    public void pastAnalysisLogIsUploadedAndDeletedOnlyWhenTheServerTakesIt() throws Exception {
        RecordingServer analysis = RecordingServer.analysis(18082);
        try {
            // The assertion message below calls this the server refusing; the event is then
            // written while refusal is on.
            analysis.setFailing(true);
            UMEvent.onEvent(app, "play_stream_error", "4130");
            File today = new File(AnalysisModel.getAnalysisLogDir(app), AnalysisModel.getAnalysisLogName());
            final File past = new File(today.getParentFile(), "analysis_20261201.log");
            // Today's log must exist by now, or Files.copy throws NoSuchFileException. The copy
            // gives the upload an older log with the same content.
            Files.copy(today.toPath(), past.toPath());

            AnalysisHandler.getInstance(app).init();
            // A fixed wait: the expected outcome is that nothing changes, so there is no condition
            // to poll.
            Thread.sleep(1000);
            assertTrue("kept while the server refuses", past.exists());

            analysis.setFailing(false);
            // The second init runs with the server answering, so the older log must go, while
            // today's log must stay and not be sent.
            AnalysisHandler.getInstance(app).init();
            waitFor("upload deleted", new Callable<Boolean>() {
                public Boolean call() {
                    return !past.exists();
                }
            });
            assertTrue(analysis.getReceived().toString(), anyContains(analysis.getReceived(), "play_stream_error"));
            assertTrue("the current log is not sent", today.exists());
        } finally {
            analysis.shutdown();
        }
    }

    /** Takes the place of the process's end, which System.exit would otherwise bring on the tests. */
    private static class ExitTrap extends SecurityManager {
        /**
         * Copy-on-write because checkExit runs on the crashing thread while the test reads the
         * list.
         */
        final List<Integer> exits = new CopyOnWriteArrayList<>();

        /**
         * Empty, so every check other than exit passes and the handler can work as usual.
         */
        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkExit(int status) {
            exits.add(status);
            // Throwing makes System.exit return by exception instead of ending the JVM; the
            // exception goes up the calling thread.
            throw new SecurityException("exit " + status);
        }
    }

    @Test
    public void crashWrittenOfflineIsUploadedOnTheNextStart() throws Exception {
        RecordingServer analysis = RecordingServer.analysis(18082);
        ExitTrap exitTrap = new ExitTrap();
        // On Java 18 and later this throws UnsupportedOperationException unless the JVM runs with
        // java.security.manager=allow.
        System.setSecurityManager(exitTrap);
        try {
            ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo online = connectivity.getActiveNetworkInfo();
            // No active network, so the crash can only be written to files.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            UncaughtExceptionHandler.getInstance(app).init();
            Thread crashing = new Thread(new Runnable() {
                public void run() {
                    throw new IllegalStateException("decoder gone");
                }
            });
            crashing.start();
            // join returns after the handler has run on the crashing thread, including the exit
            // trapped by ExitTrap.
            crashing.join();
            final File dir = new File(ExceptionFileModel.getExecptionLogDir(app));
            // listFiles gives null when the directory does not exist, so that case fails with
            // NullPointerException rather than this assertion.
            assertEquals("crash report and time file", 2, dir.listFiles().length);
            // List.equals compares elements, so this holds only if exit was called once, with
            // status 0.
            assertEquals("the crashed process is ended", Arrays.asList(0), exitTrap.exits);

            shadowOf(connectivity).setActiveNetworkInfo(online);
            // Back online, init uploads the stored report; the one file left is the time file.
            UncaughtExceptionHandler.getInstance(app).init();
            waitFor("report deleted", new Callable<Boolean>() {
                public Boolean call() {
                    return dir.listFiles().length == 1;
                }
            });
            assertTrue(anyContains(analysis.getReceived(), "decoder gone"));

            // a reported, handled error is uploaded and the app goes on
            UncaughtExceptionHandler.getInstance(app).onException(new IllegalStateException("frame dropped"));
            waitFor("reported error deleted", new Callable<Boolean>() {
                public Boolean call() {
                    return dir.listFiles().length == 1;
                }
            });
            assertTrue(anyContains(analysis.getReceived(), "frame dropped"));
            // The exit count is checked after this pause, so an exit from the handled error's
            // upload callback would be seen too.
            Thread.sleep(300); // the upload callback goes on after the delete
            assertEquals(1, exitTrap.exits.size());
        } finally {
            // In finally, so later tests do not keep the trap even when an assertion fails.
            System.setSecurityManager(null);
            analysis.shutdown();
        }
    }

    @Test
    public void countlyEventRefusedByTheServerIsSentAgainOnceItAnswers() throws Exception {
        final RecordingServer countly = RecordingServer.countly(18081);
        try {
            countly.setFailing(true);
            // Cleared so that init runs again in this test.
            CountlyUtil.mStart = false;
            CountlyUtil.init(app, "http://127.0.0.1:18081", "key-1");
            CountlyUtil.recordEvent("12200", "streamlost");
            // The condition only checks the clock, so this waitFor simply keeps the main looper
            // running for about 500 ms.
            final long refused = System.currentTimeMillis() + 500;
            waitFor("refusal handled", new Callable<Boolean>() {
                public Boolean call() {
                    return System.currentTimeMillis() > refused;
                }
            });
            assertTrue(countly.getReceived().isEmpty());
            // init after unInit starts the resend timer a second time; its round, a second
            // after it, sends the refused event again
            CountlyUtil.unInit();
            CountlyUtil.init(app, "http://127.0.0.1:18081", "key-1");
            // Switched on after init; the resend round a second later finds the server answering.
            countly.setFailing(false);
            waitFor("post sent again", new Callable<Boolean>() {
                public Boolean call() {
                    return anyContains(countly.getReceived(), "streamlost");
                }
            });
        } finally {
            // Runs even when the test fails, before the server shuts down.
            CountlyResendFailEventsManager.getInstance().stopResend();
            countly.shutdown();
        }
    }

    /** TCPClient logs 连接成功 once a connection's read loop has returned. */
    private static Callable<Boolean> readLoopsEnded(final int count) {
        // ShadowLog keeps every log of the test, so the count only grows; a count above the one
        // asked for never matches and the wait times out.
        return new Callable<Boolean>() {
            public Boolean call() {
                int ended = 0;
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TCPClient")) {
                    if ("连接成功".equals(item.msg)) ended++;
                }
                return ended == count;
            }
        };
    }

    @Test
    public void tcpClientConnectsOnSendAndHandsAnswersToTheMainThread() throws Exception {
        // Port 0 lets the system choose a free port, read back with getPort.
        LineServer server = new LineServer(0);
        System.setProperty("tcpclient.host", "127.0.0.1");
        // Set before TCPClient.getInstance below.
        System.setProperty("tcpclient.port", String.valueOf(server.getPort()));
        try {
            final List<String> answers = new CopyOnWriteArrayList<>();
            TCPClient client = TCPClient.getInstance();
            client.setReceivedCallback(new OnReceiveMsgListener() {
                public void onReceiveMsg(String msg) {
                    answers.add(msg);
                }
            });
            // Sent while not connected; the wait below expects this send to make the connection.
            client.send("hello\n".getBytes("UTF-8"));
            waitFor("connected by send", new Callable<Boolean>() {
                public Boolean call() {
                    return TCPClient.getInstance().isConnected();
                }
            });
            client.send("again\n".getBytes("UTF-8"));
            waitFor("answers", new Callable<Boolean>() {
                public Boolean call() {
                    return anyContains(answers, "echo: again");
                }
            });
            // connecting again closes the first connection, whose read loop ends
            client.connect();
            waitFor("first read loop ended", readLoopsEnded(1));

            // an answer that arrives just before disconnect is not handed to the cleared listener
            waitFor("connected again", new Callable<Boolean>() {
                // A false return lets waitFor idle the looper, which hands any pending answer to
                // the listener. The loop ends only after a send whose answer is still queued on
                // the main looper, because a true return skips the idling.
                public Boolean call() throws Exception {
                    client.send("bye\n".getBytes("UTF-8"));
                    Thread.sleep(200);
                    return !shadowOf(Looper.getMainLooper()).isIdle();
                }
            });
            answers.clear();
            client.disconnect();
            // Runs the queued answer, which must not reach answers now that disconnect has cleared
            // the listener.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(anyContains(answers, "echo: bye"));
            // Two returned read loops: one from the connect above, one from this disconnect.
            waitFor("read loop ended by disconnect", readLoopsEnded(2));
        } finally {
            server.close();
        }
    }
}
