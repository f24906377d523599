/*
 * Stand-in for the TV box, a device that can't be had here: a TCP server on 127.0.0.1 that speaks
 * the box's remote protocol (little-endian; a string is a word length and UTF-8), one thread a
 * connection, printing each request. Its replies come from its state and from Data: it pairs with
 * the PIN it prints at start, issues keys and knows them later, and the TV accepts a connection at
 * once. It keeps the current channel and time, mute, a text field, VOD mode, a message for the app
 * and a logged-out switch, which tests can set.
 */
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Runs the accept loop on a daemon thread that hands each socket to its own serve thread; serve
 * runs pair first and then loops, reading one length-prefixed request and writing the bytes that
 * answer builds for it. Pairing reads a 32-byte key; if the key is unknown it reads a 4-byte PIN
 * and, on a match, issues a new 32-character key, and either way the client must then send OK
 * before any request is taken. A request's first word picks the reply, which Reply builds. answer,
 * press and the setters lock the same instance, so every connection and test sees one state.
 */
public final class BoxStandIn {

    private static final int OK = 0xAA, NO = 0xBB, LOGGED_OUT = 0xAB, REFUSED = 0xFF;
    private static final int KEY_MUTE = 45645, KEY_SEARCH = 58905, KEY_BACK = 42840;
    private static final int KEY_CHANNEL_UP = 63750, KEY_CHANNEL_DOWN = 62730;
    private static final int MODE_NORMAL = 2, MODE_LIVE = 7;

    private final Data data;
    private final String pin;
    private final ServerSocket server;
    private final Set<String> keys = new HashSet<>();
    private final List<Socket> connections = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private int channel;
    /** null while live */
    private LocalDateTime time;
    private int vod;
    private LocalDateTime vodTime;
    private boolean mute;
    private int textField;
    private String text = "";
    private String message = "";
    private boolean loggedOut;
    private int userId;
    private String userName;

    public BoxStandIn(Data data, int port, String pin) throws IOException {
        this.data = data;
        this.pin = pin;
        channel = data.channels.get(0).id;
        userId = data.userId;
        userName = data.userName;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::accept, "box");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public String pin() {
        return pin;
    }

    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized int channel() {
        return channel;
    }

    public synchronized LocalDateTime time() {
        return time;
    }

    public synchronized String text() {
        return text;
    }

    public synchronized void setMessage(String message) {
        this.message = message;
    }

    public synchronized void setLoggedOut(boolean loggedOut) {
        this.loggedOut = loggedOut;
    }

    public synchronized void setUser(int id, String name) {
        userId = id;
        userName = name;
    }

    /** A key pressed on the box's own remote. */
    public synchronized void press(int key) {
        log("own remote " + key);
        pressed(key);
    }

    /** Closes every open connection, as a box that drops off the network. */
    public synchronized void dropConnections() {
        for (Socket socket : connections) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        connections.clear();
    }

    public void stop() throws IOException {
        server.close();
        dropConnections();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                synchronized (this) {
                    connections.add(socket);
                }
                Thread thread = new Thread(() -> serve(socket), "box connection");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            if (pair(in, out)) {
                while (true) {
                    out.write(answer(readString(in), in, out));
                    out.flush();
                }
            }
        } catch (IOException e) {
            System.out.println("box: connection closed");
        } finally {
            synchronized (this) {
                connections.remove(socket);
            }
        }
    }

    /** The key exchange; true once the connection is accepted. */
    private boolean pair(DataInputStream in, OutputStream out) throws IOException {
        byte[] key = new byte[32];
        in.readFully(key);
        String sent = new String(key, StandardCharsets.US_ASCII);
        boolean known;
        synchronized (this) {
            log("connect " + sent);
            if (loggedOut) {
                out.write(LOGGED_OUT);
                return false;
            }
            known = keys.contains(sent);
        }
        if (!known) {
            out.write(NO);
            byte[] given = new byte[4];
            in.readFully(given);
            String tried = new String(given, StandardCharsets.US_ASCII);
            log("pin " + tried);
            if (!tried.equals(pin)) {
                out.write(NO);
                return false;
            }
            String issued = UUID.randomUUID().toString().replace("-", "");
            synchronized (this) {
                keys.add(issued);
            }
            out.write(OK);
            out.write(issued.getBytes(StandardCharsets.US_ASCII));
        } else {
            out.write(OK);
        }
        out.flush();
        if (in.read() != OK) {
            return false;
        }
        out.write(OK);
        out.flush();
        return true;
    }

    private synchronized byte[] answer(String request, DataInputStream in, OutputStream out) throws IOException {
        log(request);
        Reply reply = new Reply();
        String[] words = request.split(" ");
        switch (words[0]) {
            case "key":
                pressed(Integer.parseInt(words[1]));
                return reply.b(OK).bytes();
            case "list":
                reply.word(data.channels.size());
                for (Data.Channel c : data.channels) {
                    reply.dword(c.id).dword(c.lid).string(c.name).dword(c.flags);
                }
                return reply.bytes();
            case "info":
                if ("user".equals(words[1])) {
                    reply.dword(userId);
                    return userId > 0 ? reply.string(userName).dword(0).bytes() : reply.bytes();
                }
                LocalDateTime now = LocalDateTime.now().withNano(0);
                LocalDateTime shown = vod != 0 ? vodTime : (time == null ? now : time);
                reply.dword(userId).word(mute ? 1 : 0).qword(Data.pack(shown));
                reply.dword(vod == 0 && time == null ? MODE_LIVE : MODE_NORMAL);
                reply.dword(vod != 0 ? vod : channel).dword(vod != 0 ? 0 : data.channel(channel).lid);
                return reply.string(message).dword(textField).bytes();
            case "text":
                reply.dword(textField);
                if ("get".equals(words[1])) {
                    return textField > 0 ? reply.string(text).bytes() : reply.bytes();
                }
                if (textField > 0) {
                    out.write(reply.bytes());
                    out.flush();
                    reply = new Reply();
                    text = readString(in);
                    log("typed " + text);
                    reply.b(OK);
                }
                return reply.bytes();
            case "chan":
                return reply.b(switched(words[1]) ? OK : REFUSED).bytes();
            case "epg":
                return guide(words[1]);
            case "vod":
                if (data.vod(Integer.parseInt(words[1])) == null) {
                    return reply.b(REFUSED).bytes();
                }
                vod = Integer.parseInt(words[1]);
                vodTime = LocalDateTime.of(2000, 1, 1, 0, 0);
                return reply.b(OK).bytes();
            default:
                return reply.b(REFUSED).bytes();
        }
    }

    private void pressed(int key) {
        if (key == KEY_MUTE) {
            mute = !mute;
        } else if (key == KEY_SEARCH) {
            textField++;
            text = "";
        } else if (key == KEY_BACK) {
            textField = 0;
        } else if (key == KEY_CHANNEL_UP || key == KEY_CHANNEL_DOWN) {
            int i = data.channels.indexOf(data.channel(channel)) + (key == KEY_CHANNEL_UP ? 1 : -1);
            channel = data.channels.get((i + data.channels.size()) % data.channels.size()).id;
            time = null;
        }
    }

    /**
     * "<id>:<yyyyMMddHHmmssFF>", all zeros for live. Id 0 seeks in the VOD being played. An
     * unknown channel, or one that is for sale (flag 4) and so not bought, is refused.
     */
    private boolean switched(String position) {
        String[] parts = position.split(":");
        int id = Integer.parseInt(parts[0]);
        LocalDateTime at = parts[1].matches("0+") ? null
                : LocalDateTime.parse(parts[1].substring(0, 14), DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        if (id == 0) {
            if (vod == 0 || at == null) {
                return false;
            }
            vodTime = at;
            return true;
        }
        Data.Channel c = data.channel(id);
        if (c == null || (c.flags & 4) != 0) {
            return false;
        }
        channel = id;
        time = at;
        vod = 0;
        return true;
    }

    /** "<id>:<day>": the day is "0" for today, or yyyyMMdd followed by zeros. */
    private byte[] guide(String position) {
        String[] parts = position.split(":");
        Data.Channel c = data.channel(Integer.parseInt(parts[0]));
        LocalDate day = "0".equals(parts[1]) ? LocalDate.now()
                : LocalDate.parse(parts[1].substring(0, 8), DateTimeFormatter.BASIC_ISO_DATE);
        List<Data.Programme> guide = c == null ? new ArrayList<>() : data.guide(day);
        Reply reply = new Reply().word(guide.size());
        for (Data.Programme p : guide) {
            reply.dword(p.id).qword(Data.pack(p.begin)).dword(p.minutes).string(p.name).string(p.name + " on " + c.name);
        }
        return reply.bytes();
    }

    private void log(String request) {
        System.out.println("box: " + request);
        synchronized (this) {
            requests.add(request);
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        int length = in.readUnsignedByte() | (in.readUnsignedByte() << 8);
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** A reply in the box's byte order. */
    private static final class Reply {
        private final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();

        Reply b(int value) {
            out.write(value);
            return this;
        }

        Reply word(int value) {
            return b(value & 0xFF).b((value >> 8) & 0xFF);
        }

        Reply dword(int value) {
            return word(value).word(value >>> 16);
        }

        Reply qword(long value) {
            return dword((int) value).dword((int) (value >>> 32));
        }

        Reply string(String value) {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            word(bytes.length);
            out.write(bytes, 0, bytes.length);
            return this;
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }
}
