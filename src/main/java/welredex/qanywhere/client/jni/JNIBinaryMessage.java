/*
 * Binary message whose typed reads and writes run in native code; the Java overloads only fill in
 * defaults before calling the full native forms. Reads and writes act on the body held natively
 * under the pointer passed to JNIMessage. readString probes the private native reader with growing
 * byte limits until it returns text. The static block loads the library and calls initIDs before
 * any native method runs.
 */
package welredex.qanywhere.client.jni;

import welredex.qanywhere.client.QABinaryMessage;
import welredex.qanywhere.client.QAException;

/**
 * Implements an QABinaryMessage using the JNI.
 */
public class JNIBinaryMessage extends JNIMessage implements QABinaryMessage {

  public native long getBodyLength() throws QAException;

  // Need to be able to call readBinary(somerandombuffer), so both of these
  // need to be declared.
  public native int readBinary(byte[] buffer, int length) throws QAException;
  /**
   * Reads up to the whole buffer length; a null buffer fails with NullPointerException before
   * native code is reached.
   */
  public int readBinary(byte[] buffer) throws QAException {
    return readBinary(buffer, buffer.length);
  }

  public native boolean readBoolean() throws QAException;

  public native byte readByte() throws QAException;

  public native char readChar() throws QAException;

  public native double readDouble() throws QAException;

  public native float readFloat() throws QAException;
  
  public native int readInt() throws QAException;

  public native long readLong() throws QAException;

  public native short readShort() throws QAException;

  public String readString() throws QAException {
    String result = null;
    // Retry with a doubled buffer size until the native read succeeds.
    int stringSize = JNIDefaults.STRING_CHUNK_SIZE;
    while (result == null && stringSize < JNIDefaults.MAX_READSTRING_SIZE) {
      result = readString(stringSize);
      // Doubling in long avoids int overflow: at 2^30 the doubled 2^31 is capped by min at
      // Integer.MAX_VALUE, which ends the loop.
      stringSize = (int)Math.min(stringSize * 2L, JNIDefaults.MAX_READSTRING_SIZE);
    }
    // Covers the final size, since the loop exits once the limit reaches the maximum without
    // reading at it.
    if (result == null) result = readString(JNIDefaults.MAX_READSTRING_SIZE);
    return result;
  }

  private native String readString(int bytesToRead) throws QAException;

  public native void reset() throws QAException;

  public void writeBinary(byte[] bytes) throws QAException {
    writeBinary(bytes, 0, bytes.length);
  }

  /**
   * This writes the first length bytes of the array, starting at offset 0.
   */
  public void writeBinary(byte[] bytes, int length) throws QAException {
    writeBinary(bytes, 0, length);
  }

  public native void writeBinary(byte[] bytes, int offset, int length) 
    throws QAException;

  public native void writeBoolean(boolean value) throws QAException;

  public native void writeByte(byte value) throws QAException;

  public native void writeChar(char value) throws QAException;

  public native void writeDouble(double value) throws QAException;

  public native void writeFloat(float value) throws QAException;

  public native void writeInt(int value) throws QAException;

  public native void writeLong(long value) throws QAException;

  public native void writeShort(short value) throws QAException;

  public native void writeString(String value) throws QAException;

  //
  // Package-level code follows...
  //
  JNIBinaryMessage(long ptr, JNIManagerBase manager) throws QAException {
    // getBase converts the raw pointer before JNIMessage receives it.
    super(getBase(ptr), manager);
  }

  private static native long getBase(long ptr) throws QAException;

  private static native void initIDs();

  static {
    // The library loads first so that initIDs, itself native, can link.
    System.loadLibrary(JNIDefaults.LIBRARY_NAME);
    initIDs();
  }

};
