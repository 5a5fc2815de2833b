package welredex.qanywhere.client;

/**
 * A non-transactional QAManager.  Received messages are acknowledged
 * implicitly or explicitly, as chosen when the manager is opened.
 */
public interface QAManager extends QAManagerBase {

    /**
     * Open the manager.
     *
     * @param mode One of the AcknowledgementMode values
     * IMPLICIT_ACKNOWLEDGEMENT or EXPLICIT_ACKNOWLEDGEMENT
     * @exception QAException If the manager cannot be opened.
     */
    void open(short mode) throws QAException;

    /**
     * Acknowledge that the given message has been received.
     *
     * @param msg The message to acknowledge
     * @exception QAException If the message cannot be acknowledged.
     */
    void acknowledge(QAMessage msg) throws QAException;

    /**
     * Acknowledge the given message and every message received
     * before it.
     *
     * @param msg The last message to acknowledge
     * @exception QAException If the messages cannot be acknowledged.
     */
    void acknowledgeUntil(QAMessage msg) throws QAException;

    /**
     * Acknowledge every message received and not yet acknowledged.
     *
     * @exception QAException If the messages cannot be acknowledged.
     */
    void acknowledgeAll() throws QAException;

    /**
     * Put back every message received and not yet acknowledged, so
     * that it is received again.
     *
     * @exception QAException If the messages cannot be recovered.
     */
    void recover() throws QAException;
};
