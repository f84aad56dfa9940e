/*
 * Stand-in for the Countly server and for the analysis server (servers that can't be had here):
 * a local HTTP server (OkHttp's MockWebServer) that keeps and prints the body of every POST
 * (gzip bodies unpacked) and answers with the given JSON; told to fail, it answers 503.
 */
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.Okio;

public class RecordingServer {
    private final String name;
    private final String answer;
    private final MockWebServer server = new MockWebServer();
    private final List<String> received = new CopyOnWriteArrayList<>();
    private volatile boolean failing;

    /** Countly answers {"result":"success"}, the analysis server {"return":"success"}. */
    public static RecordingServer countly(int port) throws IOException {
        return new RecordingServer("countly", "{\"result\":\"success\"}", port);
    }

    public static RecordingServer analysis(int port) throws IOException {
        return new RecordingServer("analysis", "{\"return\":\"success\"}", port);
    }

    public RecordingServer(String name, String answer, int port) throws IOException {
        this.name = name;
        this.answer = answer;
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (failing) return new MockResponse().setResponseCode(503);
                String body = text(request);
                received.add(request.getPath() + " " + body);
                System.out.println("[" + RecordingServer.this.name + "] " + request.getPath() + " " + body);
                return new MockResponse().setBody(RecordingServer.this.answer);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    private static String text(RecordedRequest request) {
        Buffer body = request.getBody();
        try {
            if ("application/gzip".equals(request.getHeader("Content-Type"))) {
                return Okio.buffer(Okio.source(new GZIPInputStream(body.inputStream()))).readUtf8();
            }
            return body.readUtf8();
        } catch (IOException e) {
            return "unreadable: " + e;
        }
    }

    /** Path and body of each request kept, oldest first. */
    public List<String> getReceived() {
        return received;
    }

    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }
}
