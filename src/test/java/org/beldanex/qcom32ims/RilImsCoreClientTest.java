/*
 * Tests how the client tracks requests against an in-memory link: call syncs merged while one is
 * in flight, pending requests failed on a drop, restart behaviour and the failure callback on a
 * client that never started. Each test except the last starts a connected client in connect() and
 * stops it afterwards.
 */
package org.beldanex.qcom32ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The client's request bookkeeping against an in-memory link. */
public class RilImsCoreClientTest {
    private final FakeRildTransport link = new FakeRildTransport();
    private final CountDownLatch connected = new CountDownLatch(1);
    private RilImsCoreClient client;

    @Before
    public void connect() throws InterruptedException {
        client = new RilImsCoreClient(() -> link, FakeRildTransport.quietListener(connected));
        client.start();
        assertTrue(connected.await(5, TimeUnit.SECONDS));
    }

    @After
    public void stop() {
        client.stop();
    }

    @Test
    public void overlappingCallSyncsAreMergedIntoOneMore() throws InterruptedException {
        // The client sends a call sync, id 6, on its own once connected. The test holds it
        // unanswered to create overlap.
        RilImsWire.Frame first = link.next(6);
        client.requestCallSync();
        client.requestCallSync();
        client.requestCallSync();
        // Three requests made while the first is outstanding send nothing yet.
        assertFalse(link.sends(6, 300));
        // Answering the first releases exactly one more sync, which stands for all three.
        link.reply(first, 0);
        RilImsWire.Frame merged = link.next(6);
        link.reply(merged, 0);
        assertFalse(link.sends(6, 300));
    }

    @Test
    public void pendingRequestsFailWithErrorOneWhenTheLinkDrops() throws InterruptedException {
        List<Integer> errors = new ArrayList<>();
        CountDownLatch failed = new CountDownLatch(1);
        // Hold is sent as request 37 and left unanswered.
        client.sendHold(1, frame -> {
            errors.add(frame.error);
            failed.countDown();
        });
        link.next(37);
        // After close, readFrame throws, and the pending hold completes with error 1.
        link.close();
        assertTrue(failed.await(5, TimeUnit.SECONDS));
        assertEquals(List.of(1), errors);
    }

    @Test(timeout = 10_000)
    public void aStartRightAfterStopLeavesOneSupervisor() throws InterruptedException {
        AtomicInteger links = new AtomicInteger();
        // The latch counts two connects. The busy wait leaves once the first has happened.
        CountDownLatch up = new CountDownLatch(2);
        RilImsCoreClient restarted = new RilImsCoreClient(() -> {
            links.incrementAndGet();
            return new FakeRildTransport();
        }, FakeRildTransport.quietListener(up));
        restarted.start();
        while (up.getCount() == 2) Thread.sleep(10);
        restarted.stop();
        // A start that follows a stop at once must connect again without a leftover supervisor.
        restarted.start();
        assertTrue(up.await(5, TimeUnit.SECONDS));
        Thread.sleep(1500);
        restarted.stop();
        // 1.5 s after the second connect, only two links have been requested, so no second
        // supervisor opened a third.
        assertEquals(2, links.get());
    }

    @Test
    public void failCauseQueryReportsOnceWhenItCannotBeSent() {
        // This client is never started, so the query cannot be sent.
        RilImsCoreClient idle = new RilImsCoreClient(() -> link, FakeRildTransport.quietListener(new CountDownLatch(1)));
        AtomicInteger results = new AtomicInteger();
        idle.queryLastCallFailCause((cause, error) -> {
            assertEquals(null, cause);
            assertEquals(1, error);
            results.incrementAndGet();
        });
        // The callback ran exactly once, before the query returned.
        assertEquals(1, results.get());
    }
}
