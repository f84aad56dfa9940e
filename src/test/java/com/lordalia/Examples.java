/*
 * Runs the TCPClient and TimeUtil examples as a single test under Robolectric, and main exits with
 * the result. The client is pointed at a local line server through system properties and then
 * connected. Two lines are sent, and the test waits until both echoes have come back through the
 * receive callback. It then disconnects, closes the server and prints TimeUtil's result for the
 * app.
 */
package com.lordalia;

import android.content.Context;

import com.lordalia.cloud.OnReceiveMsgListener;
import com.lordalia.utils.TCPClient;
import com.lordalia.utils.TimeUtil;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import standin.LineServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's examples for TCPClient and TimeUtil, which other code calls: TCPClient against the
 * local line server (tcpclient.host/tcpclient.port point it there), and TimeUtil for the app,
 * installed when the example starts.
 */
@RunWith(RobolectricTestRunner.class)
public class Examples {
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Examples.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Sets the package's first-install time to now; the last line prints TimeUtil's result
        // labelled as time since first install.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .firstInstallTime = System.currentTimeMillis();
        // The port is read back from the server instead of being fixed, and it goes into the
        // system property below.
        LineServer server = new LineServer(0);
        // Both properties are set before getInstance, so the client is pointed at this server when
        // it is first obtained.
        System.setProperty("tcpclient.host", "127.0.0.1");
        System.setProperty("tcpclient.port", String.valueOf(server.getPort()));
        final TCPClient client = TCPClient.getInstance();
        // StringBuffer is synchronized, so the callback can append while waitFor reads from the
        // test thread.
        final StringBuffer answers = new StringBuffer();
        client.setReceivedCallback(new OnReceiveMsgListener() {
            @Override
            public void onReceiveMsg(String msg) {
                System.out.println("[TCPClient] received: " + msg.trim());
                answers.append(msg);
            }
        });
        System.out.println("[TCPClient] send before connect: connects instead");
        // This first send is made while the client is still unconnected; the wait below needs
        // isConnected to turn true after it.
        client.send("connect\n".getBytes("UTF-8"));
        MainActivityTest.waitFor("connected", new Callable<Boolean>() {
            public Boolean call() {
                return client.isConnected();
            }
        });
        System.out.println("[TCPClient] connected: " + client.isConnected());
        client.send("hello\n".getBytes("UTF-8"));
        client.send("again\n".getBytes("UTF-8"));
        // The echoes may arrive in one callback or several, so the check searches the gathered
        // text rather than single messages.
        MainActivityTest.waitFor("both answers", new Callable<Boolean>() {
            public Boolean call() {
                return answers.indexOf("echo: hello") >= 0 && answers.indexOf("echo: again") >= 0;
            }
        });
        // The client is disconnected before the server is closed.
        client.disconnect();
        server.close();
        System.out.println("[TimeUtil] ms since first install: " + TimeUtil.getDifferenceTime(app));
    }
}
