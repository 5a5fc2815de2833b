/*
 * Manager backed by a native object whose pointer is kept in mgr, while the superclass receives
 * the base pointer that getBase derives from it. Recovery and acknowledgement methods are
 * synchronized on the instance, so they never overlap each other or toString.
 */
package welredex.qanywhere.client.jni;

import welredex.qanywhere.client.QAException;
import welredex.qanywhere.client.QAManager;
import welredex.qanywhere.client.QAMessage;

/**
 * Qanywhere manager implementation using the JNI.
 */
public class JNIManager extends JNIManagerBase implements QAManager {

  // native QAManager pointer
  private long mgr = 0;

  public native void open(short mode) throws QAException; 

  public synchronized native void recover() throws QAException;

  public synchronized native void acknowledge(QAMessage msg) 
      throws QAException;

  public synchronized native void acknowledgeUntil(QAMessage msg)
      throws QAException;

  public synchronized native void acknowledgeAll() throws QAException;

  //
  // Package-level code follows...
  //

  /* Package visibility. */
  JNIManager(long mgr, JNIManagerFactory factory) {
    super(getBase(mgr), factory);
    // Stored after super returns; toString reports both this pointer and the superclass's mgrBase.
    this.mgr = mgr;
  }

  public synchronized String toString() {
      return "JNIManager with C++ QAManager at " + mgr + ", QAManagerBase at " + mgrBase;
  }

  protected native void nativeDelete();

  private static native long getBase(long mgr);

  private static native void initIDs();

  static {
    System.loadLibrary(JNIDefaults.LIBRARY_NAME);
    initIDs();
  }

};
