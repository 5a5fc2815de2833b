package welredex.qanywhere.client;

/**
 * An interface for binary message types.  A binary message
 * interpret blocks of bytes as Java types.  
 */
public interface QABinaryMessage extends QAMessage {

    /**
     * Return the length of the message body in bytes.
     *
     * @exception QAException If the message length cannot be retrieved.
     */
    long getBodyLength() throws QAException;

    /**
     * Read bytes from the message.
     *
     * @param buffer Placeholder for the bytes read.
     * @param bytesToRead the number of bytes to read
     * @return The number of bytes read.  In case of incomplete reads the 
     * buffer is only valid up to the returned number of bytes.
     * @exception QAException If the bytes could not be read.
     */
    int readBinary(byte[] buffer, int bytesToRead) throws QAException;
    
    /**
     * Reads bytes from the message.
     *
     * @param buffer is a placeholder for the bytes read.
     * @return The number of bytes read.  In case of incomplete reads the 
     * buffer is only valid up to the returned number of bytes.
     * @exception QAException If the bytes could not be read.
     */
    int readBinary(byte[] buffer) throws QAException;

    /**
     * Read a boolean from the message.
     *
     * @exception QAException If the boolean could not be read.
     */
    boolean readBoolean() throws QAException;

    /**
     * Read a byte from the message.
     *
     * @exception QAException If the byte could not be read.
     */
    byte readByte() throws QAException;

    /**
     * Read a char from the message.
     *
     * @exception QAException If the char could not be read.
     */
    char readChar() throws QAException;

    /**
     * Read a double from the message.
     *
     * @exception QAException If the double could not be read.
     */
    double readDouble() throws QAException;

    /**
     * Read a float from the message.
     *
     * @exception QAException If the float could not be read.
     */
    float readFloat() throws QAException;

    /**
     * Read an integer from the message.
     * 
     * @exception QAException If the integer could not be read.
     */
    int readInt() throws QAException;

    /**
     * Read a long from the message.
     * 
     * @exception QAException If the long could not be read.
     */
    long readLong() throws QAException;

    /**
     * Read a short from the message.
     *
     * @exception QAException If the short could not be read.
     */
    short readShort() throws QAException;

    /**
     * Read a string from the message.
     *
     * @exception QAException If the string could not be read.
     */
    String readString() throws QAException;

    /**
     * Reset the written message so it can be sent again.
     *
     * @exception QAException If the message could not be reset
     */
    void reset() throws QAException;

    /**
     * Write bytes to the message.
     *
     * @param buffer Contains the stream of bytes
     * @exception QAException If the message could not be written.
     */
    void writeBinary(byte[] buffer) throws QAException;

    /**
     * Write bytes to the message.
     *
     * @param buffer Contains the stream of bytes
     * @param length The number of bytes from the buffer to write.
     * @exception QAException If the message could not be written.
     */
    void writeBinary(byte[] buffer, int length) throws QAException;

    /**
     * Write bytes to the message.
     *
     * @param buffer Contains the stream of bytes
     * @param offset The offset in the buffer
     * @param length The number of bytes from the buffer to write.
     * @exception QAException If the message could not be written.
     */
    void writeBinary(byte[] buffer, int offset, int length) throws QAException;

    /**
     * Write a boolean to the message.
     *
     * @param value Contains the boolean value
     * @exception QAException If the message could not be written.
     */
    void writeBoolean(boolean value) throws QAException;

    /**
     * Write a byte to the message.
     *
     * @param value Contains the byte value
     * @exception QAException If the message could not be written.
     */
    void writeByte(byte value) throws QAException;

    /**
     * Write a char to the message.
     *
     * @param value Contains the char value
     * @exception QAException If the message could not be written.
     */
    void writeChar(char value) throws QAException;

    /**
     * Write a double to the message.
     *
     * @param value Contains the double value
     * @exception QAException If the message could not be written.
     */
    void writeDouble(double value) throws QAException;

    /**
     * Write a float to the message.
     *
     * @param value Contains the float value
     * @exception QAException If the message could not be written.
     */
    void writeFloat(float value) throws QAException;

    /**
     * Write an integer to the message.
     *
     * @param value Contains the integer value
     * @exception QAException If the message could not be written.
     */
    void writeInt(int value) throws QAException;

    /**
     * Write a long to the message.
     *
     * @param value Contains the long value
     * @exception QAException If the message could not be written.
     */
    void writeLong(long value) throws QAException;

    /**
     * Write a short to the message.
     *
     * @param value Contains the short value
     * @exception QAException If the message could not be written.
     */
    void writeShort(short value) throws QAException;

    /**
     * Write a string value to the message.
     *
     * @param value Contains the string value
     * @exception QAException If the string could not be written.
     */
    void writeString(String value) throws QAException;
};
