/*
 * Wraps a native transactional manager. The transactional pointer is kept in transMgr, while the
 * superclass receives the base pointer derived from it by getBase. commit and rollback are
 * synchronized native calls on this object.
 */
package welredex.qanywhere.client.jni;

import welredex.qanywhere.client.QAException;
import welredex.qanywhere.client.QATransactionalManager;

public class JNITransManager extends JNIManagerBase implements
        QATransactionalManager {
    static {
        System.loadLibrary(JNIDefaults.LIBRARY_NAME);
        initIDs();
    }

    private long transMgr = 0; /* The C++ QATransactionalManager pointer. */
    private static native void initIDs();

    public synchronized native void commit() throws QAException;

    public synchronized native void rollback() throws QAException;

    JNITransManager(long mgr, JNIManagerFactory factory) {
        // The superclass constructor starts the poller, so transMgr is still 0 while it runs.
        super(getBase(mgr), factory);
        transMgr = mgr;
    }

    public native void open() throws QAException;

    public synchronized String toString() {
        return "JNITransManager with C++ QATransactionalManager at " + transMgr
                + ", QAManagerBase at " + mgrBase;
    }

    private static native long getBase(long transMgr);

    protected native void nativeDelete();
}
