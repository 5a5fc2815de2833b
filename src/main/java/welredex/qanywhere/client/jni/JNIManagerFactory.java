/*
 * Provides one shared factory that creates plain and transactional managers through native calls,
 * with all creation serialized on a single static lock. The map-based variants create a manager
 * without an address, then apply each entry as a string property through setProperty. They treat a
 * null key or value differently: the plain variant closes the new manager and throws, while the
 * transactional variant skips the entry.
 */
package welredex.qanywhere.client.jni;

import welredex.qanywhere.client.QAException;
import welredex.qanywhere.client.QAManager;
import welredex.qanywhere.client.QAManagerFactory;
import welredex.qanywhere.client.QATransactionalManager;

import java.util.Iterator;
import java.util.Map;

public class JNIManagerFactory extends QAManagerFactory {
	static {
		System.loadLibrary(JNIDefaults.LIBRARY_NAME);
	}
	private static Object lock = new Object();
	/**
	 * Built eagerly when the class loads, so getInstance always returns this same object.
	 */
	private static JNIManagerFactory instance = new JNIManagerFactory();
	private JNIManagerFactory() {
	}
	/** Returns an instance of the JNIManagerFactory singleton.
	 * 
	 * @throws QAException
	 */
	public static QAManagerFactory getInstance() throws QAException {
		return instance;
	}
	private native JNIManager createManager(String address) throws QAException;
	private native JNITransManager createTransManager(String address) throws QAException;

	public QAManager createQAManager(String address) throws QAException {
		if (address == null) {
			throw new NullPointerException();
		}
		// The static lock serializes native creation across all threads.
		synchronized(lock) {
			return createManager(address);
		}
	}

	public QAManager createQAManager(Map properties) throws QAException {
		if (properties == null) {
			throw new NullPointerException();
		}
		JNIManager res;
		synchronized(lock) {
			res = createManager(null);
			Iterator i = properties.entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry entry = (Map.Entry)i.next();
				// The half-built manager is closed before throwing, so its poller thread stops
				// rather than lingering.
				if (entry.getKey() == null || entry.getValue() == null) {
					res.close();
					throw new NullPointerException();
				}
				// Keys and values are converted with toString, so non-string entries are accepted.
				res.setProperty(entry.getKey().toString(), entry.getValue().toString());
			}
		}
		return res;
	}

	public QAManager createQAManager() throws QAException {
		synchronized(lock) {
			return createManager(null);
		}
	}

	public QATransactionalManager createQATransactionalManager(String address)
			throws QAException {
		if (address == null) {
			throw new NullPointerException();
		}
		synchronized(lock) {
			return createTransManager(address);
		}
	}

	public QATransactionalManager createQATransactionalManager(Map properties)
			throws QAException {
		if (properties == null) {
			throw new NullPointerException();
		}
		JNITransManager res;
		synchronized(lock) {	
			res = createTransManager(null);
			Iterator i = properties.entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry entry = (Map.Entry)i.next();
				if (entry.getKey() == null || entry.getValue() == null) {
					// Unlike createQAManager(Map), a null key or value is skipped silently here.
					continue;
				}
				res.setProperty(entry.getKey().toString(), entry.getValue().toString());
			}
		}
		return res;
	}

	public QATransactionalManager createQATransactionalManager()
			throws QAException {
		synchronized(lock) {
			return createTransManager(null);
		}
	}
}
