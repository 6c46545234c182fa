/*
 * STAND-IN Robolectric shadows for the kernel's local sockets, which Robolectric cannot open.
 * LocalSocket's connect to qmux_radio/rild_ims0 in the reserved namespace opens a loopback TCP
 * link to the radio daemon stand-in instead (its port comes from the system property it
 * publishes), and the peer credentials are the stand-in daemon's. The descriptor is not a real
 * one, so setting a receive timeout on it fails with EBADF as the kernel would, and
 * LocalSocketTransport takes its own timed-read path. Compiled with the tests only.
 */
package org.beldanex.qcom32ims.stubs;

import android.net.Credentials;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructTimeval;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

public final class ReservedLocalSocketShadows {
    private ReservedLocalSocketShadows() {
    }

    @Implements(LocalSocket.class)
    public static class ShadowRildLocalSocket {
        private Socket link;

        @Implementation
        protected void connect(LocalSocketAddress endpoint) throws IOException {
            String port = System.getProperty(RildIms0StandIn.PORT_PROPERTY);
            if (!"qmux_radio/rild_ims0".equals(endpoint.getName())
                    || endpoint.getNamespace() != LocalSocketAddress.Namespace.RESERVED
                    || port == null) {
                throw new IOException("connect failed: ENOENT (No such file or directory)");
            }
            link = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(port));
        }

        @Implementation
        protected void setSoTimeout(int timeout) throws IOException {
            link().setSoTimeout(timeout);
        }

        @Implementation
        protected InputStream getInputStream() throws IOException {
            return link().getInputStream();
        }

        @Implementation
        protected OutputStream getOutputStream() throws IOException {
            return link().getOutputStream();
        }

        @Implementation
        protected Credentials getPeerCredentials() throws IOException {
            RildIms0StandIn daemon = RildIms0StandIn.current;
            link();
            return new Credentials(daemon.peerPid(), daemon.peerUid(), daemon.peerUid());
        }

        @Implementation
        protected FileDescriptor getFileDescriptor() {
            return new FileDescriptor();
        }

        @Implementation
        protected void shutdownInput() throws IOException {
            link().shutdownInput();
        }

        @Implementation
        protected void close() throws IOException {
            if (link != null) link.close();
        }

        private Socket link() throws IOException {
            if (link == null) throw new IOException("socket not created");
            return link;
        }
    }

    @Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
    public static class ShadowSockoptLinux extends ShadowLinux {
        @Implementation
        protected void setsockoptTimeval(FileDescriptor fd, int level, int option, StructTimeval value)
                throws ErrnoException {
            if (!fd.valid()) {
                throw new ErrnoException("setsockopt", OsConstants.EBADF);
            }
        }
    }
}
