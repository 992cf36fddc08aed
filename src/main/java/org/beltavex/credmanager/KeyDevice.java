/*
 * Sets out what each pluggable device provides to CredManagerImpl. That class creates a device
 * through its no-argument constructor, then calls setDeviceName and init with the configured Item
 * pairs. After that it sends credential lookups, certificate validation, imports, key listing and
 * removal to the device.
 */
package org.beltavex.credmanager;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Vector;

public interface KeyDevice
{
	public static final String TAG_URL = "URL";
        public static final String TAG_CERTCHECT = "CertCheckPath";
        public static final String TAG_KEYSTORE = "KeyStoreFile";
	public static final String TAG_PASSWORD = "PassWord";

	public void setDeviceName(String deviceName);
	public String getDeviceName();
	public void init(Hashtable params);
	public Object getCredential(String credType, String[] keyTags);
	public boolean validateCert(X509Certificate cert);
	public boolean importCertificate(String alias, X509Certificate cert);
	public boolean importKeyPair(String alias, KeyPair kp, X509Certificate cert, String passwd);
	public Vector EnumerationKey();
	public boolean removeKey(String keyname);
}
