/*
 * Checks the binary message body as a sequential stream. Values are written in order and must be
 * read back in the same order and with the same types. Reading from the received copy and then
 * calling reset must give the same values a second time. Reads that run past the end fail with an
 * end-of-message code, except the byte-array read, which returns a count. Strings longer than one
 * chunk must come back whole.
 */
package welredex.qanywhere.client;

import static org.junit.jupiter.api.Assertions.*;
import static welredex.qanywhere.client.TextMessageTest.assertCode;
import static welredex.qanywhere.client.TextMessageTest.open;

import org.junit.jupiter.api.Test;

class BinaryMessageTest {

    @Test
    void everyKindOfValueIsReadBackFromTheReceivedMessage() throws QAException {
        QAManager mgr = open("binary-kinds");
        QABinaryMessage msg = mgr.createBinaryMessage();
        msg.writeBoolean(true);
        msg.writeByte((byte)-2);
        msg.writeChar('\u00e9');
        msg.writeShort((short)-300);
        msg.writeInt(-70000);
        msg.writeLong(1L << 40);
        msg.writeFloat(2.5f);
        msg.writeDouble(-0.125);
        msg.writeString("h\u00e9llo");
        msg.writeBinary(new byte[] {1, 2, 3});
        // Only the first 2 bytes are written, so 4 and 5 follow 1, 2, 3.
        msg.writeBinary(new byte[] {4, 5, 6}, 2);
        // Offset 1 and length 2 write 8 and 9, so the binary section of the body is 1,2,3,4,5,8,9.
        msg.writeBinary(new byte[] {7, 8, 9}, 1, 2);
        mgr.putMessage("bin", msg);

        QABinaryMessage got = (QABinaryMessage)mgr.getMessageNoWait("bin");
        assertEquals(msg.getBodyLength(), got.getBodyLength());
        // Running the loop twice checks that reset rewinds reading to the start of the body.
        for (int pass = 0; pass < 2; pass++) {
            assertTrue(got.readBoolean());
            assertEquals((byte)-2, got.readByte());
            assertEquals('\u00e9', got.readChar());
            assertEquals((short)-300, got.readShort());
            assertEquals(-70000, got.readInt());
            assertEquals(1L << 40, got.readLong());
            assertEquals(2.5f, got.readFloat());
            assertEquals(-0.125, got.readDouble());
            assertEquals("h\u00e9llo", got.readString());
            byte[] buf = new byte[5];
            assertEquals(5, got.readBinary(buf));
            assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, buf);
            // Four bytes are asked for but only 8 and 9 remain, so the count is 2.
            assertEquals(2, got.readBinary(buf, 4));
            assertEquals(8, buf[0]);
            assertEquals(9, buf[1]);
            got.reset();
        }
        mgr.close();
    }

    @Test
    void readingPastTheEndThrows() throws QAException {
        QAManager mgr = open("binary-end");
        QABinaryMessage msg = mgr.createBinaryMessage();
        msg.writeShort((short)1);
        assertEquals(2, msg.getBodyLength());
        // Only 2 bytes exist, so a 4-byte read fails and, as the next read shows, leaves the
        // position where it was.
        assertCode(QAException.COMMON_UNEXPECTED_EOM_ERROR, msg::readInt);
        assertEquals(1, msg.readShort());
        assertCode(QAException.COMMON_UNEXPECTED_EOM_ERROR, msg::readBoolean);
        assertCode(QAException.COMMON_UNEXPECTED_EOM_ERROR, msg::readString);
        // At the end, a binary read returns 0 rather than throwing.
        assertEquals(0, msg.readBinary(new byte[4]));
        mgr.close();
    }

    @Test
    void stringsLongerThanOneChunkAreReadWhole() throws QAException {
        QAManager mgr = open("binary-long");
        QABinaryMessage msg = mgr.createBinaryMessage();
        // A 1000-character string; the second readString must start right after it, so the first
        // read must take all of it.
        String longer = "abcdefghij".repeat(100);
        msg.writeString(longer);
        msg.writeString("short");
        assertEquals(longer, msg.readString());
        assertEquals("short", msg.readString());
        mgr.close();
    }
}
