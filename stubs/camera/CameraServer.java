// Stands in for the Wi-Fi camera the app drives: a small HTTP server on 127.0.0.1 that speaks the
// camera's /cgi-bin/Config.cgi protocol (get, set, setcamid, dir, reardir, del, GetSta, lock) over a
// settings map it keeps and a folder that plays its memory card ("/SD/<path>" is <folder>/<path>),
// serves the card's files (with HTTP Range) and JPEG thumbnails under /thumb<path>, and sends the
// camera's UDP text notifications (e.g. "Recording=YES") to the app's port when its state changes.
// It reports no RTSP channel, so its live view is MJPEG: /cgi-bin/liveMJPEG streams JPEG frames.
// A photo is announced as "shortFn=SD:\DCIM\<name>".
// It has one lens (reardir lists nothing) and no video encoder: recording changes its state only,
// while a photo is a JPEG written to <folder>/DCIM. Given an RTMP address (rtmp_stream_id, or _facebook) and a Wi-Fi
// station to reach it by (wifi_station "ssid|password"), rtmp_enable "on" pushes its stream there: a connection to the
// address that names its path first, as the RTMP ingest stand-in (stubs/rtmp) takes it, held until "off"; rtmp_status
// tells "<on|off>|<connect|disconnect>". Run: java camera.CameraServer <folder> [port].
package camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class CameraServer {
    /** The UDP port the app listens on for notifications (AitControl binds it). */
    public static final int NOTIFY_PORT = 49142;

    /** The camera's settings, by their Config.cgi names. */
    public final LinkedHashMap<String, String> settings = new LinkedHashMap<>();
    /** Bytes the card holds; photos and recordings are refused (719) once the files fill it. */
    public volatile long capacity = Long.MAX_VALUE;
    /** One line per request: "METHOD path?query [Range]". */
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    /** When set, the link drops after this many bytes of a file body: see dropLink(). */
    public volatile long dropAfter = -1;

    private final File card;
    private final HttpServer server;
    private final HashMap<String, Integer> nextFrom = new HashMap<>();
    private final HashSet<File> locked = new HashSet<>();
    private long recordStart;
    private long clockOffset;
    private boolean dropped;
    private volatile boolean stopped;
    private String rtmpAddress = "";
    private Socket push;

    public CameraServer(File card, int port) throws IOException {
        this.card = card;
        reset();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        stopped = true;
        server.stop(0);
        push(null);
    }

    /** Ends file transfers held at dropAfter bytes by closing their connections. */
    public synchronized void dropLink() {
        dropped = true;
        notifyAll();
    }

    private synchronized void reset() {
        settings.clear();
        String[] defaults = {"Vendor.DeviceInfo.model=FN Cam", "Vendor.DeviceInfo.brand=FN",
            "Camera.Preview.MJPEG.status.record=Standby", "Camera.Preview.MJPEG.status.mute=OFF",
            "Camera.Preview.MJPEG.status.recordtime=0", "Camera.Menu.FWversion=FN_V1.0.0", "Camera.Menu.AWB=Auto",
            "Camera.Menu.List.AWB=Auto,Daylight,Cloudy,Fluorescent1,Incandescent", "Camera.Menu.EV=EV0",
            "Camera.Menu.Flicker=50Hz", "Camera.Menu.VideoRes=1080P30", "Camera.Menu.ImageRes=12M",
            "Camera.Menu.VideoClipTime=3MIN", "Camera.Menu.UIMode=VIDEO", "Camera.Menu.List.UIMode=VIDEO,CAMERA",
            "Net.WIFI_AP.SSID=FNCAM", "Net.WIFI_AP.CryptoKey=12345678", "Net.Dev.1.Type=AP", "TimeSettings=", "FactoryReset=",
            "rtmp_stream_id=", "rtmp_stream_id_facebook=", "wifi_station=", "rtmp_enable=off", "rtmp_status=off|disconnect"};
        for (String s : defaults) {
            settings.put(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
        }
        clockOffset = 0;
        push(null);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String range = ex.getRequestHeaders().getFirst("Range");
        log.add(ex.getRequestMethod() + " " + ex.getRequestURI() + (range != null ? " " + range : ""));
        try {
            if (path.equals("/cgi-bin/Config.cgi")) {
                byte[] body = config(ex.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
                send(ex, 200, body.length > 0 && body[0] == '<' ? "text/xml" : "text/plain", body);
            } else if (path.equals("/cgi-bin/liveMJPEG")) {
                sendLiveView(ex);
            } else if (path.startsWith("/thumb/")) {
                byte[] thumb = thumbnail(new File(card, path.substring(7)));
                send(ex, thumb != null ? 200 : 404, "image/jpeg", thumb != null ? thumb : new byte[0]);
            } else if (path.startsWith("/SD/") && new File(card, path.substring(4)).isFile()) {
                sendFile(ex, new File(card, path.substring(4)), range);
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    private void sendFile(HttpExchange ex, File file, String range) throws IOException {
        long size = file.length(), start = 0, end = size - 1;
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split("-", -1);
            start = Long.parseLong(r[0]);
            end = r[1].isEmpty() ? end : Math.min(end, Long.parseLong(r[1]));
            if (start > end) {
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
        }
        ex.getResponseHeaders().set("Content-Type", file.getName().toUpperCase().endsWith(".JPG") ? "image/jpeg" : "application/octet-stream");
        ex.sendResponseHeaders(range != null ? 206 : 200, end - start + 1);
        OutputStream out = ex.getResponseBody();
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(start);
            byte[] buf = new byte[8192];
            for (long pos = start, sent = 0; pos <= end; ) {
                long limit = dropAfter >= 0 ? Math.min(end + 1, pos + dropAfter - sent) : end + 1;
                if (limit <= pos) {
                    // The link is held here until dropLink(); the unfinished body then closes the
                    // connection.
                    out.flush();
                    synchronized (this) {
                        while (!dropped) {
                            try {
                                wait();
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                        dropped = false;
                    }
                    throw new IOException("link dropped");
                }
                int n = in.read(buf, 0, (int) Math.min(buf.length, limit - pos));
                out.write(buf, 0, n);
                pos += n;
                sent += n;
            }
        }
    }

    /**
     * The live view: multipart/x-mixed-replace JPEG frames, ten a second, each a plain picture whose colour
     * shifts from frame to frame, until the viewer closes the link or the camera stops.
     */
    private void sendLiveView(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        for (int n = 0; !stopped; n++) {
            BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.getHSBColor(n * 0.02f, 0.5f, 0.8f));
            g.fillRect(0, 0, 320, 180);
            g.dispose();
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", jpeg);
            out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.size() + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            jpeg.writeTo(out);
            out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static byte[] thumbnail(File file) throws IOException {
        BufferedImage image = file.isFile() ? ImageIO.read(file) : null;
        if (image == null) {
            return null;
        }
        int w = 160, h = Math.max(1, image.getHeight() * w / image.getWidth());
        BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = thumb.createGraphics();
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(thumb, "jpg", out);
        return out.toByteArray();
    }

    /** Answers one Config.cgi query: an error code line, "OK" and Name=Value lines, or an XML list. */
    private synchronized String config(String query) throws IOException {
        ArrayList<String[]> args = new ArrayList<>();
        for (String pair : (query == null ? "" : query).split("&")) {
            String[] kv = pair.split("=", 2);
            args.add(new String[]{kv[0], kv.length > 1 ? URLDecoder.decode(kv[1].replace("+", "%2B"), "UTF-8") : ""});
        }
        String action = value(args, "action", 0);
        String property = value(args, "property", 0);
        if (action == null || property == null) {
            return "703\nInvalid\n";
        }
        File file = new File(card, property.replace('$', '/').replaceFirst("^/?(SD)?/", ""));
        switch (action) {
            case "get":
                return get(property);
            case "set":
            case "setcamid":
                for (int i = 0; value(args, "property", i) != null; i++) {
                    int code = set(value(args, "property", i), value(args, "value", i));
                    if (code != 0) {
                        return code + "\nFail\n";
                    }
                }
                return "0\nOK\n";
            case "dir":
            case "reardir":
                return list(action, property, Integer.parseInt(value(args, "count", 0)), Integer.parseInt(value(args, "from", 0)));
            case "del":
                return (!file.isFile() ? 703 : locked.contains(file) ? 723 : file.delete() ? 0 : 701) + "\n\n";
            case "GetSta":
                return (used() >= capacity ? 719 : 0) + "\n\n";
            case "lock":
                // a bare file name (as the preview's lock sends it) names that file in whichever folder holds it
                File[] dirs = card.listFiles(File::isDirectory);
                for (int i = 0; !file.isFile() && dirs != null && i < dirs.length; i++) {
                    file = new File(dirs[i], property);
                }
                // "now" locks the clip being recorded (kept as a state only, like recording)
                if (!property.equals("now") && file.isFile()) {
                    locked.add(file);
                }
                return ((property.equals("now") ? recordStart != 0 : file.isFile()) ? 0 : 703) + "\n\n";
            default:
                return "703\nInvalid\n";
        }
    }

    /** The value of the n-th occurrence of a query name. */
    private static String value(List<String[]> args, String name, int n) {
        for (String[] kv : args) {
            if (kv[0].equals(name) && n-- == 0) {
                return kv[1];
            }
        }
        return null;
    }

    private String get(String property) {
        settings.put("Camera.Preview.MJPEG.status.recordtime", String.valueOf(recordStart == 0 ? 0 : System.currentTimeMillis() - recordStart));
        settings.put("TimeSettings", new SimpleDateFormat("yyyy$MM$dd$HH$mm$ss").format(new Date(System.currentTimeMillis() + clockOffset)));
        StringBuilder reply = new StringBuilder();
        for (Map.Entry<String, String> e : settings.entrySet()) {
            if (property.endsWith("*") ? e.getKey().startsWith(property.substring(0, property.length() - 1)) : e.getKey().equals(property)) {
                reply.append(e.getKey()).append('=').append(e.getValue()).append('\n');
            }
        }
        return reply.length() == 0 ? "703\nInvalid\n" : "0\nOK\n" + reply;
    }

    private int set(String property, String value) throws IOException {
        boolean recording = recordStart != 0;
        switch (property) {
            case "Video":
                if (value.equals("record")) {
                    if (!recording && used() >= capacity) {
                        return 719;
                    }
                    recordStart = recording ? 0 : System.currentTimeMillis();
                    settings.put("Camera.Preview.MJPEG.status.record", recording ? "Standby" : "Recording");
                    notifyApp("Recording=" + (recording ? "NO" : "YES"));
                } else if (value.equals("capture")) {
                    return used() >= capacity ? 719 : capture();
                } else if (value.equals("mute")) {
                    boolean muted = settings.get("Camera.Preview.MJPEG.status.mute").equals("ON");
                    settings.put("Camera.Preview.MJPEG.status.mute", muted ? "OFF" : "ON");
                    notifyApp("Mute=" + (muted ? "NO" : "YES"));
                } else {
                    return 703;
                }
                return 0;
            case "Playback":
            case "UIMode":
                String mode = value.equals("enter") ? "PLAYBACK" : value.equals("exit") ? "VIDEO" : value;
                if (!Arrays.asList("PLAYBACK", "VIDEO", "CAMERA", "heartbeat").contains(mode)) {
                    return 703;
                } else if (recording && !mode.equals("heartbeat")) {
                    return 709;
                } else if (!mode.equals("heartbeat") && !mode.equals(settings.put("Camera.Menu.UIMode", mode))) {
                    notifyApp("UIMode=" + mode);
                }
                return 0;
            case "SD0":
            case "SD1":
                deleteAll(card);
                return 0;
            case "FactoryReset":
                reset();
                return 0;
            case "Net":
                return 0;
            case "rtmp_stream_id":
            case "rtmp_stream_id_facebook":
            case "wifi_station":
                settings.put(property, value);
                rtmpAddress = property.equals("wifi_station") ? rtmpAddress : value;
                return 0;
            case "rtmp_enable":
                if (!value.equals("on") && !value.equals("off")) {
                    return 703;
                }
                settings.put(property, value);
                push(value.equals("on") ? rtmpAddress : null);
                return 0;
            case "TimeSettings":
                try {
                    clockOffset = new SimpleDateFormat("yyyy$MM$dd$HH$mm$ss").parse(value).getTime() - System.currentTimeMillis();
                    return 0;
                } catch (ParseException e) {
                    return 703;
                }
            default:
                String key = settings.containsKey(property) ? property : "Camera.Menu." + property;
                String options = settings.get(key.substring(0, key.lastIndexOf('.') + 1) + "List" + key.substring(key.lastIndexOf('.')));
                if (!settings.containsKey(key) || value == null || (options != null && !Arrays.asList(options.split(",")).contains(value))) {
                    return 703;
                }
                settings.put(key, value);
                return 0;
        }
    }

    /** Pushes the stream to an RTMP address (null: stops), over the Wi-Fi station it was given. */
    private synchronized void push(String address) {
        try {
            if (push != null) {
                push.close();
            }
            push = null;
            if (address != null && !address.isEmpty() && !settings.get("wifi_station").isEmpty()) {
                URI uri = URI.create(address);
                push = new Socket(uri.getHost(), uri.getPort() != -1 ? uri.getPort() : 1935);
                push.getOutputStream().write((uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "") + "\n").getBytes(StandardCharsets.UTF_8));
                push.getOutputStream().flush();
            }
        } catch (IOException | IllegalArgumentException e) {
            push = null;
        }
        settings.put("rtmp_status", (address != null ? "on" : "off") + "|" + (push != null ? "connect" : "disconnect"));
    }

    /** Takes a photo: a JPEG of a plain picture, written to DCIM and announced to the app by its short name. */
    private int capture() throws IOException {
        File dir = new File(card, "DCIM");
        dir.mkdirs();
        int n = 1;
        while (new File(dir, String.format("IMG%04d.JPG", n)).exists()) {
            n++;
        }
        BufferedImage image = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor(n * 0.1f, 0.6f, 0.8f));
        g.fillRect(0, 0, 640, 360);
        g.dispose();
        File photo = new File(dir, String.format("IMG%04d.JPG", n));
        if (!ImageIO.write(image, "jpg", photo)) {
            return 701;
        }
        notifyApp("shortFn=SD:\\DCIM\\" + photo.getName());
        return 0;
    }

    /** A page of a folder's files as XML; from -1 goes on where the last page of that folder ended. */
    private String list(String action, String folder, int count, int from) {
        File[] files = action.equals("dir") ? new File(card, folder).listFiles(File::isFile) : null;
        if (files == null) {
            files = new File[0];
        }
        Arrays.sort(files);
        int start = from >= 0 ? from : nextFrom.getOrDefault(action + folder, 0);
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DCIM>\n");
        int i = start;
        for (; i < files.length && i < start + count; i++) {
            String name = files[i].getName();
            xml.append("<file>\n<name>").append(escape("/SD/" + folder + "/" + name)).append("</name>\n<format>")
                .append(escape(name.substring(name.lastIndexOf('.') + 1).toLowerCase())).append("</format>\n<size>")
                .append(files[i].length()).append("</size>\n<attr>").append(locked.contains(files[i]) ? "R" : "RW")
                .append("</attr>\n<time>").append(fmt.format(new Date(files[i].lastModified()))).append("</time>\n</file>\n");
        }
        nextFrom.put(action + folder, i);
        return xml.append("<amount>").append(i - start).append("</amount>\n</DCIM>\n").toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private long used() {
        return size(card);
    }

    private static long size(File f) {
        long total = f.isFile() ? f.length() : 0;
        File[] children = f.listFiles();
        for (File c : children != null ? children : new File[0]) {
            total += size(c);
        }
        return total;
    }

    private static void deleteAll(File dir) {
        File[] children = dir.listFiles();
        for (File c : children != null ? children : new File[0]) {
            deleteAll(c);
            c.delete();
        }
    }

    private static void notifyApp(String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), NOTIFY_PORT));
        }
    }

    public static void main(String[] args) throws IOException {
        CameraServer camera = new CameraServer(new File(args.length > 0 ? args[0] : "."), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("camera at 127.0.0.1:" + camera.getPort());
    }
}
