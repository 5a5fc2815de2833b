package welredex.qanywhere.client.jni;

import welredex.qanywhere.client.QAException;
import welredex.qanywhere.client.QAMessage;

import java.util.Calendar;
import java.util.Date;

/**
 * Wrapper around a native message pointer, which is freed in finalize.
 */
public class JNIMessage implements QAMessage {
	/* The C++ QAMessage pointer. */
	private long message;
	/* The manager this message belongs to. */
	private JNIManagerBase managerBase;
	private static native void initIDs();
	static {
		System.loadLibrary(JNIDefaults.LIBRARY_NAME);
		JNIMessage.initIDs();
	}
	
	/**
	 * @param message The C++ QAMessage* pointer.
	 * @param mgr The manager this message belongs to.
	 */
	protected JNIMessage(long message, JNIManagerBase mgr) {
		this.message = message;
		this.managerBase = mgr;
	}

	/** Clears the messages properties. */
	public native void clearProperties() throws QAException;
	
	/**
	 * Once the owning manager's finalizer has set finalized, the manager's nativeDelete is under
	 * way, so the message does not delete its native side. message is zeroed either way.
	 */
	protected void finalize() throws Throwable {
		try {
			if (!managerBase.finalized) {
				nativeDelete();
			}
		} finally {
			message = 0;
			super.finalize();
		}
	}
	
	private native void nativeDelete();

	/** Gets the queue address message is sent to.
	 * 
	 * @return The address message is sent to.
	 */
	public native String getAddress() throws QAException;

	
	/** Gets a boolean message property.
	 * 
	 * @param key the name or key of the property
	 * @return the boolean property
	 * @throws QAException if key's value is absent or cannot be converted to boolean
	 */	
	public native boolean getBooleanProperty(String key) throws QAException;

	
	/** Gets a byte message property.
	 * 
	 * @param key the name or key of the property
	 * @return the byte property
	 * @throws QAException if key's value is absent or cannot be converted to a byte
	 */	
	public native byte getByteProperty(String key) throws QAException;


	/** Gets a double message property.
	 * 
	 * @param key the name or key of the property
	 * @return the double property
	 * @throws QAException if key's value is absent or cannot be converted to a double
	 */	
	public native double getDoubleProperty(String key) throws QAException;

	public native long nativeGetExpiration() throws QAException;

	/** Gets the expiration timestamp of the message.
	 * 
	 * @return A Date for the expiration time, converted from the native 100 ns tick
	 * count with the local zone and daylight offsets removed.
	 * Returns null if the message will never expire.
	 */
	public Date getExpiration() throws QAException {
		// fileTime counts 100 ns ticks. Subtracting offset and dividing by 10000 gives
		// milliseconds. Example: offset + 36000000000 gives 3600000 ms before the zone adjustment.
		final long offset = 116444736000000000L;
		long fileTime = nativeGetExpiration();
		// 0 is the native value for no expiry. Values below offset would give a negative time and
		// are rejected.
		if (fileTime == 0) {
			return null;
		} else if (fileTime < offset) {
			throw new QAException("Unrepresentable timestamp", QAException.UNKNOWN_ERROR);
		}
		long millis = (fileTime - offset) / 10000L;
		Calendar cal = Calendar.getInstance();
		// Example: with ZONE_OFFSET 3600000 and DST_OFFSET 0, one hour is subtracted. Both offsets
		// are read for the current time, not for the expiry time.
		millis = millis - (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET));
		return new Date(millis);
	}

	/** Gets a float message property.
	 * 
	 * @param key the name or key of the property
	 * @return the float property
	 * @throws QAException if key's value is absent or cannot be converted to a float
	 */	
	public native float getFloatProperty(String key) throws QAException;

	/** Gets the ID of the message that this replying to.
	 * 
	 * @return The ID of the message this is replying to or null.
	 */
	public native String getInReplyToID() throws QAException;

	/** Gets an integer message property.
	 * 
	 * @param key the name or key of the property
	 * @return the integer property
	 * @throws QAException if key's value is absent or cannot be converted to an integer
	 */	
	public native int getIntProperty(String key) throws QAException;


	/** Gets a long message property.
	 * 
	 * @param key the name or key of the property
	 * @return the long property
	 * @throws QAException if key's value is absent or cannot be converted to a long
	 */	
	public native long getLongProperty(String key) throws QAException;

	/** Gets the message ID.
	 * 
	 * @return The message ID, or null if this message has not been sent or received.
	 */
	public native String getMessageID() throws QAException;

	/** Gets the delivery priority of the message.
	 * 
	 * @return The priority of the message.
	 */
	public native int getPriority() throws QAException;


	/** Returns a String array containing the message property names.
	 * 
	 * @return A String array containing the message property names.
	 */
	public native String[] getPropertyNames() throws QAException;

	/** Returns the property type.
	 * 
	 * @param key the name or key of the property
	 * @return the property type
	 * @throws QAException
	 */
	public native short getPropertyType(String key) throws QAException;

	/** Determines whether the message has been delivered previously.
	 * 
	 * @return True if the message was delivered previously, false otherwise.
	 */
	public native boolean getRedelivered() throws QAException;

	/** Gets the queue address to reply to.
	 * 
	 * @return The address to reply to.
	 */
	public native String getReplyToAddress() throws QAException;

	

	/** Gets a short message property.
	 * 
	 * @param key the name or key of the property
	 * @return the short property
	 * @throws QAException if key's value is absent or cannot be converted to a short
	 */	
	public native short getShortProperty(String key) throws QAException;
	
	/** Gets a String message property, reading it from native code in chunks of 256 chars.
	 * 
	 * @param key the name or key of the property
	 * @return the Java String property, or null if native code returns none
	 * @throws QAException if the property cannot be read
	 */	
	public String getStringProperty(String key) throws QAException {
		// Reads 256 chars at a time from position totalChars until a read returns an empty chunk.
		// Example: a 600-char value takes reads at 0, 256 and 512 (88 chars), then an empty read
		// at 600. A null from any read returns null and drops the text already read. An empty
		// value returns an empty string.
		StringBuffer res = new StringBuffer();
		int totalChars = 0;
		while (true) {
			String retVal = nativeGetStringProperty(key, totalChars, JNIDefaults.STRING_CHUNK_SIZE);
			if (retVal == null) {
				return null;
			} else if (retVal.length() == 0) {
				return res.toString();
			}
			totalChars += retVal.length();
			res.append(retVal);
		}
	}
	
	/** Gets at most len characters of a String message property, starting at off.
	 * Returns a zero-length string if off is past the end of the string.
	 * 
	 * @param key the name or key of the property
	 * @param off the offset of the first char to return
	 * @param len the maximum number of chars to return
	 * @return the requested part of the property
	 * @throws QAException if the property cannot be read
	 */	
	public native String nativeGetStringProperty(String key, int off, int len) throws QAException;
	
	/** Gets the timestamp of the message.
	 * 
	 * @return A Date object representing the time the message was sent.
	 */
	public Date getTimestamp() throws QAException {
		// Same conversion as getExpiration, but no zone or daylight offset is removed. 0 gets no
		// special meaning: it falls below offset and throws.
		final long offset = 116444736000000000L;
		long fileTime = nativeGetTimestamp();
		if (fileTime < offset) {
			throw new QAException("Unrepresentable timestamp", QAException.UNKNOWN_ERROR);
		}
		long millis = (fileTime - offset) / 10000L;
		return new Date(millis);
	}

	public native long nativeGetTimestamp() throws QAException;


	/** Determines whether the message contains a specific property.
	 * 
	 * @param key The name or key of the property.
	 * @return True if the message contains key.
	 */
	public native boolean propertyExists(String key) throws QAException;
	
	/** Sets the queue address to send message to.
	 * 
	 * @param value The address to send message to.
	 * @throws QAException
	 */
	public native void setAddress(String value) throws QAException;

	/** Sets a boolean property.
	 * 
	 * @param key The name or key of the message property.
	 * @param value The boolean value of the property.
	 */
	public native void setBooleanProperty(String key, boolean value) throws QAException;

	/** Sets a byte property.
	 * 
	 * @param key The name or key of the message property.
	 * @param value The byte value of the property.
	 */
	public native void setByteProperty(String key, byte value) throws QAException;

	/** Sets a double property.
	 * 
	 * @param key The name or key of the message property.
	 * @param value The double value of the property.
	 */
	public native void setDoubleProperty(String key, double value) throws QAException;

	/** Sets a float property.
	 * 
	 * @param key The name or key of the message property.
	 * @param value The float value of the property.
	 */
	public native void setFloatProperty(String key, float value) throws QAException;

	/** This is the ID of the message that the message is in reply to.
	 * 
	 * @param value The ID of the message that this message is replying to.
	 * @throws QAException
	 */
	public native void setInReplyToID(String value) throws QAException;

	/** Sets an integer property.
	 * 
	 * @param key The name or key of the message property.
	 * @param value The integer value of the property.
	 */
	public native void setIntProperty(String key, int value) throws QAException;

	/** Sets a long property.
	 * 
	 * @param key The name or key of the message property.
	 * @param value The long value of the property.
	 */
	public native void setLongProperty(String key, long value) throws QAException;

	/** Sets the delivery priority of the message.
	 * 
	 * @param value The priority of the message.
	 */
	public native void setPriority(int value) throws QAException;

	/** Sets the queue address to reply to.
	 * 
	 * @param value The address to send replies to.
	 */
	public native void setReplyToAddress(String value) throws QAException;

	/** Sets a short property.
	 * 
	 * @param key The name or key of the message property.
	 * @param value The short value of the property.
	 */
	public native void setShortProperty(String key, short value) throws QAException;

	/** Sets a String property.
	 * 
	 * @param key The name or key of the message property.
	 * @param value The String value of the property.
	 * @throws QAException
	 */
	public native void setStringProperty(String key, String value) throws QAException;
	
	/**
	 * Shows the raw native pointer value.
	 */
	public String toString() {
		return "JNIMessage with C++ QAMessage at " + message + 
			" and QAManagerBase: " + managerBase;
	}
}
