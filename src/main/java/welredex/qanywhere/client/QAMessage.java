package welredex.qanywhere.client;

import java.util.Date;

/**
 * An interface for all message types.  Message properties allow you to
 * store additional information inside a associated message.  Properties
 * can be both added to the message or read from a message.
 */
public interface QAMessage {

    //
    // Default values for priority and timetolive
    //
    int DEFAULT_PRIORITY = 4;
    /**
     * Interface fields are implicitly public static final, so this value is fixed for every
     * implementation. It is the default time-to-live value, to pair with putMessageTimeToLive.
     * DEFAULT_PRIORITY above is the value setPriority points to for callers who want the default.
     */
    long DEFAULT_TIME_TO_LIVE = 0;

    /**
     * Clears the given message's properties
     *
     * @exception QAException If the message properties 
     * cannot be cleared.
     */
    void clearProperties() throws QAException;

    /**
     * Return the destination address to which the message will be sent.
     *
     * @return The destination address
     * @exception QAException If the message destination address is unknown.
     */
    String getAddress() throws QAException;
    
    /**
     * Get a boolean property from the message.
     *
     * @param key The key for the boolean property
     * @return The property value
     * @exception QAException If the property cannot be found.
     * @see propertyExists()
     * @see getPropertyType()
     */
    boolean getBooleanProperty(String key) throws QAException;

    /**
     * Get a byte property from the message.
     *
     * @param key The key for the byte property
     * @return The property value
     * @exception QAException If the property cannot be found.
     * @see propertyExists()
     * @see getPropertyType()    
     */
    byte getByteProperty(String key) throws QAException;

    /**
     * Get a double property from the message.
     *
     * @param key The key for the double property
     * @return The property value
     * @exception QAException If the property cannot be found.
     * @see propertyExists()
     * @see getPropertyType()
     */
    double getDoubleProperty(String key) throws QAException;

    /**
     * Get the absolute time the message will expire.
     * 
     * @return The time the message will expire in the queue.
     * @exception QAException If the expiration time is unknown.
     */
    Date getExpiration() throws QAException;

    /**
     * Get a float property from the message.
     *
     * @param key The key for the float property
     * @return The property value
     * @exception QAException If the property cannot be found.
     * @see propertyExists()
     * @see getPropertyType()
     */
    float getFloatProperty(String key) throws QAException;

    /**
     * Return the Message ID to which this message is a reply
     *
     * @return The in reply to message ID, or null if this message
     * is not in reply to anything.
     * @exception QAException If the message could not be responded to.
     */
    String getInReplyToID() throws QAException;

    /**
     * Get a int property from the message.
     *
     * @param key The key for the int property
     * @return The property value
     * @exception QAException If the property cannot be found.
     * @see propertyExists()
     * @see getPropertyType()
     */
    int getIntProperty(String key) throws QAException;
    
    /**
     * Get a long property from the message.
     *
     * @param key The key for the long property
     * @return The property value
     * @exception QAException If the property cannot be found.
     * @see propertyExists()
     * @see getPropertyType()
     */
    long getLongProperty(String key) throws QAException;
    
    /**
     * Gets the message ID.
     *
     * @return A String of the message ID.
     * @exception QAException If the associated manager has closed.
     */
    String getMessageID() throws QAException;

    /**
     * Gets the priority associated with this message.
     *
     * @return The message priority.
     * @exception QAException If the message is closed.
     */
    int getPriority() throws QAException;
	
    /**
     * Gets the current property names for the message.
     *
     * @return A String array of the property names of the current message.
     * @exception QAException If the property names cannot be retrieved.
     */
    String[] getPropertyNames() throws QAException;

    /**
     * Get the type for a specific message property.  The existence
     * of the property should be checked first with propertyExists
     * @param key The property key
     * @return A short identifying the property type.
     * @exception QAException if the property cannot be found.
     * @see propertyExists()
     */
    short getPropertyType(String key) throws QAException;

    /**
     * Checks whether a message has been redelivered
     *
     * @return true If message has been redelivered
     * @return false If message has not been redelivered
     * @exception QAException If the status of a message is unknown.
     */
    boolean getRedelivered() throws QAException;

    /**
     * Gets the address of any reply message associated with this message
     *
     * @return The reply to message address
     */
    String getReplyToAddress() throws QAException;

    /**
     * Get a short property from the message.
     *
     * @param key The key for the short property
     * @return The property value
     * @exception QAException If the property cannot be found.
     * @see propertyExists()
     * @see getPropertyType()
     */
    short getShortProperty(String key) throws QAException;

    /**
     * Get a string property from the message.
     *
     * @param key The key for the string property
     * @return The property value
     * @exception QAException If the property cannot be found.
     * @see propertyExists()
     * @see getPropertyType()
     */
    String getStringProperty(java.lang.String key) throws QAException;

    /**
     * Get the absolute time the message was originally sent.
     *
     * @return The time the message was originally created
     * @exception QAException If the timestamp is unknown
     */
    Date getTimestamp() throws QAException;

    /**
     * Checks to see whether a message property exists.
     *
     * @param key The property key
     * @return True if the property exists, false otherwise
     * @exception QAException If the property key is unknown.
     */
    boolean propertyExists(java.lang.String key) throws QAException;

    /**
     * Set the destination address to which the message will be sent.
     *
     * @param addressID The destination address
     * @exception QAException If the message destination address cannot be set.
     */
    void setAddress(String addressID) throws QAException;

    /**
     * Set a boolean property on the message.
     *
     * @param key The key for the boolean property
     * @param value The property value
     * @exception QAException If the property cannot be set.  
     * @see propertyExists() for succesful sets
     */
    void setBooleanProperty(String key, boolean value) 
	throws QAException;
    
    /**
     * Set a byte property on the message.
     *
     * @param key The key for the byte property
     * @param value The property value
     * @exception QAException If the property cannot be set.  
     * @see propertyExists() for succesful sets
     */
    void setByteProperty(String key, byte value)
	throws QAException;

    /**
     * Set a double property on the message.
     *
     * @param key The key for the double property
     * @param value The property value
     * @exception QAException If the property cannot be set.  
     * @see propertyExists() for succesful sets
     */
    void setDoubleProperty(String key, double value) 
	throws QAException;

    /**
     * Set a float property on the message.
     *
     * @param key The key for the float property
     * @param value The property value
     * @exception QAException If the property cannot be set.  
     * @see propertyExists() for succesful sets
     */
    void setFloatProperty(String key, float value)
	throws QAException;

    /**
     * Set the Message ID to which this message is a reply
     *
     * @param value The in reply to message ID 
     * @exception QAException If the property cannot be set.  
     * @see propertyExists() for succesful sets
     */
    void setInReplyToID(String value) throws QAException;

    /**
     * Set a int property on the message.
     *
     * @param key The key for the int property
     * @param value The property value
     * @exception QAException If the property cannot be set.  
     * @see propertyExists() for succesful sets
     */
    void setIntProperty(String key, int value) 
	throws QAException;

    /**
     * Set a long property on the message.
     *
     * @param key The key for the long property
     * @param value The property value
     * @exception QAException If the property cannot be set.  
     * @see propertyExists() for succesful sets
     */
    void setLongProperty(String key, long value)
	throws QAException;

    /**
     * Set the priority for the message
     *
     * @param value The message priority
     * @throws QAException if the priority cannot be set
     * @see QAMessage#DEFAULT_PRIORITY for the 
     * default should you want to use it
     */
    void setPriority(int value) throws QAException;

    /**
     * Set the address to which any reply messages associated with this
     * message will be sent.
     *
     * @param addressID the reply to address
     */
    void setReplyToAddress(String addressID) throws QAException;
	
    /**
     * Set a short property on the message.
     *
     * @param key The key for the short property
     * @param value The property value
     * @exception QAException If the property cannot be set.  
     * @see propertyExists() for succesful sets
     */
    void setShortProperty(String key, short value)
	throws QAException;

    /**
     * Set a string property on the message.
     *
     * @param key The key for the string property
     * @param value The property value
     * @exception QAException If the property cannot be set.  
     * @see propertyExists() for succesful sets
     */
    void setStringProperty(String key, String value) 
	throws QAException;

};
