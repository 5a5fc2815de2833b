package welredex.qanywhere.client.jni;

/**
 * Defines fixed values for use in the JNI wrapper. 
 */
public interface JNIDefaults {

    //
    // Define the library to load
    //
    public final static String LIBRARY_NAME = "qany9jni";

    //
    // Interval for polling in milliseconds
    //
    public final static long POLLING_INTERVAL = 500;

    //
    // Defined the chunk size for string readings
    //
    public final static int STRING_CHUNK_SIZE = 256;

    //
    // Define the largest supported size for readString()
    //
    public final static int MAX_READSTRING_SIZE = java.lang.Integer.MAX_VALUE;
};
