/*
 * Stand-in for the station's backend, which can't be had here. It serves what the app asks of the
 * backend on 127.0.0.1, computing its answers from the files in stubs/server/data and the clock:
 * station configs, the now-playing status and song history from a looping playlist, ads, images,
 * generated WAV audio, blackouts, and it keeps what listeners send (votes, alerts, requests, ...)
 * in memory.
 *
 * Alone: java stubs/server/backend/StationServer.java [port]   (default 8080; data from
 * stubs/server/data, or the folder named by -Dstation.data). Tests start it in-process on a free
 * port with new StationServer(0).
 */
package backend;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class StationServer {
    /** The playlists loop from this moment on (UTC). */
    static final long PLAYLIST_EPOCH_MS = 1767225600000L; // 2026-01-01 00:00:00 UTC
    static final int SAMPLE_RATE = 8000;

    final Path data;
    final ServerSocket socket;
    /** Moves the stand-in's clock, so that a run can see the schedule at another time of day. */
    public volatile long clockOffsetMs;
    final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "station-server");
        t.setDaemon(true);
        return t;
    });

    public StationServer(int port) throws IOException {
        data = Paths.get(System.getProperty("station.data", "stubs/server/data"));
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        workers.execute(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    workers.execute(() -> serve(client));
                } catch (IOException closed) {
                    // stopped
                }
            }
        });
    }

    public long now() {
        return System.currentTimeMillis() + clockOffsetMs;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        StationServer server = new StationServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Station backend stand-in at " + server.baseUrl() + " (config: " + server.baseUrl() + "/config)");
        Thread.currentThread().join();
    }

    // ---- routing ----

    void handle(Exchange ex) throws IOException {
        try {
            String path = ex.path;
            Map<String, String> q = ex.params();
            if (path.equals("/config")) {
                config(ex, q.get("callSign"));
            } else if (path.startsWith("/status/")) {
                status(ex, strip(path, "/status/", ".xml"));
            } else if (path.startsWith("/image/")) {
                send(ex, 200, "image/png", png(strip(path, "/image/", ".png")));
            } else if (path.startsWith("/audio/live/")) {
                audio(ex, -1);
            } else if (path.startsWith("/audio/clip/")) {
                audio(ex, Integer.parseInt(path.split("/")[3]) * (long) SAMPLE_RATE);
            } else if (path.equals("/ads")) {
                adRequests.merge(q.get("playSessionID") + "|" + q.get("ctype"), 1, Integer::sum);
                sendText(ex, 200, "application/json", ads(q.get("stationCallSign"), q.get("ctype")));
            } else if (path.equals("/adrender.html")) {
                sendText(ex, 200, "text/html", "<html><head><script>function $(s){var e=typeof s=='string'?document.querySelector(s):s;"
                        + "return{html:function(h){e.innerHTML=h},show:function(){e.style.display=''},hide:function(){e.style.display='none'},"
                        + "empty:function(){e.innerHTML=''}}}</script></head>"
                        + "<body style='margin:0'><div id='adDiv'></div><a id='adClose' style='display:none'"
                        + " onclick=\"$('#adDiv').empty();$(this).hide();JSInterface.sendData('closed')\">x</a></body></html>");
            } else if (path.startsWith("/rss/")) {
                rss(ex, strip(path, "/rss/", ".xml"));
            } else if (path.equals("/api/history")) {
                sendText(ex, 200, "application/json", history(q.get("callSign"), Integer.parseInt(q.getOrDefault("count", "10"))));
            } else if (path.equals("/api/rating")) {
                sendText(ex, 200, "application/json", rating(q));
            } else if (path.startsWith("/api/alerts")) {
                sendText(ex, 200, "application/json", alerts(path, q));
            } else if (path.equals("/api/artist")) {
                StringBuilder links = new StringBuilder();
                for (String[] a : rows("artists.tsv")) {
                    if (a[0].equals(q.get("artist"))) {
                        links.append(links.length() > 0 ? "," : "").append(json(a[1])).append(':').append(json(a[2]));
                    }
                }
                sendText(ex, 200, "application/json", "{" + links + "}");
            } else if (path.equals("/api/request")) {
                sendText(ex, 200, "application/json", songRequest(q));
            } else if (path.equals("/api/shoutout")) {
                sendText(ex, 200, "application/json", shoutout(ex));
            } else if (path.equals("/api/login")) {
                login(ex, q);
            } else if (path.equals("/api/demographics")) {
                required(q, "deviceId");
                synchronized (this) {
                    demographics.add(q);
                }
                sendText(ex, 200, "application/json", "{\"success\":true}");
            } else if (path.equals("/api/poll/vote")) {
                sendText(ex, 200, "application/json", pollVote(q));
            } else if (path.equals("/api/hypermedia")) {
                hypermedia(ex, q);
            } else if (path.equals("/auto.xml")) {
                sendText(ex, 200, "text/xml", autoConfig());
            } else if (path.equals("/api/blackout")) {
                sendText(ex, 200, "application/json", blackout(q.get("callSign"), now()));
            } else {
                sendText(ex, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            sendText(ex, 400, "text/plain", "bad request: " + e.getMessage());
        }
    }

    // ---- station config ----

    void config(Exchange ex, String callSign) throws IOException {
        Path file = data.resolve("stations/" + callSign + ".json");
        if (callSign == null || !callSign.matches("[A-Z0-9]+") || !Files.exists(file)) {
            sendText(ex, 404, "text/plain", "unknown station");
            return;
        }
        StringBuilder stations = new StringBuilder("[");
        for (String[] s : rows("stations.tsv")) {
            stations.append(stations.length() > 1 ? "," : "").append("{\"callSign\":").append(json(s[0]))
                    .append(",\"title\":").append(json(s[1])).append(",\"logo\":").append(json(baseUrl() + "/image/" + s[2] + ".png"))
                    .append(s.length > 3 && !s[3].isEmpty() ? ",\"authToken\":" + json(s[3]) : "").append('}');
        }
        String config = Files.readString(file).replace("{stations}", stations + "]").replace("{base}", baseUrl());
        sendText(ex, 200, "application/json", config);
    }

    // ---- now playing, from the looping playlist and the clock ----

    /** The song on air at a moment: {title, artist, album, seconds, cover colour, start ms}. */
    public String[] songAt(String callSign, long atMs) {
        List<String[]> songs = new ArrayList<>();
        long cycleMs = 0;
        for (String[] s : rows("playlist.tsv")) {
            if (s[0].equals(callSign)) {
                songs.add(s);
                cycleMs += Long.parseLong(s[4]) * 1000;
            }
        }
        if (songs.isEmpty()) {
            return null;
        }
        long offset = Math.floorMod(atMs - PLAYLIST_EPOCH_MS, cycleMs);
        long start = atMs - offset;
        for (String[] s : songs) {
            long length = Long.parseLong(s[4]) * 1000;
            if (offset < length) {
                return new String[]{s[1], s[2], s[3], s[4], s[5], String.valueOf(start)};
            }
            offset -= length;
            start += length;
        }
        throw new IllegalStateException();
    }

    void status(Exchange ex, String callSign) throws IOException {
        String[] song = songAt(callSign, now());
        if (song == null) {
            sendText(ex, 404, "text/plain", "unknown station");
            return;
        }
        sendText(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<status><playlist>"
                + "<programType>PGM</programType><title>" + xml(song[0]) + "</title><artist>" + xml(song[1]) + "</artist>"
                + "<album>" + xml(song[2]) + "</album><cover>" + baseUrl() + "/image/" + song[4] + ".png</cover>"
                + "<programStartTS>" + utc(Long.parseLong(song[5])) + "</programStartTS><duration>" + song[3] + "</duration>"
                + "</playlist></status>\n");
    }

    static String utc(long ms) {
        SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(ms));
    }

    /** The songs played last, newest first, as the playlist and the clock give them. */
    String history(String callSign, int count) {
        StringBuilder songs = new StringBuilder("[");
        long at = now();
        for (int i = 0; i < count; i++) {
            String[] song = songAt(callSign, at);
            if (song == null) {
                break;
            }
            songs.append(i > 0 ? "," : "").append("{\"title\":").append(json(song[0])).append(",\"artist\":").append(json(song[1]))
                    .append(",\"album\":").append(json(song[2])).append(",\"cover\":").append(json(baseUrl() + "/image/" + song[4] + ".png"))
                    .append(",\"startTs\":").append(json(utc(Long.parseLong(song[5])))).append('}');
            at = Long.parseLong(song[5]) - 1;
        }
        return songs + "]";
    }

    // ---- what listeners send, kept in memory ----

    final Map<String, String> votes = new HashMap<>();
    final Map<String, List<String[]>> alerts = new HashMap<>();

    /** One vote per device and song: the same vote again takes it back. */
    synchronized String rating(Map<String, String> q) {
        String vote = required(q, "vote");
        if (!vote.equals("up") && !vote.equals("down")) {
            throw new IllegalArgumentException("vote is up or down");
        }
        String key = required(q, "callSign") + "|" + required(q, "deviceId") + "|" + required(q, "title") + "|" + required(q, "artist");
        String newVote = vote.equals(votes.get(key)) ? "none" : vote;
        if (newVote.equals("none")) {
            votes.remove(key);
        } else {
            votes.put(key, vote);
        }
        return "{\"vote\":" + json(vote) + ",\"newVote\":" + json(newVote) + "}";
    }

    /** A device's song alerts: list (/api/alerts), add (/api/alerts/add), remove (/api/alerts/remove). */
    synchronized String alerts(String path, Map<String, String> q) {
        List<String[]> list = alerts.computeIfAbsent(required(q, "callSign") + "|" + required(q, "deviceId"), k -> new ArrayList<>());
        if (path.equals("/api/alerts")) {
            StringBuilder items = new StringBuilder("[");
            for (String[] a : list) {
                items.append(items.length() > 1 ? "," : "").append("{\"title\":").append(json(a[0])).append(",\"artist\":").append(json(a[1])).append('}');
            }
            return items + "]";
        }
        String title = required(q, "title"), artist = required(q, "artist");
        boolean there = list.removeIf(a -> a[0].equals(title) && a[1].equals(artist));
        if (path.equals("/api/alerts/add")) {
            list.add(new String[]{title, artist});
            return "{\"added\":" + !there + "}";
        }
        return "{\"removed\":" + there + "}";
    }

    final Map<String, Map<String, String>> pollVotes = new HashMap<>();
    /** What listeners sent: song requests {callSign, name, title, artist, message}, shout-outs, demographics. */
    public final List<String[]> songRequests = new ArrayList<>();
    public final List<Map<String, Object>> shoutouts = new ArrayList<>();
    public final List<Map<String, String>> demographics = new ArrayList<>();
    /** Ad requests per "playSessionID|ctype". */
    public final Map<String, Integer> adRequests = new java.util.concurrent.ConcurrentHashMap<>();

    synchronized String songRequest(Map<String, String> q) {
        songRequests.add(new String[]{required(q, "callSign"), required(q, "name"), required(q, "title"), required(q, "artist"), q.getOrDefault("message", "")});
        return "{\"success\":true}";
    }

    /** Keeps an uploaded shout-out: its form fields and the bytes of its "file" part. */
    synchronized String shoutout(Exchange ex) {
        String type = ex.headers.getOrDefault("content-type", "");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        Map<String, Object> upload = new HashMap<>();
        for (String part : new String(ex.body, StandardCharsets.ISO_8859_1).split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headerEnd < 0 || nameAt < 0 || nameAt > headerEnd) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(headerEnd + 4, part.length() - 2);
            upload.put(name, name.equals("file") ? value.getBytes(StandardCharsets.ISO_8859_1) : value);
        }
        required(Map.of("senderName", String.valueOf(upload.getOrDefault("senderName", ""))), "senderName");
        if (!(upload.get("file") instanceof byte[]) || ((byte[]) upload.get("file")).length == 0) {
            throw new IllegalArgumentException("no audio");
        }
        shoutouts.add(upload);
        return "{\"success\":true}";
    }

    /** Checks a user of data/users.tsv; answers an auth token made from the user and the station. */
    void login(Exchange ex, Map<String, String> q) throws IOException {
        for (String[] u : rows("users.tsv")) {
            if (u[0].equals(q.get("callSign")) && u[1].equals(q.get("username")) && u[2].equals(q.get("password"))) {
                String token = java.util.UUID.nameUUIDFromBytes((u[0] + "|" + u[1]).getBytes(StandardCharsets.UTF_8)).toString();
                sendText(ex, 200, "application/json", "{\"authToken\":" + json(token) + "}");
                return;
            }
        }
        sendText(ex, 401, "application/json", "{\"error\":\"wrong user name or password\"}");
    }

    /** A listener's answer to a poll (one per device: a new one replaces it); answers the totals. */
    synchronized String pollVote(Map<String, String> q) {
        Map<String, String> votesByDevice = pollVotes.computeIfAbsent(required(q, "callSign") + "|" + required(q, "pollId"), k -> new HashMap<>());
        votesByDevice.put(required(q, "deviceId"), required(q, "answer"));
        Map<String, Integer> totals = new java.util.TreeMap<>();
        for (String answer : votesByDevice.values()) {
            totals.merge(answer, 1, Integer::sum);
        }
        StringBuilder out = new StringBuilder();
        totals.forEach((answer, count) -> out.append(out.length() > 0 ? "," : "").append(json(answer)).append(':').append(count));
        return "{" + out + "}";
    }

    void hypermedia(Exchange ex, Map<String, String> q) throws IOException {
        for (String[] h : rows("hypermedia.tsv")) {
            if (h[0].equals(q.get("action")) && h[1].equals(q.get("artist")) && (h[2].isEmpty() || h[2].equals(q.get("title")))) {
                sendText(ex, 200, "text/plain", h[3]);
                return;
            }
        }
        sendText(ex, 404, "text/plain", "nothing known");
    }

    static String required(Map<String, String> q, String name) {
        String value = q.get(name);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(name + " is missing");
        }
        return value;
    }

    // ---- RSS 2.0 feeds from data/rss/<name>.tsv, newest item first, an hour apart ----

    void rss(Exchange ex, String name) throws IOException {
        List<String[]> rows = name.matches("[A-Za-z0-9-]+") ? rows("rss/" + name + ".tsv") : List.of();
        if (rows.isEmpty()) {
            sendText(ex, 404, "text/plain", "no such feed");
            return;
        }
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        StringBuilder items = new StringBuilder();
        for (int i = 1; i < rows.size(); i++) {
            String[] r = rows.get(i);
            items.append("<item><title>").append(xml(r[0])).append("</title><link>").append(xml(r[1].replace("{base}", baseUrl())))
                    .append("</link><description>").append(xml(r[2])).append("</description><pubDate>")
                    .append(rfc822.format(new Date(now() - i * 3_600_000L))).append("</pubDate>");
            if (r.length > 3 && !r[3].isEmpty()) {
                items.append("<enclosure url=\"").append(baseUrl()).append("/audio/clip/").append(r[3]).append('/').append(name).append('-').append(i)
                        .append(".wav\" type=\"audio/wav\"/>");
            }
            items.append("</item>");
        }
        sendText(ex, 200, "application/rss+xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>"
                + xml(rows.get(0)[0]) + "</title>" + items + "</channel></rss>\n");
    }

    /** The stations for Android Auto, each with its live stream first and, where it has one, its podcast feed. */
    String autoConfig() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<stations>");
        for (String[] s : rows("stations.tsv")) {
            String image = baseUrl() + "/image/" + s[2] + ".png";
            String feed = Files.exists(data.resolve("rss/" + s[0] + "-podcast.tsv")) ? baseUrl() + "/rss/" + s[0] + "-podcast.xml" : "";
            xml.append("<station><stationcallsign>").append(s[0]).append("</stationcallsign><stationtitle>").append(xml(s[1]))
                    .append("</stationtitle><stationimage>").append(image).append("</stationimage><stationstatusurl>").append(baseUrl())
                    .append("/status/").append(s[0]).append(".xml</stationstatusurl><pOnDemandRssSrc>").append(feed)
                    .append("</pOnDemandRssSrc><stationstreams><stream><streamtitle>Live Stream</streamtitle><streamimage>").append(image)
                    .append("</streamimage><streamduration>0</streamduration><streamurl>").append(baseUrl()).append("/audio/live/").append(s[0])
                    .append(".wav</streamurl></stream></stationstreams></station>");
        }
        return xml.append("</stations>\n").toString();
    }

    // ---- blackouts: data/blackouts.tsv holds daily UTC windows ----

    String blackout(String callSign, long nowMs) {
        long dayMs = 86_400_000L;
        long timeOfDay = Math.floorMod(nowMs, dayMs);
        long nextChange = dayMs;
        for (String[] b : rows("blackouts.tsv")) {
            if (!b[0].equals(callSign)) {
                continue;
            }
            long from = minutes(b[1]) * 60_000L, to = minutes(b[2]) * 60_000L;
            if (timeOfDay >= from && timeOfDay < to) {
                return "{\"active\":true,\"nextCheck\":" + Math.max(1, (to - timeOfDay) / 1000) + ",\"type\":" + json(b[3])
                        + ",\"message\":" + json(b.length > 4 ? b[4] : "") + "}";
            }
            nextChange = Math.min(nextChange, Math.floorMod(from - timeOfDay, dayMs));
        }
        return "{\"active\":false,\"nextCheck\":" + Math.max(1, Math.min(nextChange / 1000, 3600)) + ",\"type\":\"\",\"message\":\"\"}";
    }

    static long minutes(String hhmm) {
        return Long.parseLong(hhmm.substring(0, 2)) * 60 + Long.parseLong(hhmm.substring(3, 5));
    }

    // ---- ads: data/ads.tsv holds the ad sets per station and request type ----

    String ads(String callSign, String ctype) {
        StringBuilder assets = new StringBuilder();
        List<String> types = new ArrayList<>();
        for (String[] a : rows("ads.tsv")) {
            if (a[0].equals(callSign) && a[1].equals(ctype)) {
                String key = a[2].toLowerCase() + types.size();
                types.add(key);
                assets.append(assets.length() > 0 ? "," : "").append(json(key)).append(":{\"mediaType\":").append(json(a[2]))
                        .append(",\"mediaSRC\":").append(json(a[3].replace("{base}", baseUrl())))
                        .append(",\"link\":").append(json(a[4].replace("{base}", baseUrl())))
                        .append(",\"bannerCode\":").append(json(a.length > 5 ? a[5] : "")).append('}');
            }
        }
        return "{\"filledAssetCount\":\"" + types.size() + "\",\"filledAssetTypes\":" + json(String.join(",", types))
                + ",\"adCampaignAssets\":{" + assets + "}}";
    }

    // ---- audio: 16-bit mono PCM WAV, a tone ----

    static byte[] wavHeader(long dataBytes) {
        ByteArrayOutputStream h = new ByteArrayOutputStream();
        h.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        le(h, (int) Math.min(dataBytes + 36, 0xFFFFFFFFL), 4);
        h.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        le(h, 16, 4);
        le(h, 1, 2);
        le(h, 1, 2);
        le(h, SAMPLE_RATE, 4);
        le(h, SAMPLE_RATE * 2, 4);
        le(h, 2, 2);
        le(h, 16, 2);
        h.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        le(h, (int) dataBytes, 4);
        return h.toByteArray();
    }

    static byte[] samples(long from, int count, int seed) {
        double freq = 220 + Math.floorMod(seed, 8) * 55;
        byte[] pcm = new byte[count * 2];
        for (int i = 0; i < count; i++) {
            int v = (int) (Math.sin(2 * Math.PI * freq * (from + i) / SAMPLE_RATE) * 6000);
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        return pcm;
    }

    /**
     * Sends a WAV of sampleCount samples (-1: endless, its header naming the largest size) at the
     * pace it plays, as a streaming server does, after a two-second head start. A clip honours a
     * "Range: bytes=N-" request, so that players can seek in it.
     */
    void audio(Exchange ex, long sampleCount) throws IOException {
        byte[] header = wavHeader(sampleCount < 0 ? 0x7FFFFFF0L : sampleCount * 2);
        String range = ex.headers.get("range");
        long from = sampleCount >= 0 && range != null && range.matches("bytes=\\d+-") ? Long.parseLong(range.substring(6, range.length() - 1)) : 0;
        from = from < header.length ? 0 : from - (from - header.length) % 2;
        long total = header.length + sampleCount * 2;
        String head = sampleCount < 0 ? "HTTP/1.1 200 OK\r\n"
                : from == 0 ? "HTTP/1.1 200 OK\r\nAccept-Ranges: bytes\r\nContent-Length: " + total + "\r\n"
                : "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes " + from + "-" + (total - 1) + "/" + total + "\r\nContent-Length: " + (total - from) + "\r\n";
        int seed = ex.path.hashCode();
        try (OutputStream out = ex.out) {
            out.write((head + "Content-Type: audio/wav\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            if (from == 0) {
                out.write(header);
            }
            long start = System.nanoTime();
            long first = from == 0 ? 0 : (from - header.length) / 2;
            for (long sample = first; sampleCount < 0 || sample < sampleCount; sample += SAMPLE_RATE / 4) {
                long aheadMs = (sample - first) * 1000 / SAMPLE_RATE - (System.nanoTime() - start) / 1_000_000 - 2000;
                if (aheadMs > 0) {
                    Thread.sleep(aheadMs);
                }
                int count = (int) (sampleCount < 0 ? SAMPLE_RATE / 4 : Math.min(SAMPLE_RATE / 4, sampleCount - sample));
                out.write(samples(sample, count, seed));
            }
        } catch (IOException | InterruptedException playerWentAway) {
            // the player closed the stream
        }
    }

    // ---- images: a solid square of the colour the name gives ----

    static byte[] png(String hex) throws IOException {
        int rgb = Integer.parseInt(hex, 16);
        int size = 64;
        byte[] raw = new byte[size * (1 + size * 3)];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int at = y * (1 + size * 3) + 1 + x * 3;
                raw[at] = (byte) (rgb >> 16);
                raw[at + 1] = (byte) (rgb >> 8);
                raw[at + 2] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buf = new byte[raw.length];
        int zlen = deflater.deflate(buf);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        be(ihdr, size);
        be(ihdr, size);
        ihdr.write(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", java.util.Arrays.copyOf(buf, zlen));
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] body) {
        be(out, body.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.writeBytes(t);
        out.writeBytes(body);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        be(out, (int) crc.getValue());
    }

    static void be(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    static void le(ByteArrayOutputStream out, int v, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(v >>> (8 * i));
        }
    }

    // ---- plumbing ----

    /** The rows of a tab-separated data file, without its # comment lines. */
    List<String[]> rows(String name) {
        List<String[]> rows = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(data.resolve(name))) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    rows.add(line.split("\t", -1));
                }
            }
        } catch (IOException noFile) {
            // no rows
        }
        return rows;
    }

    static String strip(String path, String prefix, String suffix) {
        return path.substring(prefix.length(), path.length() - suffix.length());
    }

    static String json(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static void sendText(Exchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(Exchange ex, int code, String type, byte[] body) throws IOException {
        try (OutputStream out = ex.out) {
            out.write(("HTTP/1.1 " + code + " X\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            if (!ex.method.equals("HEAD")) {
                out.write(body);
            }
        }
    }

    /** Reads one HTTP/1.1 request. */
    void serve(Socket client) {
        try (Socket c = client) {
            InputStream in = new BufferedInputStream(c.getInputStream());
            String[] requestLine = line(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String h = line(in); !h.isEmpty(); h = line(in)) {
                int colon = h.indexOf(':');
                headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
            }
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            String target = requestLine[1];
            int q = target.indexOf('?');
            handle(new Exchange(requestLine[0], q < 0 ? target : target.substring(0, q), q < 0 ? null : target.substring(q + 1),
                    headers, body, c.getOutputStream()));
        } catch (IOException | RuntimeException e) {
            // the client went away or sent no HTTP
        }
    }

    static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new IOException("end of stream");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    static final class Exchange {
        final String method, path, query;
        final Map<String, String> headers;
        final byte[] body;
        final OutputStream out;

        Exchange(String method, String path, String query, Map<String, String> headers, byte[] body, OutputStream out) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
            this.out = out;
        }

        /** The query's and, for a form post, the body's parameters. */
        Map<String, String> params() {
            Map<String, String> params = new HashMap<>();
            String all = query;
            if (headers.getOrDefault("content-type", "").startsWith("application/x-www-form-urlencoded")) {
                all = (all == null ? "" : all + "&") + new String(body, StandardCharsets.UTF_8);
            }
            for (String pair : all == null ? new String[0] : all.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            return params;
        }
    }
}
