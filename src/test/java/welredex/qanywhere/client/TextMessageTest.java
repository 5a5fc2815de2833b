/*
 * Checks text messages and the manager lifecycle. It covers round trips of headers and properties,
 * writing and reading the text body in pieces, property type conversion, and creating a manager
 * from a property map. It also checks the error codes for using a manager that is not open or is
 * already closed. The static helpers assertCode and open are shared by the other test classes.
 */
package welredex.qanywhere.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class TextMessageTest {

    /**
     * Fails unless the call throws QAException, and then compares its error code with the expected
     * one.
     */
    static void assertCode(int code, Executable call) {
        assertEquals(code, assertThrows(QAException.class, call).getErrorCode());
    }

    /**
     * Opens a manager on the given store id with implicit acknowledgement.
     */
    static QAManager open(String session) throws QAException {
        QAManager mgr = QAManagerFactory.getInstance().createQAManager(session);
        mgr.open(AcknowledgementMode.IMPLICIT_ACKNOWLEDGEMENT);
        return mgr;
    }

    @Test
    void textMessageIsSentAndReceivedWithItsHeadersAndProperty() throws QAException {
        QAManager sender = open("text-send");
        QATextMessage msg = sender.createTextMessage();
        // A new message has no ID until it is put.
        assertNull(msg.getMessageID());
        assertEquals(QAMessage.DEFAULT_PRIORITY, msg.getPriority());
        msg.setText("hello");
        msg.setIntProperty("count", 3);
        msg.setReplyToAddress("replies");
        msg.setInReplyToID("ID:earlier");
        msg.setPriority(7);
        long before = System.currentTimeMillis();
        sender.putMessage("inbox", msg);
        sender.close();

        // A manager created again on the session name finds the message left there.
        QAManager receiver = open("text-send");
        // The queue can be named with this store's id as a prefix. The bare name "inbox" reaches
        // the same queue below, and the message still reports the address "inbox" as it was put.
        QATextMessage got = (QATextMessage)receiver.getMessageNoWait("text-send\\inbox");
        assertEquals("hello", got.getText());
        assertEquals(3, got.getIntProperty("count"));
        // The ID was filled in on the sender's own message object by putMessage.
        assertNotNull(msg.getMessageID());
        assertEquals(msg.getMessageID(), got.getMessageID());
        assertEquals("inbox", got.getAddress());
        assertEquals("replies", got.getReplyToAddress());
        assertEquals("ID:earlier", got.getInReplyToID());
        assertEquals(7, got.getPriority());
        assertFalse(got.getRedelivered());
        // Put without a time to live, so there is no expiration.
        assertNull(got.getExpiration());
        assertTrue(Math.abs(got.getTimestamp().getTime() - before) < 5000);
        // Implicit acknowledgement removed it: the queue is empty now.
        assertNull(receiver.getMessageNoWait("inbox"));
        receiver.close();
    }

    @Test
    void textIsWrittenPaddedAndReadInPieces() throws QAException {
        QAManager mgr = open("text-body");
        QATextMessage msg = mgr.createTextMessage();
        msg.setText("ab");
        msg.writeText("cd");
        msg.writeText("efgh", 2);
        // Offset 1 and length 4 asks for more than "xyz" holds. Only "yz" is written and the text
        // is padded with two spaces to the asked length, giving "abcdefyz  ", 10 characters.
        msg.writeText("xyz", 1, 4);
        assertEquals("abcdefyz  ", msg.getText());
        assertEquals(10, msg.getTextLength());
        assertEquals("abcd", msg.readText(4));
        // Asking for 100 characters returns only the 6 that remain.
        assertEquals("efyz  ", msg.readText(100));
        // At the end of the text, readText returns null.
        assertNull(msg.readText(1));
        msg.setText("new");
        // setText replaces the body and starts reading again from its first character.
        assertEquals("ne", msg.readText(2));
        mgr.close();
    }

    @Test
    void propertiesConvertOnlyWhereTheValueConverts() throws QAException {
        QAManager mgr = open("text-props");
        QATextMessage msg = mgr.createTextMessage();
        msg.setByteProperty("b", (byte)-5);
        msg.setFloatProperty("f", 1.5f);
        msg.setStringProperty("s", "300");
        msg.setBooleanProperty("z", true);
        // A byte widens to long, a float to double, and any of them formats as a string; the
        // string "300" parses as an int and as a float.
        assertEquals(-5L, msg.getLongProperty("b"));
        assertEquals("-5", msg.getStringProperty("b"));
        assertEquals(1.5, msg.getDoubleProperty("f"));
        assertEquals("1.5", msg.getStringProperty("f"));
        assertEquals(300, msg.getIntProperty("s"));
        assertEquals(300.0f, msg.getFloatProperty("s"));
        assertEquals("true", msg.getStringProperty("z"));
        assertEquals(PropertyType.STRING, msg.getPropertyType("s"));
        assertEquals(PropertyType.BYTE, msg.getPropertyType("b"));

        // The same "300" is refused as a byte. A float is refused as an int and a byte as a
        // boolean.
        assertCode(QAException.COMMON_INVALID_PROPERTY, () -> msg.getByteProperty("s"));
        assertCode(QAException.COMMON_INVALID_PROPERTY, () -> msg.getIntProperty("f"));
        assertCode(QAException.COMMON_INVALID_PROPERTY, () -> msg.getBooleanProperty("b"));
        assertCode(QAException.COMMON_INVALID_PROPERTY, () -> msg.getIntProperty("absent"));
        assertNull(msg.getStringProperty("absent"));

        msg.setStringProperty("s", "TRUE");
        // "TRUE" in upper case still reads as boolean true.
        assertTrue(msg.getBooleanProperty("s"));
        String[] names = msg.getPropertyNames();
        // The names come back in no fixed order, so they are sorted before comparing.
        Arrays.sort(names);
        assertArrayEquals(new String[] {"b", "f", "s", "z"}, names);
        msg.clearProperties();
        assertFalse(msg.propertyExists("b"));
        assertEquals(0, msg.getPropertyNames().length);
        mgr.close();
    }

    @Test
    void longStringPropertyIsReadWhole() throws QAException {
        QAManager mgr = open("text-long");
        QATextMessage msg = mgr.createTextMessage();
        // A 600-character value is read back whole.
        String value = "0123456789".repeat(60);
        msg.setStringProperty("long", value);
        msg.setStringProperty("empty", "");
        assertEquals(value, msg.getStringProperty("long"));
        // An empty string stays empty and does not become null.
        assertEquals("", msg.getStringProperty("empty"));
        mgr.close();
    }

    @Test
    void managerFromPropertiesTakesTheIdAndRefusesOtherKeys() throws QAException {
        QAManager named = open("text-map");
        QATextMessage msg = named.createTextMessage();
        msg.setText("by map");
        named.putMessage("q", msg);
        named.close();

        Map props = new HashMap();
        // The "id" key names the store just as the string argument does, so this manager finds the
        // message left by the one above.
        props.put("id", "text-map");
        QAManager byMap = QAManagerFactory.getInstance().createQAManager(props);
        byMap.open(AcknowledgementMode.IMPLICIT_ACKNOWLEDGEMENT);
        assertEquals("by map", ((QATextMessage)byMap.getMessageNoWait("q")).getText());
        byMap.close();

        // Any key other than "id" makes creation fail.
        assertCode(QAException.COMMON_INVALID_PROPERTY, () -> QAManagerFactory.getInstance()
                .createQAManager(Collections.singletonMap("colour", "red")));
    }

    @Test
    void storeWorkNeedsAnOpenManager() throws QAException {
        QAManager mgr = QAManagerFactory.getInstance().createQAManager();
        // A message can be created before open; only store work needs the manager opened.
        QATextMessage msg = mgr.createTextMessage();
        assertCode(QAException.COMMON_MSG_STORE_NOT_INITIALIZED, () -> mgr.putMessage("q", msg));
        // Mode 7 is not an acknowledgement mode. The failed open still leaves the manager able to
        // open with a valid mode on the next line.
        assertCode(QAException.COMMON_OPEN_ERROR, () -> mgr.open((short)7));
        mgr.open(AcknowledgementMode.EXPLICIT_ACKNOWLEDGEMENT);
        assertEquals(AcknowledgementMode.EXPLICIT_ACKNOWLEDGEMENT, mgr.getMode());
        // An unknown queue gives null, not an error.
        assertNull(mgr.getMessageNoWait("nothing-here"));
        assertCode(QAException.COMMON_NO_DEST_ERROR, () -> mgr.putMessage(null, msg));
        mgr.close();
        // After close, the error is MANAGER_CLOSED rather than the not-initialized code seen
        // before open.
        assertCode(QAException.MANAGER_CLOSED, () -> mgr.getMessageNoWait("q"));
    }
}
