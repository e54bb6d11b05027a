// Stand-in for the outside stream, podcast-feed and download servers that can't be reached here:
// a tiny local HTTP server that serves real files from a folder, an RSS feed computed from them,
// a looping "live" stream of the first audio file and a SHOUTcast-v1-style /7.html status line.
// Run: java stubs/mediaserver/MediaServer.java <folder> [port]   (or new MediaServer(folder, 0).start() in tests)

package mediaserver;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaServer {
    private static final int MAX_LISTENERS = 32;
    private static final int BITRATE = 128;
    private static final int CHUNK = 16 * 1024;
    private static final long CHUNK_PAUSE_MS = 100;
    private static final List<String> AUDIO = Arrays.asList("mp3", "ogg", "wav", "m4a");

    private final File folder;
    private final int requestedPort;
    private final AtomicInteger liveNow = new AtomicInteger();
    private final AtomicInteger livePeak = new AtomicInteger();
    private final Set<String> liveClients = Collections.synchronizedSet(new HashSet<String>());
    private volatile ServerSocket server;
    private volatile Thread acceptor;
    private volatile boolean stopped;

    public MediaServer(File folder, int port) {
        this.folder = folder;
        this.requestedPort = port;
    }

    public void start() throws IOException {
        server = new ServerSocket(requestedPort, 50, InetAddress.getByName("127.0.0.1"));
        acceptor = new Thread(new Runnable() {
            public void run() { acceptLoop(); }
        }, "MediaServer-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server == null ? requestedPort : server.getLocalPort();
    }

    /** Stops accepting; once it returns, no new connection is answered. */
    public void stop() {
        stopped = true;
        try {
            if (server != null) server.close();
            // The acceptor may still hold a connection that arrived as the socket closed.
            if (acceptor != null) acceptor.join(2000);
        } catch (IOException ignored) {
        } catch (InterruptedException ignored) {
        }
    }

    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : ".");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        MediaServer ms = new MediaServer(folder, port);
        ms.start();
        System.out.println("Serving " + folder.getAbsolutePath() + " on http://127.0.0.1:" + ms.getPort() + "/");
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                if (stopped) {
                    s.close();
                    return;
                }
                Thread t = new Thread(new Runnable() {
                    public void run() { handle(s); }
                }, "MediaServer-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return; // closed by stop()
            }
        }
    }

    private void handle(Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            String line = in.readLine();
            if (line == null) return;
            String[] parts = line.split(" ");
            if (parts.length < 2) { send(out, 400, "Bad Request", "text/plain", "bad request\n", true); return; }
            String method = parts[0];
            String path = parts[1];
            int q = path.indexOf('?');
            if (q >= 0) path = path.substring(0, q);
            Map<String, String> headers = new HashMap<String, String>();
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                int c = line.indexOf(':');
                if (c > 0) headers.put(line.substring(0, c).trim().toLowerCase(Locale.ROOT), line.substring(c + 1).trim());
            }
            boolean head = "HEAD".equals(method);
            if (!head && !"GET".equals(method)) {
                send(out, 405, "Method Not Allowed", "text/plain", "method not allowed\n", true);
            } else if (path.startsWith("/files/")) {
                // URLDecoder turns + into a space, as form encoding does, whereas a URL path keeps
                // + literally. feed() therefore writes spaces as %20.
                serveFile(out, URLDecoder.decode(path.substring(7), "UTF-8"), headers.get("range"), head);
            } else if (path.equals("/feed.xml")) {
                send(out, 200, "OK", "application/rss+xml; charset=utf-8", feed(), !head);
            } else if (path.equals("/live")) {
                serveLive(s, out, head);
            } else if (path.equals("/7.html")) {
                List<File> audio = audioFiles();
                String songTitle = audio.isEmpty() ? "" : titleOf(audio.get(0).getName());
                // Fields follow the SHOUTcast v1 7.html order: current, stream status, peak, max,
                // unique, bitrate, song title. Here stream status is fixed at 1 even with no audio
                // file to stream, and bitrate is the fixed 128 whatever the file, where SHOUTcast
                // reports its actual source.
                String status = liveNow.get() + ",1," + livePeak.get() + "," + MAX_LISTENERS + ","
                        + liveClients.size() + "," + BITRATE + "," + xml(songTitle);
                send(out, 200, "OK", "text/html", "<html><body>" + status + "</body></html>", !head);
            } else {
                send(out, 404, "Not Found", "text/plain", "not found\n", !head);
            }
            out.flush();
        } catch (IOException ignored) {
            // client went away
        } finally {
            try { s.close(); } catch (IOException ignored) { }
        }
    }

    private void serveFile(OutputStream out, String name, String range, boolean head) throws IOException {
        File f = new File(folder, name);
        if (name.isEmpty() || name.contains("..") || name.contains("/") || name.contains("\\") || !f.isFile()) {
            send(out, 404, "Not Found", "text/plain", "not found\n", !head);
            return;
        }
        long size = f.length();
        long from = 0, to = size - 1;
        boolean partial = range != null && range.startsWith("bytes=");
        if (partial) {
            try {
                String[] r = range.substring(6).split("-", -1);
                from = Long.parseLong(r[0].trim());
                // A suffix range such as bytes=-500 fails to parse and gets the whole file with
                // 200, where HTTP range rules would send the last 500 bytes. A multi-range request
                // gets the whole file the same way.
                if (r.length > 1 && !r[1].trim().isEmpty()) to = Math.min(to, Long.parseLong(r[1].trim()));
            } catch (NumberFormatException e) {
                partial = false;
                from = 0;
            }
            if (partial && (from >= size || from > to)) {
                out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + size
                        + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
        }
        long length = to - from + 1;
        StringBuilder h = new StringBuilder();
        h.append(partial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
        h.append("Content-Type: ").append(mimeOf(name)).append("\r\n");
        h.append("Content-Length: ").append(length).append("\r\n");
        h.append("Accept-Ranges: bytes\r\n");
        if (partial) h.append("Content-Range: bytes ").append(from).append('-').append(to).append('/').append(size).append("\r\n");
        h.append("Connection: close\r\n\r\n");
        out.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (head) return;
        RandomAccessFile raf = new RandomAccessFile(f, "r");
        try {
            raf.seek(from);
            byte[] buf = new byte[8192];
            long left = length;
            int n;
            while (left > 0 && (n = raf.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
                out.write(buf, 0, n);
                left -= n;
            }
        } finally {
            raf.close();
        }
    }

    private void serveLive(Socket s, OutputStream out, boolean head) throws IOException {
        List<File> audio = audioFiles();
        if (audio.isEmpty()) {
            send(out, 404, "Not Found", "text/plain", "no audio files to stream\n", !head);
            return;
        }
        File source = audio.get(0);
        // icy-br claims 128 kbit/s, but the loop below sends up to 16384 bytes every 100 ms, about
        // 1.3 Mbit/s. No icy-metaint is sent, so players get no in-stream titles, unlike a
        // SHOUTcast server.
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + mimeOf(source.getName()) + "\r\nicy-name: Stand-in live stream\r\n"
                + "icy-br: " + BITRATE + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        if (head) return;
        liveClients.add(s.getInetAddress().getHostAddress());
        int now = liveNow.incrementAndGet();
        int peak;
        while (now > (peak = livePeak.get()) && !livePeak.compareAndSet(peak, now)) { }
        try {
            byte[] buf = new byte[CHUNK];
            while (!server.isClosed()) {
                InputStream data = new FileInputStream(source);
                try {
                    int n;
                    while ((n = data.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        out.flush();
                        Thread.sleep(CHUNK_PAUSE_MS);
                    }
                } finally {
                    data.close();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            liveNow.decrementAndGet();
        }
    }

    private String feed() throws IOException {
        StringBuilder x = new StringBuilder();
        x.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n");
        x.append("<title>").append(xml(folder.getAbsoluteFile().getName())).append("</title>\n");
        x.append("<link>http://127.0.0.1:").append(getPort()).append("/feed.xml</link>\n");
        x.append("<description>Stand-in feed of the audio files in a local folder</description>\n");
        for (File f : audioFiles()) {
            String name = f.getName();
            // Tagged as podcast hosts tag their enclosures, so a feed's track is not one of the
            // players' direct /files/ addresses under another title.
            String url = "http://127.0.0.1:" + getPort() + "/files/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20")
                    + "?source=feed";
            x.append("<item>\n");
            x.append("  <title>").append(xml(titleOf(name))).append("</title>\n");
            x.append("  <description>").append(xml(name + ", " + f.length() + " bytes")).append("</description>\n");
            x.append("  <enclosure url=\"").append(xml(url)).append("\" length=\"").append(f.length())
                    .append("\" type=\"").append(mimeOf(name)).append("\"/>\n");
            x.append("</item>\n");
        }
        x.append("</channel>\n</rss>\n");
        return x.toString();
    }

    private List<File> audioFiles() {
        List<File> result = new ArrayList<File>();
        File[] all = folder.listFiles();
        if (all != null) {
            for (File f : all) {
                if (f.isFile() && AUDIO.contains(extensionOf(f.getName()))) result.add(f);
            }
        }
        Collections.sort(result, new Comparator<File>() {
            public int compare(File a, File b) { return a.getName().compareTo(b.getName()); }
        });
        return result;
    }

    private static void send(OutputStream out, int code, String reason, String type, String body, boolean withBody)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: "
                + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        if (withBody) out.write(bytes);
    }

    private static String extensionOf(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static String titleOf(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    private static String mimeOf(String name) {
        String ext = extensionOf(name);
        if (ext.equals("mp3")) return "audio/mpeg";
        if (ext.equals("ogg")) return "audio/ogg";
        if (ext.equals("wav")) return "audio/wav";
        if (ext.equals("m4a")) return "audio/mp4";
        if (ext.equals("html")) return "text/html";
        return "application/octet-stream";
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
