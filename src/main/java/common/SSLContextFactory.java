package common;

import config.xml.XMLConfigurationException;

import java.security.KeyStore;
import java.util.Map;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.w3c.dom.Element;

/** 
 * This factory class allows configuration based initialization of SSL contexts.
 * A SSL context factory is created for each sslcontext element. Once
 * instantiated the class can be used to initialize the corresponding 
 * sslcontexts.
 */

public class SSLContextFactory {
    /** Context Level Identifiers */
    public enum ContextLevel {LOCAL,GLOBAL};

    private static final Logger log = Logger.getLogger(
                SSLContextFactory.class.getName());

    /** Keystore configuration element */
    private Element keyStore;
    
    /** Keystore factory */
    private KeyStoreFactory ksFactory;
    
    /** Initialize a SSLContextFactory using the keystore identified by
     *  the configuration element. 
     */
    public SSLContextFactory(Element ksb, Map<String, Object> idMap) {
        keyStore = ksb;
	ksFactory = new KeyStoreFactory(keyStore, idMap);
    }
    
    /** 
     * Initialize SSLContext using the configuration information passed in
     * when the factory was constructed
     * @return the sslcontext referenced by the configuration information
     * @throws XMLConfigurationException if there is an initialization error
     */
    public SSLContext initializeSSLContext(ContextLevel level)
    		throws XMLConfigurationException {
		try {
		    // The level only changes the log message.
		    if(level == ContextLevel.LOCAL) {
		        log.fine("Initializing local SSL context");
		    } else if(level == ContextLevel.GLOBAL) {
		        log.fine("Initializing global SSL context");
		    }
		    
		    // One keystore serves as both trust store and key source. Its password is also used
		    // for the private keys, so they must share it.
		    KeyStore ts = ksFactory.initializeKeyStore();
		    
		    TrustManagerFactory tmf = 
		    	TrustManagerFactory.getInstance("PKIX");
		    tmf.init(ts);
		    
		    KeyManagerFactory kmf = 
		    	KeyManagerFactory.getInstance("SunX509");
		    
		    kmf.init(ts,ksFactory.getKeyStorePass());
		    SSLContext sslc = SSLContext.getInstance("TLS");
		    // A null SecureRandom lets the provider use its default.
		    sslc.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		    return sslc;
		} catch (Exception e) {
			// Every failure, including XMLConfigurationException from the keystore step, is
			// rewrapped with this element. The original stack trace is kept, but not the cause.
			XMLConfigurationException e2 = 
				new XMLConfigurationException(e.getMessage(), keyStore);
			e2.setStackTrace(e.getStackTrace());
			throw e2;
		}
    }
}
