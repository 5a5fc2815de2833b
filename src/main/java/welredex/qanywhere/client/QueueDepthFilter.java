/*
 * Short codes for the filter argument of getQueueDepth.
 */
package welredex.qanywhere.client;

public interface QueueDepthFilter {
    public final static short ALL = 0;
    public final static short INCOMING = 1;
    public final static short OUTGOING = 2;
};
