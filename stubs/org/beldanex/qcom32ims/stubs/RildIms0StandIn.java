/*
 * STAND-IN for the vendor radio daemon behind the reserved local socket qmux_radio/rild_ims0 and
 * the modem it drives. It is not part of the app: it is compiled with the tests only. It listens
 * on loopback (its port is published in the system property named by PORT_PROPERTY, which the
 * LocalSocket shadow reads), takes the client's length-prefixed protobuf frames, answers each
 * request from its own registration, service and call state, and sends the unsolicited frames when
 * that state changes. Typed commands (see command) change the state the way a network or a far end
 * would. It also writes the modem's IMSA metrics into the folder of the probe stand-in.
 */
package org.beldanex.qcom32ims.stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Plays the radio daemon on a loopback TCP port, published in a system property, and serves one
 * client at a time: each accepted connection closes the previous one and gets its own reader
 * thread. Frames carry a four-byte big-endian length, a one-byte tag length, a protobuf tag
 * holding token and message id, then the payload; handleRequest replies at once with the same
 * token and id. State changes reach the client as unsolicited frames on a timer 20 ms later, after
 * the reply, since the reply is sent while the monitor is held. Call and registration state is
 * read and changed under that monitor, and command changes it.
 */
public final class RildIms0StandIn {
    public static final String PORT_PROPERTY = "qcom32ims.rild_ims0.port";
    /** The modem firmware's version, which the phone publishes as gsm.version.baseband. */
    public static final String BASEBAND_VERSION = "AAB982-stand-in-1.0";
    /** The daemon now running, whose credentials the socket shadow reports. */
    public static volatile RildIms0StandIn current;
    private static final int RESPONSE = 2;
    private static final int UNSOL = 3;

    /** One call as the modem reports it in a call list. */
    private static final class Call {
        int index;
        int state;
        boolean mt;
        boolean mpty;
        String number = "";
        String name = "";
        Integer failCause;
    }

    private final ServerSocket server;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "rild-ims0-stand-in-timer");
        t.setDaemon(true);
        return t;
    });
    private final List<Call> calls = new ArrayList<>();
    private final File metricsFile;
    private Socket client;
    private OutputStream clientOut;
    private int regState = 2;
    private boolean voiceOnLte;
    private boolean radioOn = true;
    private int lastFailCause = 16;
    private volatile int peerUid = 1001;
    private volatile int connections;
    private final StringBuilder dtmfLog = new StringBuilder();

    /** Starts listening; metricsFile receives the IMSA metrics that the probe stand-in prints. */
    public RildIms0StandIn(File metricsFile) throws IOException {
        this.metricsFile = metricsFile;
        // Binds an ephemeral TCP port on loopback with a backlog of 4, whereas the daemon it
        // imitates listens on a reserved-namespace local socket; the LocalSocket shadow maps that
        // socket name to this port.
        server = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
        System.setProperty(PORT_PROPERTY, Integer.toString(server.getLocalPort()));
        current = this;
        writeMetrics();
        Thread acceptor = new Thread(this::acceptLoop, "rild-ims0-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int peerUid() {
        return peerUid;
    }

    /** The daemon's own process id, as the kernel reports it for the socket's peer. */
    public int peerPid() {
        // Gives this JVM's own process id, so the socket's peer credentials name the test process
        // itself, unlike a separate daemon process, whose pid would differ from the client's.
        return (int) ProcessHandle.current().pid();
    }

    public int connections() {
        return connections;
    }

    public synchronized String dtmfLog() {
        return dtmfLog.toString();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                synchronized (this) {
                    closeClient();
                    client = s;
                    clientOut = s.getOutputStream();
                    connections++;
                }
                Thread reader = new Thread(() -> readLoop(s), "rild-ims0-stand-in-reader");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void readLoop(Socket s) {
        try (DataInputStream in = new DataInputStream(s.getInputStream())) {
            while (true) {
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                handleRequest(body);
            }
        } catch (IOException ignored) {
            // The client closed the link, or the daemon dropped it.
        }
    }

    private synchronized void closeClient() {
        if (client != null) {
            try { client.close(); } catch (IOException ignored) { }
            client = null;
            clientOut = null;
        }
    }

    public void close() throws IOException {
        timer.shutdownNow();
        closeClient();
        server.close();
    }

    /* ---------------------------- requests ---------------------------- */

    private synchronized void handleRequest(byte[] body) throws IOException {
        int tagLen = body[0] & 0xff;
        Reader tag = new Reader(body, 1, 1 + tagLen);
        int token = 0;
        int id = 0;
        while (tag.more()) {
            int key = (int) tag.varint();
            if (key >>> 3 == 1) token = tag.intValue(key & 7);
            else if (key >>> 3 == 3) id = tag.intValue(key & 7);
            else tag.intValue(key & 7);
        }
        Reader payload = new Reader(body, 1 + tagLen, body.length);
        int error = 0;
        byte[] reply = new byte[0];
        switch (id) {
            case 1:
                reply = new Writer().varint(1, effectiveReg()).bytes();
                break;
            case 29:
                reply = serviceStatus();
                break;
            case 6:
                reply = callList();
                removeEnded();
                break;
            case 2:
                error = dial(payload.fields().text(1));
                break;
            case 3:
                error = answer();
                break;
            case 4: {
                Fields f = payload.fields();
                Call c = find(f.number(1));
                if (c == null) {
                    error = 2;
                } else {
                    Integer cause = f.nested(5) == null ? null : f.nested(5).number(1);
                    endCall(c, cause != null ? cause : 16, false);
                }
                break;
            }
            case 8:
                error = hangupForeground();
                break;
            case 37:
            case 38: {
                Call c = find(payload.fields().number(1));
                int from = id == 37 ? 0 : 1;
                if (c == null || c.state != from) {
                    error = 2;
                } else {
                    c.state = id == 37 ? 1 : 0;
                    sendLater(this::sendCallList);
                }
                break;
            }
            case 5:
                reply = new Writer().varint(1, lastFailCause).bytes();
                break;
            case 13:
            case 14:
            case 15:
                if (find(0) == null) {
                    error = 2;
                } else {
                    dtmfLog.append(id == 15 ? "." : payload.fields().text(1));
                }
                break;
            default:
                error = 6;
                break;
        }
        send(RESPONSE, token, id, error, reply);
    }

    private int dial(String number) {
        if (!radioOn || effectiveReg() != 1 || !voiceOnLte) {
            lastFailCause = radioOn ? 1011 : 1010;
            return 2;
        }
        Call c = new Call();
        c.index = freeIndex();
        c.state = 2;
        c.number = number;
        calls.add(c);
        sendLater(this::sendCallList);
        timer.schedule(() -> {
            synchronized (this) {
                if (calls.contains(c) && c.state == 2) {
                    c.state = 3;
                    sendCallList();
                }
            }
        }, 200, TimeUnit.MILLISECONDS);
        return 0;
    }

    private int answer() {
        for (Call c : calls) {
            if (c.mt && (c.state == 4 || c.state == 5)) {
                for (Call other : calls) {
                    if (other.state == 0) other.state = 1;
                }
                c.state = 0;
                sendLater(this::sendCallList);
                return 0;
            }
        }
        return 2;
    }

    private int hangupForeground() {
        boolean ended = false;
        for (Call c : new ArrayList<>(calls)) {
            if (c.state == 0 || c.state == 2 || c.state == 3) {
                endCall(c, 16, false);
                ended = true;
            }
        }
        for (Call c : calls) {
            if (c.state == 1) c.state = 0;
        }
        return ended ? 0 : 2;
    }

    /** Finds a live call by index, or any active call for index 0. */
    private Call find(Integer index) {
        for (Call c : calls) {
            if (c.state != 6 && (index != null && index > 0 ? c.index == index : c.state == 0)) return c;
        }
        return null;
    }

    private int freeIndex() {
        int i = 1;
        while (true) {
            boolean used = false;
            for (Call c : calls) used |= c.index == i;
            if (!used) return i;
            i++;
        }
    }

    /** The call stays in the next call list with state 6 and, when reportCause, its cause. */
    private void endCall(Call c, int cause, boolean reportCause) {
        c.state = 6;
        c.failCause = reportCause ? cause : null;
        lastFailCause = cause;
        sendLater(this::sendCallList);
    }

    private void removeEnded() {
        calls.removeIf(c -> c.state == 6);
    }

    private int effectiveReg() {
        return radioOn ? regState : 2;
    }

    private byte[] serviceStatus() {
        Writer reg = new Writer().varint(1, effectiveReg());
        Writer lte = new Writer().varint(1, 14).varint(2, radioOn && voiceOnLte ? 2 : 0)
                .message(4, reg);
        Writer voice = new Writer().varint(1, 1).varint(2, 1).varint(3, 0)
                .varint(4, radioOn && voiceOnLte ? 2 : 0).message(7, lte);
        return new Writer().message(2, voice).bytes();
    }

    private byte[] callList() {
        Writer list = new Writer();
        for (Call c : calls) {
            Writer w = new Writer().varint(1, c.state).varint(2, c.index).varint(3, 129)
                    .varint(4, c.mpty ? 1 : 0).varint(5, c.mt ? 1 : 0).varint(7, 1)
                    .text(9, c.number).varint(10, 0).text(11, c.name).varint(12, 0)
                    .message(13, new Writer().varint(1, 0).varint(2, 2)
                            .text(4, "Codec=AMR_WB"));
            if (c.failCause != null) {
                w.message(14, new Writer().varint(1, c.failCause));
            }
            list.message(2, w);
        }
        return list.bytes();
    }

    private void sendCallList() {
        send(UNSOL, 0, 201, 0, callList());
        removeEnded();
    }

    /** Runs after the current reply went out, as the modem reports a change after acking it. */
    private void sendLater(Runnable r) {
        timer.schedule(() -> {
            synchronized (this) {
                r.run();
            }
        }, 20, TimeUnit.MILLISECONDS);
    }

    private synchronized void send(int type, int token, int id, int error, byte[] payload) {
        if (clientOut == null) return;
        byte[] tag = new Writer().fixed32(1, token).varint(2, type).varint(3, id).varint(4, error).bytes();
        int len = 1 + tag.length + payload.length;
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(len >>> 24);
        frame.write(len >>> 16);
        frame.write(len >>> 8);
        frame.write(len);
        frame.write(tag.length);
        frame.writeBytes(tag);
        frame.writeBytes(payload);
        try {
            clientOut.write(frame.toByteArray());
            clientOut.flush();
        } catch (IOException e) {
            closeClient();
        }
    }

    /* ---------------------------- commands ---------------------------- */

    /**
     * Changes the modem's state as the network or the far end would, and returns what happened.
     * reg registered|not_registered|registering, volte on|off, radio on|off, ring NUMBER [NAME],
     * answer, hangup CAUSE, ringback on|off, supp CODE, mpty on|off, drop, uid UID.
     */
    public synchronized String command(String[] args) {
        String op = args.length > 0 ? args[0] : "";
        String arg = args.length > 1 ? args[1] : "";
        switch (op) {
            case "reg":
                regState = "registered".equals(arg) ? 1 : "registering".equals(arg) ? 3 : 2;
                send(UNSOL, 0, 204, 0, new Writer().varint(1, effectiveReg()).bytes());
                break;
            case "volte":
                voiceOnLte = "on".equals(arg);
                send(UNSOL, 0, 210, 0, serviceStatus());
                break;
            case "radio":
                radioOn = "on".equals(arg);
                if (!radioOn) {
                    for (Call c : new ArrayList<>(calls)) endCall(c, 1010, true);
                }
                send(UNSOL, 0, 213, 0, new Writer().varint(1, radioOn ? 2 : 0).bytes());
                break;
            case "ring": {
                Call c = new Call();
                c.index = freeIndex();
                c.mt = true;
                c.state = find(0) != null ? 5 : 4;
                c.number = arg;
                c.name = args.length > 2 ? String.join(" ", java.util.Arrays.copyOfRange(args, 2, args.length)) : "";
                calls.add(c);
                sendCallList();
                return (c.state == 5 ? "waiting" : "incoming") + " call " + c.index;
            }
            case "answer":
                for (Call c : calls) {
                    if (!c.mt && (c.state == 2 || c.state == 3)) {
                        c.state = 0;
                        sendCallList();
                        return "far end answered call " + c.index;
                    }
                }
                return "no outgoing call to answer";
            case "hangup":
                for (Call c : new ArrayList<>(calls)) {
                    if (c.state != 6) {
                        endCall(c, Integer.parseInt(arg), true);
                        return "far end hung up call " + c.index;
                    }
                }
                return "no call";
            case "mpty":
                for (Call c : calls) c.mpty = "on".equals(arg);
                sendCallList();
                break;
            case "ringback":
                send(UNSOL, 0, 203, 0, new Writer().varint(1, "on".equals(arg) ? 1 : 0).bytes());
                break;
            case "supp": {
                Call c = find(0);
                send(UNSOL, 0, 211, 0, new Writer().varint(1, 1).varint(2, Integer.parseInt(arg))
                        .varint(6, c != null ? c.index : 0).bytes());
                break;
            }
            case "drop":
                calls.clear();
                closeClient();
                break;
            case "uid":
                peerUid = Integer.parseInt(arg);
                closeClient();
                break;
            default:
                return "unknown modem command: " + op;
        }
        writeMetrics();
        return "modem " + String.join(" ", args);
    }

    /** IMSA metrics in the key=value form of the vendor probe. */
    private void writeMetrics() {
        boolean registered = effectiveReg() == 1;
        boolean voip = registered && voiceOnLte;
        String text = "pdp_connected=" + (radioOn && effectiveReg() != 2 ? 1 : 0) + "\n"
                + "reg_status=" + (registered ? 2 : effectiveReg() == 3 ? 1 : 0) + "\n"
                + "legacy_reg=" + (registered ? 1 : 0) + "\n"
                + "voip=" + (voip ? 2 : 0) + "\n"
                + "voip_rat=" + (voip ? 1 : 0) + "\n"
                + "sms=" + (registered ? 2 : 0) + "\n"
                + "test_mode=0\n";
        try {
            Files.write(metricsFile.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }

    /* ---------------------------- protobuf ---------------------------- */

    private static final class Writer {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Writer varint(int field, long value) {
            raw(field << 3);
            raw(value);
            return this;
        }

        Writer fixed32(int field, int value) {
            raw(field << 3 | 5);
            for (int i = 0; i < 4; i++) out.write(value >>> (8 * i));
            return this;
        }

        Writer text(int field, String value) {
            return bytes(field, value.getBytes(StandardCharsets.UTF_8));
        }

        Writer message(int field, Writer nested) {
            return bytes(field, nested.bytes());
        }

        Writer bytes(int field, byte[] value) {
            raw(field << 3 | 2);
            raw(value.length);
            out.writeBytes(value);
            return this;
        }

        byte[] bytes() {
            return out.toByteArray();
        }

        private void raw(long v) {
            while ((v & ~0x7fL) != 0) {
                out.write((int) (v & 0x7f) | 0x80);
                v >>>= 7;
            }
            out.write((int) v);
        }
    }

    private static final class Reader {
        private final byte[] buf;
        private int pos;
        private final int end;

        Reader(byte[] buf, int from, int end) {
            this.buf = buf;
            this.pos = from;
            this.end = end;
        }

        boolean more() {
            return pos < end;
        }

        long varint() {
            long v = 0;
            for (int shift = 0; ; shift += 7) {
                int b = buf[pos++] & 0xff;
                v |= (long) (b & 0x7f) << shift;
                if (b < 0x80) return v;
            }
        }

        int intValue(int wireType) {
            if (wireType == 5) {
                int v = (buf[pos] & 0xff) | (buf[pos + 1] & 0xff) << 8 | (buf[pos + 2] & 0xff) << 16
                        | (buf[pos + 3] & 0xff) << 24;
                pos += 4;
                return v;
            }
            if (wireType == 2) {
                pos += (int) varint();
                return 0;
            }
            return (int) varint();
        }

        /** Reads every field of the message into numbers and byte strings. */
        Fields fields() {
            Fields f = new Fields();
            while (more()) {
                int key = (int) varint();
                if ((key & 7) == 2) {
                    int len = (int) varint();
                    f.bytes.put(key >>> 3, java.util.Arrays.copyOfRange(buf, pos, pos + len));
                    pos += len;
                } else {
                    f.numbers.put(key >>> 3, intValue(key & 7));
                }
            }
            return f;
        }
    }

    private static final class Fields {
        final java.util.Map<Integer, Integer> numbers = new java.util.HashMap<>();
        final java.util.Map<Integer, byte[]> bytes = new java.util.HashMap<>();

        Integer number(int field) {
            return numbers.get(field);
        }

        String text(int field) {
            byte[] b = bytes.get(field);
            return b == null ? "" : new String(b, StandardCharsets.UTF_8);
        }

        Fields nested(int field) {
            byte[] b = bytes.get(field);
            return b == null ? null : new Reader(b, 0, b.length).fields();
        }
    }
}
