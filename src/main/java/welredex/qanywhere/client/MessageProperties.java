package welredex.qanywhere.client;

/**
 * Qanywhere-defined message properties.  Do not use these properties
 * for your own purposes.
 */
public interface MessageProperties {
    //
    // These properties are used by the system, customers should not
    // use these.
    //
    public final static String MSG_TYPE                     = "ias_MessageType";
    /**
     * Every key here starts with the ias_ prefix. Application code should not set properties under
     * these exact names.
     */
    public final static String FROM_ADDR                    = "ias_FromAddress";
    public final static String RETRY_MAX                    = "ias_RetryMax";
    public final static String RETRY_TIMEOUT                = "ias_RetryTimeout";
    public final static String ABS_RETRY_TIMEOUT            = "ias_AbsRetryTimeout";
    public final static String RETRY_FAILED                 = "ias_RetryFailed";
    public final static String RETRY_FAILED_ADDR            = "ias_RetryFailedAddress";
    public final static String RETRY_FAILED_PRIORITY        = "ias_RetryFailedPriority";
    public final static String COMPRESSED                   = "ias_Compressed";
    /**
     * The constant name is singular but the key string is ias_Adapters, and the string is the one
     * that matters.
     */
    public final static String ADAPTER                      = "ias_Adapters";
    public final static String NETWORK                      = "ias_Network";
    public final static String NETWORK_STATUS               = "ias_NetworkStatus";
};
