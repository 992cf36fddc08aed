/*
 * Defines the contract for getting keys, certificates and other credentials from named key
 * devices, and for validating, importing, listing and removing them. The CREDTYPE strings are the
 * keys that CredManagerImpl uses to choose which devices serve a request. In CredManagerImpl, a
 * method without a keydevice argument asks each suitable device in turn, and one with a keydevice
 * argument asks only the device with that name.
 */
package org.beltavex.credmanager;

import java.security.Key;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Vector;

public interface CredManager
{
	public static final String CREDTYPE_PUBLICKEYNAME = "PublicKeyName"; // params: keyname
	public static final String CREDTYPE_PRIVATEKEYNAME = "PrivateKeyName"; // params: keyname, password
	public static final String CREDTYPE_CERTIFICATENAME = "X509CertName"; // params: certname
	public static final String CREDTYPE_X509_DN = "X509_DN"; // params: DN
	public static final String CREDTYPE_PRIVATEKEYDN = "PrivateKey_DN"; // params: DN, password
	public static final String CREDTYPE_SAML = "SAML"; // params: SAML id
        /**
         * In CredManagerImpl, the devices registered under this type serve both validateCert
         * overloads and also EnumerationKey.
         */
        public static final String CREDTYPE_VERIFYCERTVALIDATE = "VerifyCertificate"; // params: null	

	/**
	 * In CredManagerImpl, importKeyPair and importCertificate go only to devices registered under
	 * this type, so a device without it cannot receive imports.
	 */
	public static final String  CREDTYPE_IMPORTKEY = "ImportKey";


	public Key getPublicKey(String keyTag);
	public Key getPublicKey(String keyTag, String keydevice);
	/**
	 * CredManagerImpl tries CREDTYPE_PRIVATEKEYNAME first and then CREDTYPE_PRIVATEKEYDN, passing
	 * the same tag array unchanged to each.
	 */
	public Key getPrivateKey(String[] keyTags);
	public Key getPrivateKey(String alias,String password);
	public Key getPrivateKey(String[] keyTags, String keydevice);
	public Key getPrivateKey(String alias,String password, String keydevice);
	public X509Certificate getX509Cert(String keyTag);
	public X509Certificate getX509Cert(String keyTag, String keydevice);
	public Object getCredential(String credType, String[] keyTags);
	public Object getCredential(String credType, String[] keyTags, String keydevice);
        public boolean validateCert(X509Certificate cert);
	public boolean validateCert(X509Certificate cert,String keydevice);


	public boolean importCertificate(String alias, X509Certificate cert,String keydevice);
	public boolean importKeyPair(String alias, KeyPair kp, X509Certificate cert,String passwd, String keydevice);
	public Vector EnumerationKey();
	public Vector EnumerationKeyDevice();
	/**
	 * CredManagerImpl reads the named certificate from the device named xkms and imports it into
	 * the device named keystore.
	 */
	public boolean importCertFromTS(String keyname,String xkms,String keystore);
	public boolean removeKey(String keyname, String keydevice);
}
