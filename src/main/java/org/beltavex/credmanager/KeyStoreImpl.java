/*
 * Reads and writes credentials in a JKS key store file whose path and password are set by init,
 * which must run first. Every public method loads a fresh KeyStore from that file, so no state is
 * kept between calls apart from the three fields. getCredential picks a private lookup from the
 * credential type, and the lookups return null on any failure. The import and remove methods
 * change the loaded store and then write the whole store back to the same path with the store
 * password.
 */
package org.beltavex.credmanager;

import com.sun.net.ssl.TrustManagerFactory;
import com.sun.net.ssl.X509TrustManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class KeyStoreImpl implements KeyDevice {
	/**
	 * Starts as "KeyStore" and becomes the first element of each row that EnumerationKey returns.
	 */
	private String sDeviceName = "KeyStore";
	/**
	 * Path and password stay null until init sets them; most methods return null or false while
	 * either is null.
	 */
	String sKeyStorePath = null;
	String sKeyStorePwd = null;
	
	/**
	 * The password is read only when a path is present; a missing value prints an error and leaves
	 * the fields as they were.
	 */
	public void init(Hashtable params){
		if(params.get(TAG_KEYSTORE) != null){
			sKeyStorePath = (String)params.get(TAG_KEYSTORE); 
			if(params.get(TAG_PASSWORD) != null){
				sKeyStorePwd = (String)params.get(TAG_PASSWORD);
			}
			else
				System.err.println("Error: No KeyStore PassWord...");
		}
		else
			System.err.println("Error: No KeyStore file path ...");
	}
	
	public void setDeviceName(String name){
		sDeviceName = name;
	}
	
	public String getDeviceName(){
		return sDeviceName;
	}
	
	/**
	 * keyTags[0] is an alias or subject DN, and the private-key types also need keyTags[1] as the
	 * key password, so a one-element array gives null for them.
	 */
	public Object getCredential(String credType, String[] keyTags) {
		
		if(keyTags == null)
			return null;
		
		if(credType.equals(CredManager.CREDTYPE_PRIVATEKEYNAME))
		{
			if(keyTags.length > 1)
				return getPrivateKeyWithKeyName(keyTags[0],keyTags[1]);
			else
				return null;
		}
		else if(credType.equals(CredManager.CREDTYPE_PUBLICKEYNAME))
		{
			return getPublicKeyWithKeyName(keyTags[0]);
		}
		else if(credType.equals(CredManager.CREDTYPE_CERTIFICATENAME))
		{
			return getCertificateWithName(keyTags[0]);
		}
		else if(credType.equals(CredManager.CREDTYPE_PRIVATEKEYDN))
		{
			if(keyTags.length > 1)
				return getPrivateKeyWithDN(keyTags[0],keyTags[1]);
			else
				return null;
		}
		else if(credType.equals(CredManager.CREDTYPE_X509_DN))
		{
			return getCertificateWithDN(keyTags[0]);
		}
		return null; // simply return null if the credential type is not specified
	}
	
	private Key getPrivateKeyWithKeyName(String keyName, String password)
	{
		String keyStorePath = sKeyStorePath;
		// Without both values the file cannot be opened or checked, so the lookup gives null
		// before any I/O.
		if(sKeyStorePwd == null || keyStorePath == null)
			return null;
		
		char[] keyStorePwd = (sKeyStorePwd).toCharArray();
		char[] keyPwd = password.toCharArray();
		
		KeyStore keyStore =null;
		Key key=null;
		
		try{
			keyStore = KeyStore.getInstance("JKS");
			try (InputStream in = new FileInputStream(keyStorePath))
			{
				keyStore.load(in, keyStorePwd);
			}
			// A missing alias gives null here; a wrong key password throws and is caught below,
			// which also gives null.
			key = keyStore.getKey(keyName, keyPwd);
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
		
		return key;
	}
	
	private Key getPublicKeyWithKeyName(String keyName){

		String keyStorePath = sKeyStorePath;
		if(sKeyStorePwd == null || keyStorePath == null)
			return null;
		
		char[] keyStorePass = sKeyStorePwd.toCharArray();
		KeyStore keyStore = null;
		Key key = null;
		
		try{
			keyStore = KeyStore.getInstance("JKS");
			try (InputStream in = new FileInputStream(keyStorePath))
			{
				keyStore.load(in, keyStorePass);
			}
			// If the alias is absent, getCertificate returns null and the call throws; this catch
			// prints nothing, so the result is a silent null.
			key = keyStore.getCertificate(keyName).getPublicKey();
		}catch(Exception e){
			return null;
		}
		
		return key;
	}
	
	private X509Certificate getCertificateWithName(String certName){
		String keyStorePath = sKeyStorePath;
		if(sKeyStorePwd == null || keyStorePath == null)
			return null;
		
		char[] keyStorePwd = sKeyStorePwd.toCharArray();
		
		KeyStore keyStore = null;
		X509Certificate cert = null;
		try{
			keyStore = KeyStore.getInstance("JKS");
			try (InputStream in = new FileInputStream(keyStorePath))
			{
				keyStore.load(in, keyStorePwd);
			}
	        
			cert = (X509Certificate)keyStore.getCertificate(certName);
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
		return cert;
	}
	
	private X509Certificate getCertificateWithDN(String DN){
		String keyStorePath = sKeyStorePath;
		if(sKeyStorePwd == null || keyStorePath == null)
			return null;
		
		char[] keyStorePwd = (sKeyStorePwd).toCharArray();
		
		KeyStore keyStore = null;
		X509Certificate cert = null;
		
        try{
            keyStore = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(keyStorePath))
            {
                keyStore.load(in, keyStorePwd);
            }
            // Linear scan in the store's alias order; the first certificate whose subject DN
            // string matches, ignoring case, wins.
            Enumeration aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
            	cert = (X509Certificate)keyStore.getCertificate((String)aliases.nextElement());
                // Matching is on the whole DN text, so "CN=Bob, O=X" matches "cn=bob, o=x" but not
                // "CN=Bob,O=X" without the space.
                if(cert.getSubjectDN().toString().equalsIgnoreCase(DN))
                {
                	return cert;
                }

            }
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
		// no certificate with this subject DN
		return null;
	}
	
	/**
	 * Like getCertificateWithDN, but the match must also yield a key: a trusted-certificate entry
	 * returns null from getKey, so the scan moves on to later aliases with the same DN.
	 */
	private Key getPrivateKeyWithDN(String DN, String password)
	{
    	Key key = null;
    	String keyStorePath = sKeyStorePath;
    	if(sKeyStorePwd == null || keyStorePath == null)
    		return null;
    	
    	char[] keyStorePwd = (sKeyStorePwd).toCharArray();
    	X509Certificate cert =null;
    	KeyStore keyStore = null;
        try{
            keyStore = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(keyStorePath))
            {
                keyStore.load(in, keyStorePwd);
            }
            Enumeration aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
            	String alias = (String)aliases.nextElement();
            	cert = (X509Certificate)keyStore.getCertificate(alias);
                if(cert.getSubjectDN().toString().equalsIgnoreCase(DN))
                {
                	// A wrong password here throws and ends the whole search with null, even if a
                	// later alias would have worked.
                	key = keyStore.getKey(alias, password.toCharArray());
                	if(key != null)
                	{
                		return key;
                	}
                }

            }
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
        // Reached only when no alias gave a key, so the result is null.
        return key;
	}

	/**
	 * Checks the certificate's dates first, then checks whether the trusted entries in the key
	 * store accept it as a one-element client chain. Any exception, including a null path or
	 * password, gives false.
	 */
	public boolean validateCert(X509Certificate cert){
		boolean validate = false;
		try{
			// Throws for a certificate that is expired or not yet valid, which goes to the catch
			// and returns false.
			cert.checkValidity();
			String KeyStoreName = sKeyStorePath;
			String KeyStorePassword = sKeyStorePwd;
			KeyStore store = KeyStore.getInstance("JKS", "SUN");
			char[] password = KeyStorePassword.toCharArray();
			try (InputStream in = new FileInputStream(KeyStoreName))
			{
				store.load(in,password);
			}
			
			String trustManagerAlgorithm = "SunX509";
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(trustManagerAlgorithm);
			tmf.init(store);
			// Only the first trust manager from the factory is used, and it is cast to the X509
			// type.
			X509TrustManager x509TM = (X509TrustManager) tmf.getTrustManagers()[0];
			X509Certificate[] certChain = {cert};
			validate = x509TM.isClientTrusted(certChain);
		}catch(Exception e){
	            e.printStackTrace();
	            return false;
		}
		return validate;
	}

	public boolean importCertificate(String alias, X509Certificate cert) 
	{
		boolean issuccess = false;
		try {
			String KeyStoreName = sKeyStorePath;
			String KeyStorePassword = sKeyStorePwd;
			KeyStore store = KeyStore.getInstance("JKS", "SUN");
			char[] password = KeyStorePassword.toCharArray();
			try (InputStream in = new FileInputStream(KeyStoreName))
			{
				store.load(in,password);
			}
			// Removing the alias first means any earlier entry under that name, key or
			// certificate, is replaced.
			store.deleteEntry(alias);
			store.setCertificateEntry(alias, cert);

			// The whole store is written back over the file with the store password, so the change
			// lasts past this call.
			try (FileOutputStream fos = new FileOutputStream(KeyStoreName))
			{
				store.store(fos,password);
			}

			issuccess = true;

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return issuccess;
	}

	/**
	 * Stores the private key of kp under alias, guarded by passwd, which is separate from the
	 * store password and is later needed by the private-key lookups.
	 */
	public boolean importKeyPair(String alias,KeyPair kp, X509Certificate cert, String passwd) 
	{
		boolean issuccess = false;
		try {
			String KeyStoreName = sKeyStorePath;
			String KeyStorePassword = sKeyStorePwd;

			KeyStore store = KeyStore.getInstance("JKS", "SUN");
			char[] password = KeyStorePassword.toCharArray();
			try (InputStream in = new FileInputStream(KeyStoreName))
			{
				store.load(in,password);
			}

			// setKeyEntry needs a chain for a private key; here it holds just the given
			// certificate.
			X509Certificate[] certchain=new X509Certificate[1];
			certchain[0]=cert;
			store.deleteEntry(alias);
			store.setKeyEntry(alias, kp.getPrivate(), passwd.toCharArray(), certchain);

			try (FileOutputStream fos = new FileOutputStream(KeyStoreName))
			{
				store.store(fos,password);
			}

			issuccess = true;

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return issuccess;
	}

	/**
	 * Builds one row per alias: device name, alias, public key algorithm, then "KeyPair" for key
	 * entries or "Certificate" otherwise. For example, an RSA key entry "a" under the default name
	 * gives ["KeyStore", "a", "RSA", "KeyPair"].
	 */
	public Vector EnumerationKey() {

		Vector vecKey = new Vector();
    	String keyStorePath = sKeyStorePath;
    	if(sKeyStorePwd == null || keyStorePath == null)
    		return null;
    	
    	char[] keyStorePwd = (sKeyStorePwd).toCharArray();
    	KeyStore keyStore = null;
		String strAlg;
        try{
            keyStore = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(keyStorePath))
            {
                keyStore.load(in, keyStorePwd);
            }
            Enumeration aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
            	Vector item = new Vector();

            	item.addElement(sDeviceName);

            	String alias = (String)aliases.nextElement();
            	item.addElement(alias);
            	
            	if(keyStore.isKeyEntry(alias)){
            		// The algorithm comes from the certificate stored with the entry, not from the
            		// private key.
            		strAlg = keyStore.getCertificate(alias).getPublicKey().getAlgorithm();
            		item.addElement(strAlg);
            		
            		item.addElement("KeyPair");
            	}
            	else{
                	strAlg = keyStore.getCertificate(alias).getPublicKey().getAlgorithm();
            		item.addElement(strAlg);
            		
            		item.addElement("Certificate");            		
            	}
            	if(item.size() == 4)
            		vecKey.addElement(item);
            }
        }catch(Exception e){
            // Any failure drops the rows gathered so far and returns null, not a partial list.
            e.printStackTrace();
            return null;
        }
		return vecKey;
	}

	/**
	 * Deletes the entry under keyname and saves the store again; true only after the write
	 * succeeds.
	 */
	public boolean removeKey(String keyname) {
    	boolean issuccess = false;
    	
    	String keyStorePath = sKeyStorePath;
    	if(sKeyStorePwd == null || keyStorePath == null)
    		return false;
    	
    	char[] keyStorePwd = (sKeyStorePwd).toCharArray();
    	
    	KeyStore keyStore = null;
        try{
            keyStore = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(keyStorePath))
            {
                keyStore.load(in, keyStorePwd);
            }
            
            keyStore.deleteEntry(keyname);
            
			try (FileOutputStream fos = new FileOutputStream(keyStorePath))
			{
				keyStore.store(fos,keyStorePwd);
			}
			
			issuccess = true;

        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
		return issuccess;
	}

}
