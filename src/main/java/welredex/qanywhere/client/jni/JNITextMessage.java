package welredex.qanywhere.client.jni;

import welredex.qanywhere.client.QAException;
import welredex.qanywhere.client.QATextMessage;

/**
 * Text message wrapper. The native text-message pointer is converted to its base message pointer
 * for JNIMessage.
 */
public class JNITextMessage extends JNIMessage implements QATextMessage {
	static {
		System.loadLibrary(JNIDefaults.LIBRARY_NAME);
		// Calls this class's own initIDs. JNIMessage's static block has already run, because a
		// superclass is always initialized before its subclass.
		initIDs();
	}
	private static native long getBase(long message) throws QAException;
	private static native void initIDs();

	/** Gets the message text.
	 * 
	 * @return The message text.
	 */
	public native String getText() throws QAException;

	public native long getTextLength() throws QAException;
	
	/** Gets a portion of the message text, reading from the current position.
	 * 
	 * @param maxLen The maximum number of chars to read.
	 * @return The message text of maximum length maxLen.
	 */
	public native String readText(int maxLen) throws QAException;
	
	public native void setText(String val) throws QAException;

	/** Writes the whole of val to the message text.
	 * 
	 * @param val The text to write to the message.
	 */
	public void writeText(String val) throws QAException {
		// A null val throws NullPointerException here, before any native call.
		writeText(val, 0, val.length());
	}
	
	/** Writes the first len chars of val to the message text.
	 * 
	 * @param val The text to write to the message.
	 * @param len The number of chars to write.
	 */	
	public void writeText(String val, int len) throws QAException {
		writeText(val, 0, len);
	}
	
	/** Writes len chars of val, starting at offset, to the message text.
	 * 
	 * @param val The text to write to the message.
	 * @param offset The position to start writing from.
	 * @param len The number of chars to write.
	 */	
	public native void writeText(String val, int offset, int len) throws QAException;
	
	JNITextMessage(long msgPointer, JNIManagerBase mgr) throws QAException {
		// getBase runs before the superclass constructor, so JNIMessage only ever holds the base
		// pointer.
		super(getBase(msgPointer), mgr);
	}
}
