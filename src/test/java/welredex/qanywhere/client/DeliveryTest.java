/*
 * Checks how messages reach receivers: blocking and timed receives, listeners driven after start,
 * browsing, expiry and explicit acknowledgement with recover. The helpers build default-priority
 * text messages and read a body back, giving null for a missing message. The Recorder listener
 * pushes every body or exception into one queue, so a test can wait for deliveries in the order
 * they happened.
 */
package welredex.qanywhere.client;

import static org.junit.jupiter.api.Assertions.*;
import static welredex.qanywhere.client.TextMessageTest.open;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class DeliveryTest {

    static QATextMessage text(QAManagerBase mgr, String body, int priority) throws QAException {
        QATextMessage msg = mgr.createTextMessage();
        msg.setText(body);
        msg.setPriority(priority);
        return msg;
    }

    static void put(QAManagerBase mgr, String queue, String... bodies) throws QAException {
        for (String body : bodies) {
            mgr.putMessage(queue, text(mgr, body, QAMessage.DEFAULT_PRIORITY));
        }
    }

    /**
     * Null passes through, so a receive that finds nothing can be compared straight with null.
     */
    static String body(QAMessage msg) throws QAException {
        return msg == null ? null : ((QATextMessage)msg).getText();
    }

    @Test
    void blockingReceiveReturnsAMessagePutFromAnotherThread() throws Exception {
        QAManager mgr = open("delivery-blocking");
        mgr.start();
        // The timed receive returns null after 100 ms on the empty queue. The untimed getMessage
        // below then has to block until the other thread puts.
        assertNull(mgr.getMessageTimeout("q", 100));
        Thread sender = new Thread(() -> {
            try {
                // Delaying the put makes getMessage wait instead of finding the message already
                // there.
                Thread.sleep(100);
                put(mgr, "q", "late");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        sender.start();
        assertEquals("late", body(mgr.getMessage("q")));
        sender.join();
        mgr.close();
    }

    /**
     * Listener that records each delivered body, or the exception raised while reading it, in
     * arrival order.
     */
    static class Recorder implements QAMessageListener {
        final BlockingQueue<Object> seen = new LinkedBlockingQueue<>();

        public void onMessage(QAMessage msg) {
            try {
                seen.add(body(msg));
            } catch (QAException e) {
                seen.add(e);
            }
        }

        public void onException(QAException e, QAMessage msg) {
            seen.add(e);
        }

        Object next() throws InterruptedException {
            // Waits at most 5 seconds and returns null on timeout, so a delivery that never
            // happens fails the assertion instead of hanging the test.
            return seen.poll(5, TimeUnit.SECONDS);
        }
    }

    @Test
    void listenerReceivesEachMessageAndIsAcknowledgedInImplicitMode() throws Exception {
        QAManager mgr = open("delivery-listener");
        Recorder listener = new Recorder();
        // The listener is registered before start and is only handed messages once the manager is
        // started.
        mgr.setMessageListener("q", listener);
        assertSame(listener, mgr.getMessageListener("q"));
        mgr.start();
        put(mgr, "q", "one", "two");
        assertEquals("one", listener.next());
        assertEquals("two", listener.next());
        // Setting null removes the listener, as the following null lookup shows.
        mgr.setMessageListener("q", null);
        assertNull(mgr.getMessageListener("q"));
        mgr.close();
        // Closing puts back what is unacknowledged, so nothing may come back here.
        QAManager again = open("delivery-listener");
        assertNull(again.getMessageNoWait("q"));
        again.close();
    }

    @Test
    void listenerThatThrowsDoesNotStopThePoller() throws Exception {
        QAManager mgr = open("delivery-throwing");
        Recorder listener = new Recorder() {
            public void onMessage(QAMessage msg) {
                super.onMessage(msg);
                // The exception is thrown after the body is recorded. Getting "two" afterwards
                // shows that the failure did not stop delivery.
                throw new IllegalStateException("listener failed");
            }
        };
        mgr.setMessageListener("q", listener);
        mgr.start();
        put(mgr, "q", "one", "two");
        assertEquals("one", listener.next());
        assertEquals("two", listener.next());
        // A timed receive on another queue still works after the listener failures.
        assertNull(mgr.getMessageTimeout("other", 100));
        mgr.close();
    }

    @Test
    void failedReceiveReachesOnException() throws Exception {
        // Never opened, so the poller's receive fails and the error is passed to onException
        // rather than thrown.
        QAManager notOpen = QAManagerFactory.getInstance().createQAManager("delivery-failed");
        Recorder listener = new Recorder();
        notOpen.setMessageListener("q", listener);
        notOpen.start();
        QAException e = (QAException)listener.next();
        assertEquals(QAException.COMMON_MSG_STORE_NOT_INITIALIZED, e.getErrorCode());
        notOpen.close();
    }

    @Test
    void browseShowsWaitingMessagesInReceiveOrderAndRemovesNone() throws QAException {
        QAManager mgr = open("delivery-browse");
        mgr.putMessage("q", text(mgr, "low", 1));
        mgr.putMessage("q", text(mgr, "high-old", 9));
        mgr.putMessage("q", text(mgr, "mid", 4));
        mgr.putMessage("q", text(mgr, "high-new", 9));
        List<String> seen = new ArrayList<>();
        for (Iterator i = mgr.browse("q"); i.hasNext();) {
            seen.add(body((QAMessage)i.next()));
        }
        // Higher priority comes first, and equal priorities keep put order: the two 9s, then 4,
        // then 1.
        assertEquals(List.of("high-old", "high-new", "mid", "low"), seen);

        Iterator stale = mgr.browse("q");
        mgr.browse("other");
        // Starting a new browse invalidates the earlier iterator, so using it throws.
        assertThrows(IllegalStateException.class, stale::hasNext);

        // Receiving still yields the browsed messages, so browsing removed none.
        assertEquals("high-old", body(mgr.getMessageNoWait("q")));
        assertEquals("high-new", body(mgr.getMessageNoWait("q")));
        mgr.close();
    }

    @Test
    void expiredMessageIsNeitherReceivedNorBrowsed() throws Exception {
        QAManager mgr = open("delivery-ttl");
        QATextMessage brief = text(mgr, "brief", 9);
        long before = System.currentTimeMillis();
        // The brief message has priority 9 and would come first if it were still alive. The 100 ms
        // sleep below passes its 50 ms lifetime.
        mgr.putMessageTimeToLive("q", brief, 50);
        mgr.putMessageTimeToLive("q", text(mgr, "lasting", 1), 60000);
        long expires = brief.getExpiration().getTime();
        // The expiration is put time plus the time to live, so it must be at least 50 ms after
        // before; 5000 ms is only a slack bound.
        assertTrue(expires >= before + 50 && expires < before + 5000, "expires at " + expires);
        Thread.sleep(100);
        Iterator i = mgr.browse("q");
        assertEquals("lasting", body((QAMessage)i.next()));
        assertFalse(i.hasNext());
        assertEquals("lasting", body(mgr.getMessageNoWait("q")));
        assertNull(mgr.getMessageNoWait("q"));
        mgr.close();
    }

    @Test
    void explicitAcknowledgementRemovesAndRecoverRedelivers() throws QAException {
        QAManager mgr = QAManagerFactory.getInstance().createQAManager("delivery-explicit");
        mgr.open(AcknowledgementMode.EXPLICIT_ACKNOWLEDGEMENT);
        put(mgr, "q", "a", "b", "c", "d");
        mgr.getMessageNoWait("q");
        QAMessage b = mgr.getMessageNoWait("q");
        QAMessage c = mgr.getMessageNoWait("q");
        // Acknowledges a and b, which were received up to and including b; c stays unacknowledged.
        mgr.acknowledgeUntil(b);
        // Recover puts c back, so the next receive returns c marked redelivered. The earlier c
        // object keeps its false flag.
        mgr.recover();
        QAMessage again = mgr.getMessageNoWait("q");
        assertEquals("c", body(again));
        assertTrue(again.getRedelivered());
        assertFalse(c.getRedelivered());
        mgr.acknowledge(again);
        assertEquals("d", body(mgr.getMessageNoWait("q")));
        mgr.acknowledgeAll();
        // Everything was acknowledged, so recover has nothing to put back and the queue stays
        // empty.
        mgr.recover();
        assertNull(mgr.getMessageNoWait("q"));

        put(mgr, "q", "e");
        mgr.getMessageNoWait("q");
        // e was received but not acknowledged, so closing puts it back and the reopened manager
        // gets it as redelivered.
        mgr.close();
        QAManager reopened = open("delivery-explicit");
        QAMessage e = reopened.getMessageNoWait("q");
        assertEquals("e", body(e));
        assertTrue(e.getRedelivered());
        reopened.close();
    }
}
