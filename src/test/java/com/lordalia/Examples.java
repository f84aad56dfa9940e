package com.lordalia;

import android.content.Context;
import android.os.Looper;

import com.lordalia.cloud.OnReceiveMsgListener;
import com.lordalia.utils.TCPClient;
import com.lordalia.utils.TimeUtil;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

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
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .firstInstallTime = System.currentTimeMillis();
        LineServer server = new LineServer(0);
        System.setProperty("tcpclient.host", "127.0.0.1");
        System.setProperty("tcpclient.port", String.valueOf(server.getPort()));
        TCPClient client = TCPClient.getInstance();
        client.setReceivedCallback(new OnReceiveMsgListener() {
            @Override
            public void onReceiveMsg(String msg) {
                System.out.println("[TCPClient] received: " + msg.trim());
            }
        });
        System.out.println("[TCPClient] send before connect: connects instead");
        client.send("connect\n".getBytes("UTF-8"));
        for (int i = 0; i < 100 && !client.isConnected(); i++) {
            Thread.sleep(20);
        }
        System.out.println("[TCPClient] connected: " + client.isConnected());
        client.send("hello\n".getBytes("UTF-8"));
        client.send("again\n".getBytes("UTF-8"));
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        client.disconnect();
        server.close();
        System.out.println("[TimeUtil] ms since first install: " + TimeUtil.getDifferenceTime(app));
    }
}
