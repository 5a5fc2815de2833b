package welredex.qanywhere.client;

/**
 * Any exception thrown by the Qanywhere Java API
 */
public class QAException extends java.lang.Exception {

    /**
     * Create a QAException with the specified error message and error code.
     *
     * @param message the error message associated with the exception
     * @param errorCode the internal error code associated with exception.
     */
    public QAException(String message, int errorCode) {
	// The code is folded into the text, so an error code of 1003 with the message "x" reads
	// "[1003] x".
	super("[" + errorCode + "] " + message);
	this.errorCode = errorCode;
    }

    /**
     * Create a QAException with the speficied error message and a 
     * generic error code
     */
    public QAException(String message) {
	this(message, UNKNOWN_ERROR);
    }

    /**
     * Create a QAException with a generic error message and a generic
     * error code.
     */
    public QAException() {
	// A null message is concatenated as the word null, so the text becomes "[2001] null".
	this(null, UNKNOWN_ERROR);
    }

    /**
     * Return the error code associated with this exception
     */
    public int getErrorCode() {
	return this.errorCode;
    }

    //
    // Defined Error Codes for QAException
    //
    public final static int QA_NO_ERROR = 0;
    
    /**
     * Codes from 1000 up are the COMMON group. Keep each value unique, because callers compare
     * codes numerically.
     */
    public final static int COMMON_INIT_ERROR = 1000;
    public final static int COMMON_TERMINATE_ERROR = 1001;
    public final static int COMMON_GET_INIT_FILE_ERROR = 1002;
    public final static int COMMON_NO_DEST_ERROR = 1003;
    public final static int COMMON_NO_IMPLEMENTATION = 1004;
    public final static int COMMON_MSG_NOT_WRITEABLE_ERROR = 1005;
    public final static int COMMON_MSG_STORE_ERROR = 1006;
    public final static int COMMON_MSG_RETRIEVE_ERROR = 1007;
    public final static int COMMON_INIT_THREAD_ERROR = 1008;
    public final static int COMMON_OPEN_ERROR = 1009;
    public final static int COMMON_INVALID_PROPERTY = 1010;
    public final static int COMMON_OPEN_LOG_FILE_ERROR = 1011;
    public final static int COMMON_UNEXPECTED_EOM_ERROR = 1012;
    public final static int COMMON_MSG_STORE_TOO_LARGE = 1013;
    public final static int COMMON_MSG_STORE_NOT_INITIALIZED = 1014;
    public final static int COMMON_GETQUEUEDEPTH_ERROR = 1015;
    public final static int COMMON_GETQUEUEDEPTH_ERROR_NO_STORE_ID = 1016;
    public final static int COMMON_GETQUEUEDEPTH_ERROR_INVALID_ARG = 1017;


    /**
     * Codes from 2000 up are the second group. UNKNOWN_ERROR is the default for the constructors
     * that take no code.
     */
    public final static int UNKNOWN_ERROR = 2001;
    public final static int FACTORY_CLOSED = 2002;
    public final static int MANAGER_CLOSED = 2003;
    public final static int MESSAGE_CLOSED = 2004;
    public final static int CANNOT_CREATE_FACTORY = 2005;
    
    /**
     * This is only assigned in the constructor, so the code cannot change after the exception is
     * built.
     */
    private int errorCode;
}
