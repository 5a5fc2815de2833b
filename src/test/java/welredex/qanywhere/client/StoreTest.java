/*
 * Checks store-level behaviour. Typed store properties survive from one manager to the next on the
 * same store id and convert between types. A queue address that starts with another store id and a
 * backslash is held as outgoing until triggerSendReceive moves it there. Queue-depth counts leave
 * out expired messages and reject bad filters or a manager without an id. The main method lets a
 * child JVM call log so the test can capture what reaches standard error.
 */
package welredex.qanywhere.client;

import static org.junit.jupiter.api.Assertions.*;
import static welredex.qanywhere.client.DeliveryTest.body;
import static welredex.qanywhere.client.DeliveryTest.put;
import static welredex.qanywhere.client.TextMessageTest.assertCode;
import static welredex.qanywhere.client.TextMessageTest.open;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class StoreTest {

    @Test
    void storePropertiesAreKeptForTheSession() throws QAException {
        QAManager writer = open("store-props");
        writer.setBooleanStoreProperty("z", true);
        writer.setByteStoreProperty("b", (byte)7);
        writer.setShortStoreProperty("s", (short)-8);
        writer.setIntStoreProperty("i", 9);
        writer.setLongStoreProperty("l", 10L);
        writer.setFloatStoreProperty("f", 0.5f);
        writer.setDoubleStoreProperty("d", 0.25);
        writer.setStringStoreProperty("str", "42");
        writer.close();

        QAManager reader = open("store-props");
        assertTrue(reader.getBooleanStoreProperty("z"));
        assertEquals(7, reader.getByteStoreProperty("b"));
        assertEquals(-8, reader.getShortStoreProperty("s"));
        assertEquals(9, reader.getIntStoreProperty("i"));
        assertEquals(10L, reader.getLongStoreProperty("l"));
        assertEquals(0.5f, reader.getFloatStoreProperty("f"));
        assertEquals(0.25, reader.getDoubleStoreProperty("d"));
        assertEquals("42", reader.getStringStoreProperty("str"));
        // The string "42" reads as a long, the int reads as a long, and the double reads as the
        // string "0.25".
        assertEquals(42L, reader.getLongStoreProperty("str"));
        assertEquals(9L, reader.getLongStoreProperty("i"));
        assertEquals("0.25", reader.getStringStoreProperty("d"));
        // A missing property gives null as a string but throws as an int.
        assertNull(reader.getStringStoreProperty("absent"));
        assertCode(QAException.COMMON_INVALID_PROPERTY, () -> reader.getIntStoreProperty("absent"));
        // The long value 10 is still refused as a short; conversion is allowed by type, not by
        // whether the value fits.
        assertCode(QAException.COMMON_INVALID_PROPERTY, () -> reader.getShortStoreProperty("l"));
        reader.close();
    }

    @Test
    void sendReceiveCarriesMessagesToTheOtherStore() throws QAException {
        QAManager sender = open("store-sender");
        QAManager receiver = open("store-receiver");
        // The address names the other store, so the message counts as outgoing. The next put names
        // this store's own id, so it counts as incoming on the queue "local".
        put(sender, "store-receiver\\inbox", "across");
        put(sender, "store-sender\\local", "here");
        assertEquals(1, sender.getQueueDepth(QueueDepthFilter.OUTGOING));
        assertEquals(1, sender.getQueueDepth("store-receiver\\inbox", QueueDepthFilter.OUTGOING));
        assertEquals(1, sender.getQueueDepth("local", QueueDepthFilter.INCOMING));
        // ALL counts both: 1 outgoing plus 1 incoming.
        assertEquals(2, sender.getQueueDepth(QueueDepthFilter.ALL));
        assertNull(receiver.getMessageNoWait("inbox"));

        // Moves the outgoing message into the receiver's store. The sender is left with only its
        // local message, so ALL drops from 2 to 1.
        sender.triggerSendReceive();
        assertEquals(0, sender.getQueueDepth(QueueDepthFilter.OUTGOING));
        assertEquals(1, sender.getQueueDepth(QueueDepthFilter.ALL));
        assertEquals(1, receiver.getQueueDepth("inbox", QueueDepthFilter.INCOMING));
        QAMessage got = receiver.getMessageNoWait("inbox");
        assertEquals("across", body(got));
        // The received message keeps the full address it was put to, store prefix included.
        assertEquals("store-receiver\\inbox", got.getAddress());
        assertEquals(0, receiver.getQueueDepth(QueueDepthFilter.INCOMING));
        sender.close();
        receiver.close();
    }

    @Test
    void queueDepthLeavesOutExpiredAndRefusesBadArguments() throws Exception {
        QAManager mgr = open("store-depth");
        mgr.putMessageTimeToLive("q", mgr.createTextMessage(), 20);
        put(mgr, "q", "lasting");
        Thread.sleep(60);
        // The 20 ms message has expired after 60 ms, so only "lasting" is counted.
        assertEquals(1, mgr.getQueueDepth("q", QueueDepthFilter.ALL));
        assertCode(QAException.COMMON_GETQUEUEDEPTH_ERROR_INVALID_ARG,
                () -> mgr.getQueueDepth((short)3));
        mgr.close();

        // Created without an id, the manager can still open, but it has no store id for
        // getQueueDepth to use.
        QAManager noId = QAManagerFactory.getInstance().createQAManager();
        noId.open(AcknowledgementMode.IMPLICIT_ACKNOWLEDGEMENT);
        assertCode(QAException.COMMON_GETQUEUEDEPTH_ERROR_NO_STORE_ID,
                () -> noId.getQueueDepth(QueueDepthFilter.ALL));
        noId.close();
    }

    /**
     * Entry point for the child JVM started below. It opens the "store-log" store and writes
     * args[0] through the manager's log call.
     */
    public static void main(String[] args) throws QAException {
        QAManager mgr = open("store-log");
        ((welredex.qanywhere.client.jni.JNIManagerBase)mgr).log(args[0]);
        mgr.close();
    }

    @Test
    void logWritesTheLineToStandardError() throws Exception {
        // Starts the same java binary with the same library path and class path, so the child
        // loads the same native code and classes as this test.
        Process child = new ProcessBuilder(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-cp", System.getProperty("java.class.path"),
                StoreTest.class.getName(), "a line for the log").start();
        // Standard error is read to its end before waitFor, so the child cannot block on a full
        // pipe while the test waits for it to exit.
        String err = new String(child.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, child.waitFor());
        // The log text must appear as one whole line; the error output is shown if it does not.
        assertTrue(err.lines().anyMatch("a line for the log"::equals), err);
    }
}
