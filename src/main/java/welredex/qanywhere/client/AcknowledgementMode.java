/*
 * Short codes for how a manager acknowledges received messages, passed to open and reported by
 * getMode.
 */
package welredex.qanywhere.client;

/**
 * Values for the mode argument of QAManager.open, and the values
 * returned by QAManagerBase.getMode.
 */
public interface AcknowledgementMode {
    public final static short IMPLICIT_ACKNOWLEDGEMENT = 0;
    public final static short EXPLICIT_ACKNOWLEDGEMENT = 1;
    public final static short TRANSACTIONAL = 2;
};
