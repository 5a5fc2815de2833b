package welredex.qanywhere.client;

/**
 * An interface for text message types.
 */
public interface QATextMessage extends QAMessage {
    /**
     * Return the message body as a String.
     *
     * @return The body of the message
     * @exception QAException only if the message has been erased.
     * @see readText(int length)
     */
    String getText() throws QAException;

    /**
     * Read the currently loaded message and retrieve a Unicode
     * String from it.
     * 
     * @param length the length of the body in Unicode chacters
     * @return The string as represented in the message stream
     */
    String readText(int length) throws QAException;

    /**
     * Set the Unicode stream for the message.
     *
     * @param string the String we wish to encode into the message 
     * body
     */
    void setText(String string) throws QAException;

    /**
     * Write a Unicode String to a message.
     *
     * @param string the string we wish to encode into the message
     * stream
     * @exception QAException If the string cannot be written to the
     * message stream
     */
    void writeText(String string) throws QAException;

    /**
     * Write a Unicode String to a message, truncating or adding 
     * spaces as necessary to attain the requested length.
     *
     * @param string the string we wish to encode into the message
     * stream
     * @param length the length in Unicode characters to force
     * @exception QAException If the string cannot be written to the
     * message stream
     */
    void writeText(String string, int length) throws QAException;

    /**
     * Write a Unicode String to a message stream, starting from
     * offset and writing length characters into the stream.
     *
     * @param string the string we wish to turn into bytes
     * @param offset the offset into the Unicode String
     * @param length the number of Unicode characters to use.
     * @exception QAException If the string cannot be written to the
     * message stream
     */
    void writeText(String string, int offset, int length)
	throws QAException;

    /**
     * Return the length of the internal message buffer in Unicode
     * points.
     *
     * @return The length of the message in Unicode characters
     */
    long getTextLength() throws QAException;
};
