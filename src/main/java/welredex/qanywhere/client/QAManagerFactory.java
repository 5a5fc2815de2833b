package welredex.qanywhere.client;

import welredex.qanywhere.client.jni.JNIManagerFactory;

/**
 * A manager factory manages the creation and distribution of QAManagers.
 */
public abstract class QAManagerFactory {

    /**
     * Returns an instance of a manager factory, or null if no factory
     * implementation is available.
     */
    public static QAManagerFactory getInstance() throws QAException {
	// Callers must check for null. A ClassNotFoundException from the overload is turned into a
	// null return, while a QAException from the factory is passed on.
	try {
	    return getInstance(JNI_FACTORY);
	} catch (ClassNotFoundException e) {
	    return null;
	}
    }
    
    /**
     * Returns the factory implementation of the given kind.
     */
    private static QAManagerFactory getInstance(int factory) 
	throws QAException, ClassNotFoundException 
    {
	// Each factory kind needs its own case here. Any kind without a case falls through to the
	// default branch.
	switch (factory) {
	case JNI_FACTORY :
	    return JNIManagerFactory.getInstance();
	default :
	    // An unknown kind is reported as ClassNotFoundException so that the public getInstance
	    // maps it to null rather than to an error.
	    throw new ClassNotFoundException();
	}
    }

    /**
     * Create an existing manager given the session name.
     * 
     * @param sessionName The session name you wish to instantiate
     * @exception QAException If the manager cannot be created
     */
    public abstract QAManager createQAManager(String sessionName) throws QAException;

    /**
     * Create a manager by passing in the properties directly.
     *
     * @param properties A map of keys (the property names) and values
     * @exception QAException If the manager cannot be created
     */
    public abstract QAManager createQAManager(java.util.Map properties)
	throws QAException;

    /**
     * Create a manager with the default properties set.
     *
     * @exception QAException If the manager cannot be created.
     */
    public abstract QAManager createQAManager() throws QAException;

    /**
     * Create an existing transactional QAManager instance.
     * 
     * @param sessionName The session name you wish to instantiate
     * @exception QAException If the manager cannot be created
     */
    public abstract QATransactionalManager createQATransactionalManager(String sessionName) throws QAException;
    
    /**
     * Create a transactional manager by passing in the properties directly.
     *
     * @param properties A map of keys (the property names) and values
     * @exception QAException If the manager cannot be created
     */
    public abstract QATransactionalManager createQATransactionalManager(java.util.Map properties)
	throws QAException;
    
    /**
     * Create a transactional manager with the default properties set.
     *
     * @exception QAException If the manager cannot be created.
     */
    public abstract QATransactionalManager createQATransactionalManager() throws QAException;
    

    /**
     * This value only selects the switch case and is never exposed. Adding a kind means adding a
     * matching case in getInstance(int).
     */
    private final static int JNI_FACTORY = 1;
}
