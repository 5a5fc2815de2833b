/*
 * Connects Java callers to a native message-store manager. Most operations are synchronized native
 * calls on this object. One daemon poller thread delivers messages to per-address listeners and to
 * threads blocked in getMessageTimeout. Callers register listeners or blocking receivers under
 * their own locks, then interrupt the poller so it re-polls at once. The poller pulls messages
 * only while started is true, and otherwise sleeps until the next polling interval or the soonest
 * receiver expiration. close stops delivery, waits for the poller to exit, releases blocked
 * receivers with null, clears listeners and closes the native manager.
 */
package welredex.qanywhere.client.jni;

import welredex.qanywhere.client.AcknowledgementMode;
import welredex.qanywhere.client.QABinaryMessage;
import welredex.qanywhere.client.QAException;
import welredex.qanywhere.client.QAManagerBase;
import welredex.qanywhere.client.QAMessage;
import welredex.qanywhere.client.QAMessageListener;
import welredex.qanywhere.client.QATextMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public abstract class JNIManagerBase implements QAManagerBase {
    /** The base QAManagerBase C++ object. */
    protected long mgrBase = 0;
    private JNIManagerFactory factory = null;
    /**
     * Maps address strings to listeners. It is guarded by listenLock, and the poller reads it
     * through a snapshot of its keys.
     */
    private HashMap listeners = new HashMap();
    /**
     * Only the browser held here may iterate. browse replaces it, so any earlier browser then
     * throws IllegalStateException.
     */
    private JNIBrowser validBrowser = null;
    /**
     * Each lock guards its own state: browseLock guards the browser, listenLock guards listeners
     * and closedListen, getMessageLock guards receivers and closedGetMessage, startLock guards
     * started, and bgLock guards backgroundThread and the close handshake.
     */
    private Object browseLock = new Object();
    private Object listenLock = new Object();
    private Object getMessageLock = new Object();
    private Object startLock = new Object();
    private Object bgLock = new Object();
    /**
     * The poller loop reads this without a lock, so volatile makes the write from close visible to
     * it.
     */
    private volatile boolean closingPoller = false;
    private boolean closedGetMessage = false;
    private boolean closedListen = false;
    private boolean started = false;
    /**
     * JNIMessage finalizers check this and skip their own native delete once it is true.
     */
    volatile boolean finalized = false;
    /**
     * Holds pending blocking requests in arrival order. Each one is removed when it receives a
     * message or an exception, or when it expires.
     */
    private ArrayList receivers = new ArrayList();
    private Thread backgroundThread = null;
    private static native void initIDs();
    static {
        // The library must be loaded before the native initIDs can be bound and called.
        System.loadLibrary(JNIDefaults.LIBRARY_NAME);
        initIDs();
    }
    
    /**
     * Starts the poller at construction, so receivers can expire from then on, but no message is
     * pulled until start sets started. As a daemon thread, the poller does not keep the JVM alive.
     */
    JNIManagerBase(long base, JNIManagerFactory factory) {
        mgrBase = base;
        this.factory = factory;
        backgroundThread = new Thread(new JNIPoller());
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }   

    /**
     * Constructing the browser peeks the first message at once, and the new browser replaces the
     * previous one under browseLock.
     */
    public Iterator browse(String address) throws QAException {
        synchronized(browseLock) {
            validBrowser = new JNIBrowser(address);
            return validBrowser;
        }
    }

    /**
     * Order matters. stop runs first so no new pull begins. The method then waits for the poller
     * to exit before it touches receivers, listeners or native state. closingPoller is set before
     * the interrupt so the woken loop exits instead of polling again.
     */
    public void close() throws QAException {
        // To prevent any background activity from interfering with the delete.
        stop();
        closingPoller = true;
        synchronized(bgLock) {
            // This loops because wait can return before the poller has exited. The poller nulls
            // backgroundThread and notifies under bgLock in its finally block.
            while (backgroundThread != null) {
                backgroundThread.interrupt();
                try {
                    bgLock.wait();
                } catch (InterruptedException e) { }
            }
        }
        // Each waiting caller is released with null. closedGetMessage makes any later getMessage
        // call throw MANAGER_CLOSED.
        synchronized(getMessageLock) {
            closedGetMessage = true;
            for (Iterator i = receivers.iterator(); i.hasNext();) {
                BlockingAsyncReceiver r = (BlockingAsyncReceiver)i.next();
                r.putMessage(null);
            }
            receivers.clear();
        }
        synchronized(listenLock) {
            closedListen = true;
            listeners.clear();
        }
        // Holding this monitor serializes the native close with the synchronized native methods. A
        // zero mgrBase skips the native call.
        synchronized(this) {
            if (mgrBase != 0) {
                nativeClose();
            }
        }
    }
    private native void nativeClose() throws QAException;

    public synchronized native QABinaryMessage createBinaryMessage() throws QAException;

    public synchronized native QATextMessage createTextMessage() throws QAException;

    public synchronized native boolean getBooleanStoreProperty(String key) throws QAException;
    
    public synchronized native byte getByteStoreProperty(String key) throws QAException;
    
    public synchronized native double getDoubleStoreProperty(String key) throws QAException;

    public synchronized native float getFloatStoreProperty(String key) throws QAException;

    public synchronized native int getIntStoreProperty(String key) throws QAException;

    public synchronized native long getLongStoreProperty(String key) throws QAException;

    /**
     * A timeout of 0 means no expiration, so this waits until a message or exception arrives or
     * the manager closes.
     */
    public QAMessage getMessage(String address) throws QAException {
        return getMessageTimeout(address, 0L);
    }

    /**
     * Returns null when no listener is registered for the address, and throws once close has run.
     */
    public QAMessageListener getMessageListener(String address)
            throws QAException {
        synchronized(listenLock) {
            if (closedListen) {
                throw new QAException("QAManagerBase is closed", QAException.MANAGER_CLOSED);
            }
            return (QAMessageListener)listeners.get(address);
        }
    }

    public synchronized native QAMessage getMessageNoWait(String address) throws QAException;
    // Use this version from within the poller to avoid the issue with sending a
    // duplicate RECEIVE_ACK.
    private synchronized native QAMessage getMessageNoWaitNoAck(String address) throws QAException;

    /**
     * Reads through the poller rather than directly. The request is queued under getMessageLock,
     * the poller is interrupted so it checks at once, and this thread waits in r.getMessage.
     * Example: a timeout of 5000 at time T gives an expiration of T+5000, and if nothing arrives
     * by then the poller completes the request with null.
     */
    public QAMessage getMessageTimeout(String address, long timeout) throws QAException{
        if (address == null) {
            throw new NullPointerException();
        }
        BlockingAsyncReceiver r = null;
        // Blocks until the message arrives or there is an exception.
        synchronized(getMessageLock) {
            if (closedGetMessage) {
                throw new QAException("QAManagerBase is closed", QAException.MANAGER_CLOSED);
            }
            r = new BlockingAsyncReceiver(address, timeout);
            receivers.add(r);
        }
        // The interrupt cuts short the poller's sleep, so the new receiver does not wait out a
        // full polling interval.
        synchronized(bgLock) {
            if (backgroundThread != null) {
                backgroundThread.interrupt();
            }
        }
        // Waits outside every manager lock, so the poller can take getMessageLock and complete
        // this receiver.
        return r.getMessage();
    }

    public synchronized native short getMode() throws QAException;

    public synchronized native int getQueueDepth(short filter) throws QAException;

    public synchronized native int getQueueDepth(String address, short filter) throws QAException;

    public synchronized native short getShortStoreProperty(String key) throws QAException;
    
    public synchronized native String getStringStoreProperty(String key) throws QAException;

    public synchronized native void log(String logMsg);

    public synchronized native void putMessage(String address, QAMessage msg)
            throws QAException;

    public synchronized native void putMessageTimeToLive(String address, QAMessage msg,
            long timeToLive) throws QAException;

    public synchronized native void setBooleanStoreProperty(String key, boolean value) throws QAException;
    
    public synchronized native void setByteStoreProperty(String key, byte value) throws QAException;

    public synchronized native void setDoubleStoreProperty(String key, double value) throws QAException;

    public synchronized native void setFloatStoreProperty(String key, float value) throws QAException;

    public synchronized native void setIntStoreProperty(String key, int value) throws QAException;

    public synchronized native void setLongStoreProperty(String key, long value) throws QAException;

    /**
     * A null listener removes the mapping. The interrupt makes the poller see the change without
     * waiting out its sleep.
     */
    public void setMessageListener(String address, QAMessageListener listener)
            throws QAException {
        if (address == null) {
            throw new NullPointerException();
        }
        synchronized(listenLock) {
            if (closedListen) {
                throw new QAException("QAManagerBase is closed", QAException.MANAGER_CLOSED);
            }
            if (listener == null) {
                listeners.remove(address);
            } else {
                listeners.put(address, listener);
            }
        }
        synchronized(bgLock) {
            if (backgroundThread != null) {
                backgroundThread.interrupt();
            }
        }
    }

    public synchronized native void setShortStoreProperty(String key, short value) throws QAException;
    
    public synchronized native void setStringStoreProperty(String key, String value) throws QAException;
    
    /**
     * Setting started is what lets the poller pull messages. The interrupt makes it act now rather
     * than after its sleep.
     */
    public void start() throws QAException {
        synchronized(startLock) {
            started = true;
        }
        synchronized(bgLock) {
            if (backgroundThread != null) {
                backgroundThread.interrupt();
            }
        }
    }

    // Used by the factory to apply the properties a manager is created with.
    synchronized protected native void setProperty(
            String key,
            String value) throws QAException;

    /**
     * The poller holds startLock across each pull and listener callback. stop therefore waits for
     * any delivery in progress, and no pull begins after it returns.
     */
    public void stop() throws QAException {
        synchronized(startLock) {
            started = false;
        }
    }

    public synchronized native void triggerSendReceive() throws QAException;

    protected abstract void nativeDelete();

    private synchronized native QAMessage peekFirstMessage(String address) throws QAException;
    private synchronized native QAMessage peekNextMessage() throws QAException;

    /**
     * finalized is set before the native delete, and JNIMessage finalizers check that flag.
     */
    protected final void finalize() throws Throwable {
        try {
            finalized = true;
            nativeDelete();
        } finally {
            super.finalize();
        }
    }
    
    // Returns the next time that the poller should wake up.
    private long receiveAndProcessMessages(long now) {
        List keys;
        // Process incoming messages.
        synchronized(listenLock) {
            // Copying the keys lets listener callbacks run without listenLock held, so they may
            // add or remove listeners.
            keys = new ArrayList(listeners.keySet());
        }
        for (Iterator i = keys.iterator(); i.hasNext();) {
            String address = (String)i.next();
            // startLock is held through the pull and the callback, so stop cannot return in the
            // middle of a delivery.
            synchronized(startLock) {
                if (started) {
                    QAMessage msg = null;
                    QAMessageListener l;
                    // The listener is read again under listenLock because it may have been removed
                    // since the snapshot. A null result skips the address.
                    synchronized(listenLock) {
                        l = (QAMessageListener)listeners.get(address);
                    }
                    if (l != null) {
                        try {
                            msg = this.getMessageNoWaitNoAck(address);
                        } catch (QAException e) {
                            log("QAException in background receiver: " + e.getMessage()
                                    + " (" + e.getErrorCode() + ")");
                            // The message argument is null because no message was received.
                            l.onException(e, null);
                        }
                        if (msg != null) {
                            l.onMessage(msg);
                            // Acknowledge once the listener has handled the message.
                            try {
                                // Acknowledged here only in implicit acknowledgement mode.
                                if (this.getMode() == AcknowledgementMode.IMPLICIT_ACKNOWLEDGEMENT){
                                    ((JNIManager)this).acknowledge(msg);
                                }
                            } catch (QAException e) {
                                log("QAException in background receiver: " + e.getMessage()
                                        + " (" + e.getErrorCode() + ")");
                                l.onException(e, msg);
                            }
                        }
                    }
                }
            }
        }
        // Process blocking receivers.
        long toWait;
        // Receivers are checked in order. One that gets a message or an exception is removed, and
        // the rest stay queued. toWait starts one polling interval from now and is moved earlier
        // to the soonest expiration.
        synchronized(getMessageLock) {
            toWait = now + JNIDefaults.POLLING_INTERVAL;
            for (Iterator i = receivers.iterator(); i.hasNext();) {
                BlockingAsyncReceiver r = (BlockingAsyncReceiver)i.next();
                synchronized(startLock) {
                    if (started) {
                        QAMessage msg = null;
                        try {
                            msg = this.getMessageNoWait(r.getAddress());
                        } catch (QAException e) {
                            r.putException(e);
                            i.remove();
                            continue;
                        }
                        if (msg != null) {
                            r.putMessage(msg);
                            i.remove();
                            continue;
                        }
                    }
                }
                // An expiration of 0 means wait forever. Expiry is checked even while stopped.
                // Example: with now 1000 and an interval of 500, a receiver expiring at 1200
                // lowers toWait to 1200, and one expiring at 900 is completed with null and
                // removed.
                if (r.getExpiration() != 0L) {
                    if (r.getExpiration() < now) {
                        r.putMessage(null);
                        i.remove();
                    } else if (r.getExpiration() < toWait) {
                        toWait = r.getExpiration();
                    }
                }
            }
        }
        return toWait;
    }

    /**
     * Runs until closingPoller is set. Each pass polls, then sleeps until the returned wake time,
     * and an interrupt cuts the sleep short so the loop recomputes.
     */
    private class JNIPoller implements Runnable {
        public void run() {
            long now;
            long toWait = 0L;
            try {
                while (!closingPoller) {
                    now = System.currentTimeMillis();
                    try {
                        toWait = receiveAndProcessMessages(now);
                    } catch (RuntimeException e) {
                        // A listener that throws must not end the poller; the next poll goes on.
                        log("Exception in background receiver: " + e);
                    }
                    // Wait until the next things need to be processed, or we get interrupted.
                    try {
                        now = System.currentTimeMillis();
                        // If the wake time has already passed, the sleep is skipped and the loop
                        // polls again at once.
                        if ((toWait-now) >= 0L) {
                            Thread.sleep(toWait-now);
                        }
                    } catch (InterruptedException e) { /* We got woken up. Loop and recompute. */ }
                }
            } finally {
                // Signals close(), which waits for backgroundThread to become null. This also runs
                // if a callback throws an Error.
                synchronized(bgLock) {
                    backgroundThread = null;
                    bgLock.notifyAll();
                }
            }
        }
    }

    /**
     * A one-shot handoff between a caller in getMessageTimeout and the poller. The poller supplies
     * a message, a null or an exception, and gotSomething releases the waiting caller.
     */
    private class BlockingAsyncReceiver {
        private QAMessage msg;
        private QAException exception = null;
        private boolean gotSomething = false;
        private long expiration;
        private String address;

        public BlockingAsyncReceiver(String address, long timeout) {
            this.address = address;
            // The expiration is an absolute time in milliseconds, and 0 means none. Example: a
            // timeout of 3000 at time 10000 gives 13000. A negative timeout gives a past time,
            // which the next poll completes with null.
            expiration = (timeout == 0) ? 0L
                    : (timeout + System.currentTimeMillis());
        }

        public synchronized QAMessage getMessage() throws QAException {
            // Looping on gotSomething guards against spurious wakeups. Interrupts are swallowed,
            // so the caller stays until something is delivered.
            while (!gotSomething) {
                try {
                    wait();
                } catch (InterruptedException e) { }
            }
            if (exception != null)
                throw exception;
            return msg;
        }

        /**
         * A null msg signals expiry or close rather than a received message.
         */
        public synchronized void putMessage(QAMessage msg) {
            this.msg = msg;
            gotSomething = true;
            notifyAll();
        }

        public synchronized void putException(QAException e) {
            exception = e;
            gotSomething = true;
            notifyAll();
        }

        public String getAddress() {
            return address;
        }

        public long getExpiration() {
            return expiration;
        }
    }

    /**
     * A read-ahead iterator. It holds the next message already peeked from native code, so hasNext
     * needs no native call.
     */
    private class JNIBrowser implements Iterator {
        QAMessage nextMsg;

        public JNIBrowser(String address) throws QAException {
            nextMsg = peekFirstMessage(address);
        }

        public boolean hasNext() {
            synchronized(browseLock) {
                // A browser is usable only while it is the latest one returned by browse.
                if (validBrowser != this)
                    throw new IllegalStateException(
                            "Only one queue can be browsed at a time.");
                return (nextMsg != null);
            }
        }

        public Object next() {
            QAMessage result;
            synchronized(browseLock) {
                if (validBrowser != this)
                    throw new IllegalStateException(
                        "Only one queue can be browsed at a time.");
                try {
                    result = nextMsg;
                    // The native cursor advances before the current message is returned. A
                    // QAException is rethrown as IllegalStateException, keeping only its message,
                    // because Iterator.next cannot declare checked exceptions.
                    nextMsg = peekNextMessage();
                } catch (QAException e) {
                    throw new IllegalStateException(e.getMessage());
                }
                return result;
            }
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
