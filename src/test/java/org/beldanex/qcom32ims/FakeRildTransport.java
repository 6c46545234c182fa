/*
 * Implements the client's socket transport in memory so tests can play the daemon. Bytes the
 * client writes are collected until a whole frame is present, then decoded into a queue that next
 * and sends read. Replies go into an inbound queue that readFrame hands to the client's reader.
 * Closing makes the next read throw, which the client treats as a lost link.
 */
package org.beldanex.qcom32ims;

import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** An in-memory rild_ims0 link: the test reads the client's requests and queues the replies. */
final class FakeRildTransport implements RilImsCoreClient.SocketTransport {
    /**
     * Encoded reply frames waiting for the client's reader, filled only by reply.
     */
    private final BlockingQueue<byte[]> inbound = new LinkedBlockingQueue<>();
    private final BlockingQueue<RilImsWire.Frame> sent = new LinkedBlockingQueue<>();
    /**
     * Holds a partial frame between single-byte writes; guarded by its own monitor.
     */
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private volatile boolean closed;

    @Override
    public void connect() {
    }

    @Override
    public InputStream inputStream() {
        // Always empty, because the client receives frames through readFrame, which ignores the
        // stream.
        return new ByteArrayInputStream(new byte[0]);
    }

    @Override
    public OutputStream outputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                synchronized (pending) {
                    pending.write(b);
                    byte[] buf = pending.toByteArray();
                    // A frame is complete when its length equals 4 plus the big-endian body length
                    // in bytes 2 and 3. For example, a 7-byte body completes at 11 bytes. Bytes 0
                    // and 1 do not take part in this check.
                    if (buf.length >= 4 && buf.length == 4 + ((buf[2] & 0xff) << 8 | (buf[3] & 0xff))) {
                        sent.add(RilImsWire.decodeFrame(buf));
                        pending.reset();
                    }
                }
            }
        };
    }

    @Override
    public int peerUid() {
        // 1001 is accepted by the client, as the connect in every test using this class proves.
        // ImsRegistrationTest shows that 1000 is refused.
        return 1001;
    }

    @Override
    public int peerPid() {
        return 42;
    }

    @Override
    public byte[] readFrame(InputStream in, int timeoutMs) throws IOException {
        if (closed) throw new IOException("closed");
        try {
            // The wait is clamped to 1–50 ms, so the client's reader returns with null at least
            // every 50 ms and soon notices a close.
            return inbound.poll(Math.max(1, Math.min(50, timeoutMs)), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void wakeReader() {
    }

    @Override
    public void close() {
        closed = true;
    }

    /** The next request with the given id; requests with other ids are passed over. */
    RilImsWire.Frame next(int id) throws InterruptedException {
        while (true) {
            RilImsWire.Frame f = sent.poll(5, TimeUnit.SECONDS);
            assertNotNull("no request " + id, f);
            // Frames with other ids are taken off the queue and lost, so later calls cannot see
            // them.
            if (f.id == id) return f;
        }
    }

    /** Whether a request with this id arrives within the wait. */
    boolean sends(int id, long waitMs) throws InterruptedException {
        long end = System.currentTimeMillis() + waitMs;
        // The remaining time is recomputed after each poll, so non-matching frames cannot stretch
        // the total wait beyond waitMs.
        for (long left = waitMs; left > 0; left = end - System.currentTimeMillis()) {
            RilImsWire.Frame f = sent.poll(left, TimeUnit.MILLISECONDS);
            if (f != null && f.id == id) return true;
        }
        return false;
    }

    void reply(RilImsWire.Frame request, int error, int... payload) {
        byte[] bytes = new byte[payload.length];
        // Each int is cut to its low byte, so values up to 255, such as 0x91, can be written as
        // plain numbers.
        for (int i = 0; i < payload.length; i++) bytes[i] = (byte) payload[i];
        // The reply reuses the request's token and id, with type 2 and the given error, so the
        // client can pair it with the pending request.
        inbound.add(RilImsWire.encodeFrame(request.token, 2, request.id, error, bytes));
    }

    /**
     * A listener that ignores every event except the backend coming up, which opens the latch; it
     * reports no live calls.
     */
    static RilImsCoreClient.Listener quietListener(java.util.concurrent.CountDownLatch connected) {
        return new RilImsCoreClient.Listener() {
            public void onBackendConnectionChanged(boolean up, int pid) {
                if (up) connected.countDown();
            }
            public void onRegistrationAndCapabilityChanged(int reg, boolean voice, String summary) { }
            public void onSuppSvcNotification(RilImsWire.SuppSvcInfo info) { }
            public void onRingbackTone(boolean play) { }
            public void onCallListSnapshot(java.util.List<RilImsWire.DriverCall> calls, boolean solicited) { }
            public boolean hasLiveCalls() {
                return false;
            }
            public void onDiagnosticLog(String message) { }
        };
    }
}
