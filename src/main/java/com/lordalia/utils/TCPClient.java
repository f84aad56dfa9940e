/*
 * Keeps one TCP connection to a fixed host and port and passes received text to a listener on the
 * main thread. connect runs TCPClientThread on the ThreadUtils pool; that thread opens the socket,
 * stores its streams in the shared fields and stays inside receive until the server closes the
 * stream or the socket is closed or reset. send writes from a new thread using the stored output
 * stream. If no socket exists yet, send calls connect instead, and the data from that call is not
 * written. disconnect closes the output stream and socket and drops the listener.
 */
package com.lordalia.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lordalia.cloud.OnReceiveMsgListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;

/**
 * TCP客户端
 */
public class TCPClient {

    private static final String TAG = "TCPClient";
    /**
     * Created lazily with double-checked locking in getInstance.
     */
    private static volatile TCPClient instance;//TCP客户端实例

    // The given address is the default; the system properties tcpclient.host and tcpclient.port override it.
    private String ipAddress = System.getProperty("tcpclient.host", "10.10.1.113");
    private int port = Integer.getInteger("tcpclient.port", 8080);
    private Handler handler;
    private InputStream inputStream;
    private OutputStream outputStream;
    private Socket socket;

    private final TCPClientThread tcpClientThread;
    private OnReceiveMsgListener receivedCallback;

    // region 系统生命周期方法
    //************************************************系统生命周期方法**************************************************//

    private TCPClient() {
        // Handler on the main looper, so listener callbacks from the reading thread run on the UI
        // thread.
        handler = new Handler(Looper.getMainLooper());
        tcpClientThread = new TCPClientThread();
    }

    public static TCPClient getInstance() {
        if (instance == null) {
            synchronized (TCPClient.class) {
                if (instance == null) {
                    instance = new TCPClient();
                }

            }
        }
        return instance;
    }

    //endregion
    // region 对外提供的公有方法
    //************************************************* 对外提供的公有方法**************************************************//

    /**
     * TCP是否处于连接状态
     */
    public boolean isConnected() {
        // False until a connect attempt has created a socket.
        if (socket == null) return false;
        return socket.isConnected();
    }

    /**
     * 建立TCP连接
     */
    public void connect() {
        // Returns at once; the connection and the read loop run on a pool thread, which stays busy
        // for as long as the connection lasts.
        ThreadUtils.getInstance().execute(tcpClientThread);
    }

    /**
     * 断开TCP连接
     */
    public void disconnect() {
        if (isConnected()) {
            try {
                if (null != outputStream) {
                    outputStream.close();
                }
                socket.close();
                // Clearing the listener stops any later reads from being delivered.
                receivedCallback = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 接收服务器的返回数据
     */
    private void receive() {
        while(isConnected()) {
            try {
                // Each read takes at most 1024 bytes, so a longer message may arrive split over
                // several callbacks.
                byte[] buffer = new byte[1024];
                int hasRead = inputStream.read(buffer);
                // 服务端已关闭连接
                if (hasRead < 0) {
                    break;
                }
                // Only the bytes actually read are copied; 5 bytes read gives a 5-byte array, so
                // the unused tail of the buffer is never decoded.
                byte[] realBuffer = new byte[hasRead] ;
                System.arraycopy(buffer, 0, realBuffer, 0, hasRead);
                final String receiveString = new String(realBuffer, Charset.forName("UTF-8"));
                if (receivedCallback != null) {
                    // receiveString is final so that the posted Runnable can capture it; the
                    // listener is read again when the task runs, as disconnect may have cleared it.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            OnReceiveMsgListener callback = receivedCallback;
                            if (callback != null) callback.onReceiveMsg(receiveString);
                        }
                    });
                }
                Log.i(TAG, "接收成功");
            } catch (IOException e) {
                Log.i(TAG, "接收失败");
                // Only a read timeout keeps the loop going; a closed or reset socket ends it.
                if (!(e instanceof SocketTimeoutException)) break;
            }
        }
    }

    /**
     * 向服务端发送数据
     * @param data 要发送的字节数据
     */
    public void send(final byte[] data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (outputStream != null) {
                    try {
                        outputStream.write(data);
                        // The PrintWriter only flushes the stream; the bytes were already written
                        // straight to outputStream above.
                        PrintWriter writer = new PrintWriter(outputStream, true);
                        writer.flush();
                        Log.i(TAG, "发送成功");
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.i(TAG, "发送失败");
                    }
                } else if (socket == null) {
                    // With no socket the data is not queued; this call only starts a connection.
                    connect();
                }
            }
        }).start();
    }

    public void setReceivedCallback(OnReceiveMsgListener receivedCallback) {
        this.receivedCallback = receivedCallback;
    }

    //endregion
    // region 对内可用的私有方法

    /**
     * 创建新的Socket连接，SO_TIMEOUT假定10秒
     */
    private class TCPClientThread implements Runnable  {

        @Override
        public void run() {
            try {
                // The Socket constructor connects synchronously and throws IOException when the
                // host cannot be reached, which is logged below.
                Socket connected = new Socket(ipAddress, port);
                // A connection made before this one is closed, which ends its read loop.
                synchronized (TCPClient.this) {
                    if (socket != null) socket.close();
                    socket = connected;
                }
                socket.setSoTimeout(10000);
                if (isConnected()) {
                    getInstance().ipAddress = ipAddress;
                    getInstance().port = port;
                    outputStream = socket.getOutputStream();
                    inputStream = socket.getInputStream();
                    // receive blocks here until its loop ends, so the success log runs only after
                    // the connection is over.
                    receive();
                    Log.i(TAG, "连接成功");
                } else {
                    Log.e(TAG, "连接失败");
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "连接异常");
            }
        }

    }

    //endregion
}
