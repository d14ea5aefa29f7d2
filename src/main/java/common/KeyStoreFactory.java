package common;

import config.xml.XMLConfigurationException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.util.Map;
import java.util.logging.Logger;

import org.w3c.dom.Element;

import sun.security.util.Password;

/** 
 * This factory class allows configuration based initialization of keystores.
 * A keystore factory is created for each keystore element. Once
 * instantiated the class can be used to initialize the corresponding keystores.
 * Supported configuration attributes include:
 * 
 * - file: file where the keystore is located
 * - password: plaintext filename where the keystore password is located
 */

public class KeyStoreFactory {
    /** Configuration Attribute Identifier: "file" */
    private static final String ATTR_FILE      = "file";
    /** Configuration Attribute Identifier: "password" */
    private static final String ATTR_PASSWORD  = "password";

    /** 
     * Password File max password length
     */
    private static final int MAX_PASS_LENGTH = 512;
    
    private static final Logger log = Logger.getLogger(
		KeyStoreFactory.class.getName());
    
    /** 
     * Keystore configuration element 
     */
    private Element keyStore;
    
    /** 
     * Global variables map collection so password may be retrieved
     * from other configuration options (i.e. console provided passwords)
     */
    private Map<String, Object> idMap;
    
    private char[] keystorePass; 	/** Keystore password */
    private String keyStoreFile; 	/** Keystore filename */
    private String keyStorePasswordFile; /** Keystore password file */
    
    /** 
     * Initialize a KeyStoreFactory using the keystore identified by
     * the configuration element. 
     */
    public KeyStoreFactory(Element ksb, Map<String, Object> idMap) {
		keyStore = ksb;
		this.idMap = idMap;
    }
    
    /** 
     * Initialize keystore using the configuration information passed in
     * when the factory was constructed
     * @return the keystore referenced by the configuration information
     */
    public KeyStore initializeKeyStore() throws XMLConfigurationException {
		KeyStore ks = null;
		// idMap must hold this entry; a missing one fails on unboxing with NullPointerException.
		boolean pwdpromptflag = (Boolean) idMap.get("_pwdpromptflag");
		boolean passInlineFlag = false;
		boolean gotPass = false;
		
		keyStoreFile = keyStore.getAttribute(ATTR_FILE);
		// A DOM attribute that is not set reads as "", so empty means no file was configured.
		if(keyStoreFile.equals("")) {
			throw new XMLConfigurationException(
				"Keystore has missing file attribute", keyStore);
		}
	
		log.fine("Initializing keystore " + keyStoreFile);
		
		keyStorePasswordFile = keyStore.getAttribute(ATTR_PASSWORD);

		/* 
		 * First try to load the password from the password attribute,
		 * then from the global password field
		 * Otherwise, prompt the user interactively.  
		 */
		try {
			// Order of sources: password file, then the shared "_defaultpwd" value, then the
			// console. If none applies and prompting is off, the process exits with status 5.
			if(!keyStorePasswordFile.equals("")) {
				getPasswordFromFile();
				ks = loadKeyStore();
				gotPass = true;
			} else if(idMap.containsKey("_defaultpwd")) {
				passInlineFlag = true;
				keystorePass = (char[])idMap.get("_defaultpwd");
				ks = loadKeyStore();
				gotPass = true;
			} else if(!pwdpromptflag) {
				System.err.println("No password supplied for keystore "
					+ keyStoreFile);
				System.exit(5);
			}
		} catch (Exception e) {
			// A wrong "_defaultpwd" exits with status 6. Every other failure, including a wrong
			// password read from a file, becomes XMLConfigurationException.
			if(!passInlineFlag 
					|| !(e.getCause() instanceof UnrecoverableKeyException)) {
				// Unexpected exception
				e.printStackTrace();
				XMLConfigurationException e2 = new XMLConfigurationException(
					e.getMessage(), keyStore);
				e2.setStackTrace(e.getStackTrace());
				throw e2;
			} else {
				System.err.println("Incorrect password supplied for keystore "
					+ keyStoreFile);
				System.exit(6);
			}
		}
		
		// Interactive password retrieval
		for(int i = 1; i <= 3 && !gotPass; i++) {
			if(i == 1) {
				promptForPass("Enter password for keystore" + keyStoreFile);
			} else {
				promptForPass("Re-enter password for keystore" + keyStoreFile);
			}
	
			try {
				ks = loadKeyStore();
				gotPass = true;
			} catch (Exception e) {
				if(e.getCause() instanceof UnrecoverableKeyException) {
					System.out.println("Password incorrect");
				} else {
					// Unexpected exception
					e.printStackTrace();
					XMLConfigurationException e2 = 
						new XMLConfigurationException(
							e.getMessage(), keyStore);
					e2.setStackTrace(e.getStackTrace());
					throw e2;
				}
			}
		}
	
		if(!gotPass) {
			throw new XMLConfigurationException(
				"Maximum password attempts exceeded", keyStore);
		}
	
		return ks;
    }
    
    /**
     * Get Keystore password
     * @return the character array for the keystore password
     */
    public char[] getKeyStorePass() {
	return keystorePass;
    }
    
    /**
     * Get keystore filename
     * @return String representation of the keystore file name
     */
    public String getKeyStoreFile() {
	return keyStoreFile;
    }
    
    /**
     * Private method to open and return an initialized keystore
     * @return the loaded keystore object
     */
    private KeyStore loadKeyStore() throws IOException, Exception {
		// Only the JKS type is loaded, and the file is reopened on every attempt.
		KeyStore ks = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(keyStoreFile)) {
		    ks.load(in,keystorePass);
		}
		return ks;
    }
    
    /**
     * Retrieve individual keystore password from the 
     * password file/password line configuration option.
     */
    private void getPasswordFromFile() throws XMLConfigurationException {
		try {
		    InputStreamReader isr = new InputStreamReader(
				     new FileInputStream(keyStorePasswordFile),"UTF-8");
		
		    // Only the first line counts, ended by either '\n' or '\r'. Characters past 512 are
		    // read but dropped, so a 600-character line gives a 512-character password. An empty
		    // file gives a zero-length password.
		    char[] acTmp = new char[MAX_PASS_LENGTH];
		    int x = 0;
		    int r;
		    char c;
		    
		    // Read the first line, stopping at end of file
		    while ((r = isr.read()) != -1
		    		&& (c = (char)r) != '\n' && c != '\r') {
		        if (x < MAX_PASS_LENGTH)
		        	acTmp[x++] = c;
		    }
		    	
		    keystorePass = new char[x];
		    System.arraycopy(acTmp,0,keystorePass,0,x);
		    
		    isr.close();
		} catch (FileNotFoundException e) {
		    throw new XMLConfigurationException(
		    		"Keystore password file " + keyStorePasswordFile +
		    		" could not be found for keystore " + keyStoreFile,
		    		keyStore);
		} catch (IOException e) {
		    XMLConfigurationException e2 = 
		    		new XMLConfigurationException(e.toString(), keyStore);
		    e2.setStackTrace(e.getStackTrace());
		    throw e2;
		}
    }
    
    private void promptForPass(String msg) throws XMLConfigurationException {
		try {
		    System.out.print(msg + ": ");
		    keystorePass = Password.readPassword(System.in);
		    // A null result becomes an empty array, so loadKeyStore always gets a non-null
		    // password.
		    if(keystorePass == null) keystorePass = new char[] {};
		} catch (IOException e) {
	            XMLConfigurationException e2 = 
	            	new XMLConfigurationException(e.toString(), null);
	            e2.setStackTrace(e.getStackTrace());
	            throw e2;
		}
    }
}
