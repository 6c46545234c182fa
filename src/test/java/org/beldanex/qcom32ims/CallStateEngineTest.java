/*
 * Tests the call engine directly on an in-memory link: the test reads each request the client
 * sends and decides the reply. A proxy turns every session callback into a string in a queue, so
 * each check compares one line such as "onInitiatedFailed 338 17 ...". Incoming sessions reach the
 * test through the handler given to the engine, and call-list snapshots are fed in by hand.
 */
package org.beldanex.qcom32ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Session bookkeeping of the engine, with the test answering the client's requests. */
public class CallStateEngineTest {
    private final FakeRildTransport link = new FakeRildTransport();
    /**
     * Filled by the engine's incoming-call handler, once for each call it announces.
     */
    private final List<CallStateEngine.SessionHandle> incoming = new ArrayList<>();
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    private RilImsCoreClient client;
    private CallStateEngine engine;

    @Before
    public void connect() throws InterruptedException {
        CountDownLatch connected = new CountDownLatch(1);
        // The latch opens when the client reports the backend up, and connect() waits up to five
        // seconds for it.
        client = new RilImsCoreClient(() -> link, FakeRildTransport.quietListener(connected));
        engine = new CallStateEngine(client, (handle, waiting) -> incoming.add(handle));
        client.start();
        assertTrue(connected.await(5, TimeUnit.SECONDS));
    }

    @After
    public void stop() {
        client.stop();
    }

    /**
     * Installs a Proxy for every SessionCallbacks method that records the method name and its
     * arguments, separated by spaces. A call with no arguments records only the name, because args
     * is then null.
     */
    private CallStateEngine.SessionHandle recorded(CallStateEngine.SessionHandle handle) {
        handle.setCallbacks((CallStateEngine.SessionCallbacks) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {CallStateEngine.SessionCallbacks.class},
                (p, m, args) -> {
                    StringBuilder s = new StringBuilder(m.getName());
                    for (Object a : args == null ? new Object[0] : args) s.append(' ').append(a);
                    events.add(s.toString());
                    return null;
                }));
        return handle;
    }

    /**
     * Returns null after five seconds without an event, so a missing callback fails the
     * assertEquals that uses it.
     */
    private String event() throws InterruptedException {
        return events.poll(5, TimeUnit.SECONDS);
    }

    /**
     * Only the index, the state and the MT flag change between calls. The number stays fixed and
     * the optional cause is null.
     */
    private static RilImsWire.DriverCall call(int index, int state, boolean mt) {
        return new RilImsWire.DriverCall(index, state, mt, false, true, "13800138000", 0, "", 0,
                0, 2, 0, -1, Collections.emptyList(), null);
    }

    @Test
    public void outgoingCallWithNoDriverCallTimesOutWithTheQueriedCause() throws Exception {
        CallStateEngine.SessionHandle handle = recorded(engine.createOutgoingSession());
        handle.startOutgoing("10086", 0, 2);
        // Request 2 is answered with success and no payload, but no driver call appears yet, so
        // the session stays open.
        link.reply(link.next(2), 0);
        engine.onCallListSnapshot(Collections.emptyList(), true);
        assertEquals(1, engine.getActiveSessionCount());
        // Real time passes so the engine's wait for a driver call runs out. The next empty
        // snapshot then makes it send request 5, whose reply 0x08, 17 gives field 1 the value 17.
        Thread.sleep(3100);
        engine.onCallListSnapshot(Collections.emptyList(), true);
        link.reply(link.next(5), 0, 0x08, 17);
        assertEquals("onInitiatedFailed 338 17 rilErr=0,vendorCause=17", event());
        assertEquals(0, engine.getActiveSessionCount());
    }

    @Test
    public void hangUpBeforeTheCallIsBoundCancelsIt() throws Exception {
        CallStateEngine.SessionHandle handle = recorded(engine.createOutgoingSession());
        handle.startOutgoing("10086", 0, 2);
        // Terminating before any driver call is bound sends request 8, and the reason 501 passes
        // through unchanged.
        handle.terminate(501);
        link.reply(link.next(8), 0);
        assertEquals("onTerminated 501 0 cancelled_before_bind", event());
        assertEquals(0, engine.getActiveSessionCount());
    }

    @Test
    public void rejectedCallIndexIsHungUpAndNotAnnouncedAgain() throws Exception {
        // State 4 on an MT call is announced as incoming.
        engine.onCallListSnapshot(List.of(call(2, 4, true)), true);
        assertEquals(1, incoming.size());
        CallStateEngine.SessionHandle handle = recorded(incoming.get(0));
        handle.rejectIncoming(504);
        // Bytes: 13 is field 1 as fixed32, then 2,0,0,0 little-endian; 42 is field 5 with length
        // 3; 8 is field 1 as a varint, and -10,3 is 0xf6 0x03, that is 118 + 3×128 = 502.
        RilImsWire.Frame hangup = link.next(4);
        // fixed32 index 2, then the nested reason 502 (user reject).
        assertEquals("[13, 2, 0, 0, 0, 42, 3, 8, -10, 3]", java.util.Arrays.toString(hangup.payload()));
        // The same index in a later snapshot is neither announced again nor dropped while its
        // hangup is still unanswered.
        engine.onCallListSnapshot(List.of(call(2, 4, true)), true);
        assertEquals(1, incoming.size());
        link.reply(hangup, 0);
        assertEquals("onInitiatedFailed 143 502 user_rejected", event());
    }
}
