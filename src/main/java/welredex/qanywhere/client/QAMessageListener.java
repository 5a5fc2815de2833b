package welredex.qanywhere.client;

/**
 * A QAMessageListener is an interface by which message objects can
 * be dispatched to without them first being placed on a queue.
 */
public interface QAMessageListener extends java.util.EventListener {
    
    /**
     * When a message arrives on the queue, the onMessage method
     * is called.
     */
    void onMessage(QAMessage msg);

    /**
     * If something goes wrong during onMessage processing, you can 
     * catch the exception here.
     */
    void onException(QAException e, QAMessage msg);
};
