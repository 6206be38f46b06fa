// Stands in for a live platform's RTMP ingestion server (YouTube's, Facebook's; they can't be had here): a TCP
// listener on 127.0.0.1 that counts a stream as coming in while its pusher stays connected. It decodes no RTMP and
// keeps no media: a pusher (the camera stand-in) first sends the path it publishes to ("/<app>/<stream key>", the
// address's path and query) as one line, then holds the connection; whatever it sends after that is read and dropped.
package rtmp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RtmpIngest {
    private final ServerSocket socket;
    private final Map<String, Long> receiving = new ConcurrentHashMap<>();

    public RtmpIngest() throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread listener = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket pusher = socket.accept();
                    new Thread(() -> take(pusher), "rtmp-push").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "rtmp-ingest");
        listener.setDaemon(true);
        listener.start();
    }

    /** The ingestion address of an application: "rtmp://127.0.0.1:<port>/<app>". */
    public String address(String app) {
        return "rtmp://127.0.0.1:" + socket.getLocalPort() + "/" + app;
    }

    /** When the push to this path began (ms), or 0 while nothing comes in on it. */
    public long since(String path) {
        return receiving.getOrDefault(path, 0L);
    }

    public void stop() throws IOException {
        socket.close();
    }

    private void take(Socket pusher) {
        String path = null;
        try (Socket s = pusher; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            path = in.readLine();
            if (path != null) {
                receiving.put(path, System.currentTimeMillis());
                while (in.read() != -1) {
                }
            }
        } catch (IOException e) {
            // the pusher went away
        } finally {
            if (path != null) {
                receiving.remove(path);
            }
        }
    }
}
