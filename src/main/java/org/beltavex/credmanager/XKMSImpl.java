/*
 * Answers credential and validation requests by sending them to a remote trust service through
 * XKMSClient. Each request builds a new client from the service URL and the certificate-check
 * path, which init can override. A value is returned only when the response result equals
 * "Success", ignoring case; a null response, another result or an exception gives null or false.
 * The four key store change and listing methods are not supported here and return false or null.
 */
package org.beltavex.credmanager;

import java.security.Key;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Vector;

import org.beltavex.xkeysec.client.XKMSClient;
import org.beltavex.xkeysec.client.message.XKeySecLocateResponse;
import org.beltavex.xkeysec.client.message.XKeySecValidateResponse;

public class XKMSImpl implements KeyDevice {
	String strDeviceName = "XKMS";
	/**
	 * Defaults used until init sets them; both are passed to every client this class creates.
	 */
	String strURL = "http://localhost:8080/XKMSTrustService";
	String strCertCheck = "D:/XKeySec/CertTest.cer";
	
	public void setDeviceName(String name){
		strDeviceName = name;
	}
	
	public String getDeviceName(){
		return strDeviceName;
	}
	
	/**
	 * The check path is read only when a URL is given; a missing value prints an error and keeps
	 * the default.
	 */
	public void init(Hashtable params){
		if(params.get(TAG_URL) != null){
			strURL  =  (String)params.get(TAG_URL);
			if(params.get(TAG_CERTCHECT)!=null)
				strCertCheck = (String)params.get(TAG_CERTCHECT);
			else
				System.err.println("Error: No TrustService CertCheckPath...");
		}
		else
			System.err.println("Error: No TrustService URL...");
	}
	
	/**
	 * Only lookups by name or DN are served; private-key types fall through to null, since the
	 * service returns public data.
	 */
	public Object getCredential(String credType, String[] keyTags){
		if(credType.equals(CredManager.CREDTYPE_PUBLICKEYNAME))
			return getPublicKeyWithKeyName(keyTags[0]);
		else if(credType.equals(CredManager.CREDTYPE_CERTIFICATENAME))
			return getCertificateWithName(keyTags[0]);
		else if(credType.equals(CredManager.CREDTYPE_X509_DN))
		{
			return getCertificateWithDN(keyTags[0]);
		}
		return null;
	}
	
	private void setURL(String url){
		strURL = url;
	}

	private void setCertCheckPath(String certCheckPath){
		strCertCheck = certCheckPath;
	}

	private Certificate getCertificateWithDN(String certDN)
	{
		// the DN is used as the key name for the locate request
		return getCertificateWithName(certDN);
	}
	
	private Certificate getCertificateWithName(String keyName){
		try{

			Certificate cert=null;
			XKMSClient xkmsclient = new XKMSClient(strURL,strCertCheck);
			XKeySecLocateResponse xLocRes = xkmsclient.Locate(keyName);
			if(xLocRes!=null){
				if(xLocRes.getResult().equalsIgnoreCase("Success"))
					cert = xLocRes.getCert();
			}
			return cert;
		}
		catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}

	private Key getPublicKeyWithKeyName(String keyName)
	{
		try{
			PublicKey publickey=null;
			XKMSClient xkmsclient = new XKMSClient(strURL,strCertCheck);
			XKeySecLocateResponse xLocRes = xkmsclient.Locate(keyName);
			if(xLocRes!=null){
				if(xLocRes.getResult().equalsIgnoreCase("Success"))
					publickey = xLocRes.getPublicKey();
			}
			return publickey;
		}
		catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	
	public boolean validateCert(X509Certificate cert){
		boolean validate = false;
		try{
			XKMSClient xkmsclient = new XKMSClient(strURL,strCertCheck);
			// The subject DN string is sent along with the certificate; the service's validate
			// status counts only when the result is "Success".
			XKeySecValidateResponse xValRes = xkmsclient.Validate(cert.getSubjectDN().toString(), cert);
			if(xValRes!=null){
				if(xValRes.getResult().equalsIgnoreCase("Success"))
					validate = xValRes.getValidateStatus();
			}
			return validate;
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}

	public boolean importCertificate(String alias, X509Certificate cert) {
		return false;
	}

	public boolean importKeyPair(String alias,KeyPair kp, X509Certificate cert, String passwd) {
		return false;
	}

	public Vector EnumerationKey() {
		return null;
	}

	public boolean removeKey(String keyname) {
		return false;
	}
}
