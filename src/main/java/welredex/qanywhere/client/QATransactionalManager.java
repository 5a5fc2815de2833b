package welredex.qanywhere.client;

/**
 * A QAManager whose sends and receives take effect only when the
 * transaction is committed.
 */
public interface QATransactionalManager extends QAManagerBase {

    /**
     * Open the manager in the TRANSACTIONAL mode.
     *
     * @exception QAException If the manager cannot be opened.
     */
    void open() throws QAException;

    /**
     * Commit the current transaction: messages put are sent and
     * messages received are removed from the queue.
     *
     * @exception QAException If the transaction cannot be committed.
     */
    void commit() throws QAException;

    /**
     * Roll back the current transaction: messages put are dropped and
     * messages received are put back.
     *
     * @exception QAException If the transaction cannot be rolled back.
     */
    void rollback() throws QAException;
};
