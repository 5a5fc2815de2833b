package welredex.qanywhere.client;

/**
 * Functionality which is shared by both transactional and non-transactional
 * QAManagers.
 */
public interface QAManagerBase {

    /**
     * Get the browser iterator for the given queue.
     *
     * @param queueName The queue we wish to browse
     * @return An iterator into the queue
     * @exception QAException if the browser cannot be opened.
     */
    java.util.Iterator browse(String queueName) throws QAException;

    /**
     * Close the manager.  This releases resources allocated by the manager
     *
     * @exception QAException if the resources cannot be released.
     */
    void close() throws QAException;

    /**
     * Create a binary message with which data is transmitted.
     *
     * @return A blank binary message
     * @exception QAException  If the message cannot be created
     */
    QABinaryMessage createBinaryMessage() throws QAException;

    /**
     * Create a text message with which data is transmitted.
     *
     * @return A blank text message
     * @exception QAException If the message cannot be created
     */
    QATextMessage createTextMessage() throws QAException;

    /**
     * Get a boolean property in the persistent session store.  
     *
     * @param key The name of the key
     * @return The value of the key
     */
    boolean getBooleanStoreProperty(String key) throws QAException;

    /**
     * Get a byte property in the persistent session store.
     *
     * @param key The name of the key
     * @return The value of the key
     */
    byte getByteStoreProperty(String key) throws QAException;

    /**
     * Get a double property in the persistent session store.
     *
     * @param key The name of the key
     * @return The value of the key
     */
    double getDoubleStoreProperty(String key) throws QAException;

    /**
     * Get a float property in the persistent session store.
     *
     * @param key The name of the key
     * @return The value of the key
     */
    float getFloatStoreProperty(String key) throws QAException;

    /**
     * Get an integer property in the persistent session store.
     *
     * @param key The name of the key
     * @return The value of the key
     */
    int getIntStoreProperty(String key) throws QAException;

    /**
     * Get a long property in the persistent session store.
     *
     * @param key The name of the key
     * @return The value of the key
     */
    long getLongStoreProperty(String key) throws QAException;
     
    /**
     * Get a message if one exists in the message queue.
     *
     * @param queueName The queue to fetch the message from 
     * @return The next message in the queue or null if no message
     * exists.
     * @exception QAException If the message cannot be fetched
     */
    QAMessage getMessage(String queueName) throws QAException;

    /**
     * Get a message listener.
     *
     * @param queueName the Name of the listening queue Address
     * @return The message listener, or null if no message listener
     * was already set.
     * @exception QAException Thrown if message listener cannot be retrieved
     */
    QAMessageListener getMessageListener(String queueName) 
	throws QAException;

    /**
     * Get an incoming message from the message store, or return null.
     *
     * @param queueName The queue to fetch the message from 
     * @return The next message in the queue or null if no message 
     * exists.
     * @exception QAException If the message cannot be fetched
     */
    QAMessage getMessageNoWait(String queueName) throws QAException;

    /**
     * Get an incoming message queue, waiting until there is a message
     * to retrieve from the queue.
     *
     * @exception QAException If the message cannot be fetched
     */
    QAMessage getMessageTimeout(String queueName, long timeout) 
	throws QAException;

    /**
     * Get the mode of the manager.
     *
     * @return The mode in which this manager was spawned.
     */
    short getMode() throws QAException;

    /**
     * Get the current queue depth for all unassigned queues.
     *
     * @return The number of messages waiting unread on this
     * queue.
     */
    int getQueueDepth(short filter) throws QAException;
    
    /**
     * This is the per-queue form of getQueueDepth. The filter is meant to be one of the
     * QueueDepthFilter constants ALL, INCOMING or OUTGOING. It is declared as a plain short, so
     * the compiler accepts any value and cannot reject one outside that set. QAException defines
     * GETQUEUEDEPTH error codes for queue depth failures, including ones for a missing store id
     * and an invalid argument.
     */
    int getQueueDepth(String queueName, short filter) throws QAException;
    
    /**
     * Get a short property in the persistent session store.
     *
     * @param key The name of the key
     * @return The value of the key
     */
    short getShortStoreProperty(String key) throws QAException;

    /**
     * Get a string property in the persistent session store.
     *
     * @param key The name of the key
     * @return The value of the key
     */
    String getStringStoreProperty(String key) throws QAException;

    /**
     * Send a message to the specified queue.  NB: the message must have 
     * been created using the manager's createXXXXMessage() call
     *
     * @param queueName The name of the destination queue
     * @param message The message to send
     * @exception QAException If the message cannot be sent
     */
    void putMessage(String queueName, QAMessage message) throws QAException;

    /**
     * Send a message to the specified queue.  NB: the message must have 
     * been created using the manager's createXXXXMessage() call
     *
     * @param queueName The name of the destination queue
     * @param message The message to send
     * @exception QAException If the message cannot be sent
     */
    void putMessageTimeToLive(String queueName, QAMessage message, 
			      long timeToLive) throws QAException;

    /**
     * Set a boolean property in the persistent session store.
     * 
     * @param key Name of the property
     * @param value Value of the property
     */
    void setBooleanStoreProperty(String key, boolean value)
	throws QAException;

    /**
     * Set a byte property in the persistent session store.
     * 
     * @param key Name of the property
     * @param value Value of the property
     */
    void setByteStoreProperty(String key, byte value)
	throws QAException;

    /**
     * Set a double property in the persistent session store.
     * 
     * @param key Name of the property
     * @param value Value of the property
     */
    void setDoubleStoreProperty(String key, double value)
	throws QAException;

    /**
     * Set a float property in the persistent session store.
     * 
     * @param key Name of the property
     * @param value Value of the property
     */
    void setFloatStoreProperty(String key, float value)
	throws QAException;

    /**
     * Set an integer property in the persistent session store.
     * 
     * @param key Name of the property
     * @param value Value of the property
     */
    void setIntStoreProperty(String key, int value)
	throws QAException;

    /**
     * Set a long property in the persistent session store.
     * 
     * @param key Name of the property
     * @param value Value of the property
     */
    void setLongStoreProperty(String key, long value)
	throws QAException;

    /**
     * Set a message listener.
     *
     * @param queueName Should be either a null String or a String 
     * corresponding the queue address which the listener is to be attached to.
     * @param listener The message listener
     * @exception QAException If the message listener cannot be set
     */
    void setMessageListener(String queueName, QAMessageListener listener) 
	throws QAException;
	
    /**
     * Set a short property in the persistent session store.
     * 
     * @param key Name of the property
     * @param value Value of the property
     */
    void setShortStoreProperty(String key, short value) throws QAException;

    /**
     * Set a string property in the persistent session store.
     * 
     * @param key Name of the property
     * @param value Value of the property
     */
    void setStringStoreProperty(String key, String value) throws QAException;

    /**
     * Put the manager into listener mode.
     *
     * @exception QAException If the manager cannot be started.
     */
    void start() throws QAException;

    /**
     * Take the manager out of listener mode
     *
     * @exception QAException If the manager cannot be stopped.
     */
    void stop() throws QAException;

    /**
     * Trigger a send/receive cycle outside of the normal send/receive
     * interval.
     *
     * @exception QAException If the send/receive cycle cannot be
     * triggered.
     */
    void triggerSendReceive() throws QAException;
};
