/*
 * Connects to a reserved-namespace local socket and reads frames from it, while letting another
 * thread interrupt a waiting read. After connect, each readFrame polls the socket together with
 * the read end of a pipe. wakeReader writes one byte into that pipe so the poll returns early, and
 * close tears both down. The object's monitor guards the pipe ends and the polling and wakePending
 * flags, which the reader thread shares with callers of wakeReader or close. If the receive
 * timeout or the pipe cannot be set up, reads use socket timeouts instead of poll.
 */
package org.beldanex.qcom32ims;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;
import android.system.StructTimeval;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class LocalSocketTransport implements RilImsCoreClient.SocketTransport {

    private static final String SOCKET_NAME = "qmux_radio/rild_ims0";

    private final LocalSocket socket = new LocalSocket();
    /**
     * The socket and wake entries are filled in by connect and reused for every poll. poll
     * rewrites their revents on each call.
     */
    private final StructPollfd socketPoll = new StructPollfd();
    private final StructPollfd wakePoll = new StructPollfd();
    private final StructPollfd[] pollFds = {socketPoll, wakePoll};
    private final byte[] wakeByte = new byte[] {1};

    private ParcelFileDescriptor wakeRead;
    private ParcelFileDescriptor wakeWrite;
    /**
     * Set while awaitInput is inside poll. close then leaves the read end open, and awaitInput
     * closes it when the poll returns.
     */
    private boolean polling;
    /**
     * True while exactly one wake byte sits unread in the pipe. This keeps the pipe from filling
     * and lets awaitInput drain it with a single one-byte read.
     */
    private boolean wakePending;
    private boolean timedReadFallback;

    @Override
    public void connect() throws IOException {
        socket.connect(new LocalSocketAddress(
                SOCKET_NAME, LocalSocketAddress.Namespace.RESERVED));
        socket.setSoTimeout(400);
        socketPoll.fd = socket.getFileDescriptor();
        try {
            // The receive timeout is set to 3000 ms directly on the descriptor, after the 400 ms
            // socket timeout above.
            Os.setsockoptTimeval(
                    socketPoll.fd,
                    OsConstants.SOL_SOCKET,
                    OsConstants.SO_RCVTIMEO,
                    StructTimeval.fromMillis(3000));
            ParcelFileDescriptor[] wakePipe = ParcelFileDescriptor.createPipe();
            wakeRead = wakePipe[0];
            wakeWrite = wakePipe[1];
        } catch (ErrnoException | IOException e) {
            // Returning here leaves the poll entries without events and leaves wakeWrite null.
            // readFrame then never reaches awaitInput, and wakeReader does nothing.
            timedReadFallback = true;
            Log.w("Qcom32VolteIms", "Using timed socket reads: "
                    + e.getClass().getSimpleName());
            return;
        }
        socketPoll.events = (short) OsConstants.POLLIN;
        wakePoll.fd = wakeRead.getFileDescriptor();
        wakePoll.events = (short) OsConstants.POLLIN;
    }

    @Override
    public int peerUid() throws IOException {
        return socket.getPeerCredentials().getUid();
    }

    @Override
    public int peerPid() throws IOException {
        return socket.getPeerCredentials().getPid();
    }

    @Override
    public InputStream inputStream() throws IOException {
        return socket.getInputStream();
    }

    @Override
    public OutputStream outputStream() throws IOException {
        return socket.getOutputStream();
    }

    @Override
    public byte[] readFrame(final InputStream input, final int timeoutMs) throws IOException {
        if (timedReadFallback) {
            return RilImsWire.receiveRawFrameOrNull(
                    input, socket::setSoTimeout, Math.max(1, Math.min(400, timeoutMs)), 3000);
        }
        // Null means the wait timed out, or was woken with no socket data.
        return awaitInput(timeoutMs) ? RilImsWire.readFrame(input) : null;
    }

    private boolean awaitInput(final int timeoutMs) throws IOException {
        synchronized (this) {
            // A closed transport fails before polling, so the reader loop gets an IOException
            // instead of waiting on a closed descriptor.
            if (wakeWrite == null) {
                throw new IOException("IMS transport closed");
            }
            polling = true;
        }

        try {
            // Blocks on both descriptors at once. ready counts descriptors with events, and 0
            // means the timeout expired.
            final int ready = Os.poll(pollFds, timeoutMs);
            if (ready == 0) {
                return false;
            }
            if (wakePoll.revents != 0) {
                synchronized (this) {
                    if (wakeWrite == null) {
                        throw new IOException("IMS transport closed");
                    }
                    // Reads only when a byte was written, so this never blocks on an empty pipe.
                    // Clearing the flag lets the next wakeReader write again.
                    if (wakePending) {
                        Os.read(wakePoll.fd, wakeByte, 0, 1);
                        wakePending = false;
                    }
                }
            }
            // Any event on the socket, including hang-up or error, counts as input so that
            // readFrame surfaces it. A wake alone returns false.
            return socketPoll.revents != 0;
        } catch (ErrnoException e) {
            throw new IOException("IMS reader poll failed", e);
        } finally {
            synchronized (this) {
                polling = false;
                // If close ran during the poll it skipped the read end, so the read end is closed
                // here instead.
                if (wakeWrite == null) {
                    closeWakeRead();
                }
            }
        }
    }

    @Override
    public synchronized void wakeReader() throws IOException {
        // Repeated wakes before the reader drains the pipe add no bytes. After close this does
        // nothing.
        if (wakeWrite == null || wakePending) {
            return;
        }
        try {
            Os.write(wakeWrite.getFileDescriptor(), wakeByte, 0, 1);
            wakePending = true;
        } catch (ErrnoException e) {
            throw new IOException("Could not wake IMS reader", e);
        }
    }

    @Override
    public synchronized void close() {
        // Shutting down input first makes a read that is blocked on the socket return.
        try { socket.shutdownInput(); } catch (IOException ignored) { }
        try { socket.close(); } catch (IOException ignored) { }
        if (wakeWrite != null) {
            try { wakeWrite.close(); } catch (IOException ignored) { }
            wakeWrite = null;
        }
        // While a poll is still using the read end, awaitInput's finally block closes it.
        if (!polling) {
            closeWakeRead();
        }
    }

    private void closeWakeRead() {
        if (wakeRead == null) {
            return;
        }
        try { wakeRead.close(); } catch (IOException ignored) { }
        wakeRead = null;
    }
}
