/*
 * Stand-in for the TCP server TCPClient talks to (it can't be had here): a local line server
 * that answers each line it receives with "echo: " and the line.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class LineServer {
    private final ServerSocket serverSocket;

    public LineServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        serve(serverSocket.accept());
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "LineServer");
        accept.setDaemon(true);
        accept.start();
    }

    private void serve(final Socket socket) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try (Socket s = socket;
                     BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                     PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        System.out.println("[tcp] " + line);
                        out.println("echo: " + line);
                    }
                } catch (IOException e) {
                    System.out.println("[tcp] closed: " + e);
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void close() throws IOException {
        serverSocket.close();
    }
}
