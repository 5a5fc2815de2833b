/*
 * Checks transactional managers: puts become visible and receives become final only on commit, and
 * rollback drops puts and returns receives marked redelivered. Closing without a commit acts as a
 * rollback. A listener's delivery on such a manager also waits on commit or rollback.
 */
package welredex.qanywhere.client;

import static org.junit.jupiter.api.Assertions.*;
import static welredex.qanywhere.client.DeliveryTest.body;
import static welredex.qanywhere.client.DeliveryTest.put;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TransactionTest {

    /**
     * Opens a transactional manager on the given store id.
     */
    static QATransactionalManager open(String session) throws QAException {
        QATransactionalManager mgr = QAManagerFactory.getInstance().createQATransactionalManager(session);
        mgr.open();
        return mgr;
    }

    @Test
    void commitSendsPutsAndRemovesReceives() throws QAException {
        QATransactionalManager mgr = open("trans-commit");
        assertEquals(AcknowledgementMode.TRANSACTIONAL, mgr.getMode());
        put(mgr, "q", "first");
        // The put is not committed yet, so the queue still looks empty.
        assertNull(mgr.getMessageNoWait("q"));
        mgr.commit();
        assertEquals("first", body(mgr.getMessageNoWait("q")));
        mgr.commit();
        // The receive was already committed, so this rollback has nothing to return.
        mgr.rollback();
        assertNull(mgr.getMessageNoWait("q"));
        mgr.close();
    }

    @Test
    void rollbackDropsPutsAndPutsReceivesBack() throws QAException {
        Map props = new HashMap();
        props.put("id", "trans-rollback");
        // The null key does not stop creation, and the "id" entry still names the store.
        props.put(null, "skipped");
        QATransactionalManager mgr = QAManagerFactory.getInstance().createQATransactionalManager(props);
        mgr.open();
        put(mgr, "q", "kept");
        mgr.commit();
        put(mgr, "q", "dropped");
        QAMessage got = mgr.getMessageNoWait("q");
        assertEquals("kept", body(got));
        assertFalse(got.getRedelivered());
        mgr.rollback();
        QAMessage again = mgr.getMessageNoWait("q");
        assertEquals("kept", body(again));
        assertTrue(again.getRedelivered());
        // The queue is empty here, which shows that "dropped" was discarded by the rollback.
        assertNull(mgr.getMessageNoWait("q"));
        // Closing uncommitted rolls back.
        mgr.close();
        QATransactionalManager reopened = open("trans-rollback");
        assertEquals("kept", body(reopened.getMessageNoWait("q")));
        reopened.close();
    }

    @Test
    void listenerOnTransactionalManagerIsLeftToCommit() throws Exception {
        QATransactionalManager mgr = open("trans-listener");
        DeliveryTest.Recorder listener = new DeliveryTest.Recorder();
        mgr.setMessageListener("q", listener);
        mgr.start();
        put(mgr, "q", "held");
        mgr.commit();
        // The put reaches the listener only after commit.
        assertEquals("held", listener.next());
        mgr.stop();
        // The listener's receive was never committed, so rollback puts "held" back for the receive
        // below.
        mgr.rollback();
        assertEquals("held", body(mgr.getMessageNoWait("q")));
        mgr.close();
    }
}
