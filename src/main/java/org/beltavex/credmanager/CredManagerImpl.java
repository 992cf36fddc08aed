/*
 * Sends credential requests to KeyDevice plug-ins described in an XML configuration. init builds
 * each CredDevice by reflection, passes it the name/value pairs of its Item elements, and then
 * registers it under each CredType it declares. hDeviceWithCapability maps a cred type to its
 * devices in configuration order, and keyDevices holds each registered device once. Both are
 * filled only while the object is being constructed. A lookup without a device name returns the
 * first non-null or true answer. A lookup with a device name asks only the first device whose name
 * matches, ignoring case.
 */
package org.beltavex.credmanager;

import java.io.File;
import java.security.Key;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CredManagerImpl implements CredManager
{
	/**
	 * Keys are cred type strings and values are Vectors of KeyDevice, with no device listed twice
	 * for the same type.
	 */
	Hashtable hDeviceWithCapability = null;
	/**
	 * Stays null when no device registers any cred type; EnumerationKeyDevice, importCertFromTS
	 * and removeKey check for this case.
	 */
	Vector keyDevices = null;

	/**
	 * A parse failure is printed and not rethrown, so config stays null, init returns at once, and
	 * every lookup yields null or false.
	 */
	public CredManagerImpl(String configFile)
	{
		Element config = null;
		try {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// do not resolve external entities in the configuration file
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		File file = new File(configFile);
		Document doc = db.parse(file);

		Element elt = doc.getDocumentElement();
		// The root element may itself be CredManager (case ignored); otherwise the first
		// descendant with that name is used, and if there is none, item(0) gives null.
		if (elt.getNodeName().equalsIgnoreCase("CredManager"))
		{
			config = elt;
		} else {
			NodeList nl = elt.getElementsByTagName("CredManager");
			config = (Element) nl.item(0);
		}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// This must exist before init runs, because addCredTypeAndDevice writes into it.
		hDeviceWithCapability = new Hashtable();
		init(config);
	}

	public CredManagerImpl(Element config)
	{
		hDeviceWithCapability = new Hashtable();
		init(config);
	}

	public Key getPublicKey(String keyTag)
	{
		String keyTags[] = new String[1];
		keyTags[0] = keyTag;
		Object cred = getCredential(CREDTYPE_PUBLICKEYNAME,keyTags);
		if (cred instanceof Key)
			return (Key) cred;
		return null;
	}

	public Key getPublicKey(String keyTag, String keydevice)
	{
		String keyTags[] = new String[1];
		keyTags[0] = keyTag;
		Object cred = getCredential(CREDTYPE_PUBLICKEYNAME,keyTags, keydevice);
		if (cred instanceof Key)
			return (Key) cred;
		return null;
	}



	public Key getPrivateKey(String[] keyTags)
	{
		Object cred = getCredential(CREDTYPE_PRIVATEKEYNAME, keyTags);
		// A result that is not a Key is discarded, and the same tags are then tried as a
		// distinguished name.
		if (cred instanceof Key)
			return (Key) cred;

		cred = getCredential(CREDTYPE_PRIVATEKEYDN, keyTags);
		if (cred instanceof Key)
		{
			return (Key) cred;
		}
		return null;
	}

        public Key getPrivateKey(String alias,String password)
        {
                // The order alias then password matches the parameters expected for
                // CREDTYPE_PRIVATEKEYNAME.
                String keyTags[] = {alias,password};
                return getPrivateKey(keyTags);
        }

	public Key getPrivateKey(String[] keyTags, String keydevice)
	{
		Object cred = getCredential(CREDTYPE_PRIVATEKEYNAME, keyTags, keydevice);
		if (cred instanceof Key)
			return (Key) cred;

		cred = getCredential(CREDTYPE_PRIVATEKEYDN, keyTags, keydevice);
		if (cred instanceof Key)
		{
			return (Key) cred;
		}
		return null;
	}

	public Key getPrivateKey(String alias,String password, String keydevice)
	{
		String keyTags[] = {alias,password};
		return getPrivateKey(keyTags, keydevice);
	}


	public X509Certificate getX509Cert(String keyTag)
	{
		String keyTags[] = new String[1];
		keyTags[0] = keyTag;
		Object cred = getCredential(CREDTYPE_CERTIFICATENAME, keyTags);
		if (cred instanceof X509Certificate)
			return (X509Certificate) cred;
		// The same tag is retried as a subject distinguished name when the lookup by certificate
		// name gives nothing.
		cred = getCredential(CREDTYPE_X509_DN, keyTags);
		if (cred instanceof X509Certificate)
			return (X509Certificate) cred;
		return null;
	}

	public X509Certificate getX509Cert(String keyTag, String keydevice)
	{		
		String keyTags[] = new String[1];
		keyTags[0] = keyTag;
		Object cred = getCredential(CREDTYPE_CERTIFICATENAME, keyTags,keydevice);
		if (cred instanceof X509Certificate)
			return (X509Certificate) cred;
		cred = getCredential(CREDTYPE_X509_DN, keyTags,keydevice);
		if (cred instanceof X509Certificate)
			return (X509Certificate) cred;
		return null;
	}


	public Object getCredential(String credType, String[] keyTags)
	{
		Object cred = null;
		// A cred type that no device registered has no list here, so the result is null.
		Vector devices = (Vector) hDeviceWithCapability.get(credType);
		if (devices != null)
		{
			for (int i = 0; i < devices.size(); i++)
			{
				KeyDevice device = (KeyDevice) devices.elementAt(i);
				// Devices are asked in configuration order; for example, if devices A and B both
				// register PublicKeyName and A returns null, B's answer is returned.
				cred = device.getCredential(credType, keyTags);
				if (cred != null)
					break;
			}
		}
		return cred;
	}

	public Object getCredential(String credType, String[] keyTags, String keydevice)
	{
		Object cred = null;
		Vector devices = (Vector) hDeviceWithCapability.get(credType);
		if (devices != null)
		{
			for (int i = 0; i < devices.size(); i++)
			{
				KeyDevice device = (KeyDevice) devices.elementAt(i);
				// Only the first device whose name matches is asked, and its null answer is final;
				// a null keydevice never matches, because equalsIgnoreCase(null) is false.
				if (device.getDeviceName().equalsIgnoreCase(keydevice))
				{
				  cred = device.getCredential(credType, keyTags);
				  break;
				}
			}
		}
		return cred;
	}

	private void init(Element config)
	{
		if (config == null)
			return;
		NodeList devices = config.getElementsByTagName("CredDevice");
		for (int i = 0; i < devices.getLength(); i++)
		{
			Element device = (Element) devices.item(i);
			String deviceName = device.getAttribute("name");
			String deviceType = device.getAttribute("type");
			String deviceImpl = device.getAttribute("impl");
			// Each CredDevice must contain a DeviceConfig element, and later a SupportedCredTypes
			// element; item(0) of an empty list is null.
			Element deviceConfig = (Element) device.getElementsByTagName("DeviceConfig").item(0);
			NodeList items = deviceConfig.getElementsByTagName("Item");
			Hashtable properties = new Hashtable();
			for (int j = 0; j < items.getLength(); j++)
			{
				Element item = (Element) items.item(j);
				// If two Items share a name, the later value replaces the earlier one in the
				// Hashtable.
				properties.put(item.getAttribute("name"), item.getAttribute("value"));
			}
			// A class that cannot be created yields null here, and that device is left out.
			KeyDevice keyDevice = createKeyDevice(deviceImpl, deviceName, properties);
			if (keyDevice == null)
				continue;
			// The device is created and initialised before its cred types are read, so a device
			// with no CredType entries is built but never registered anywhere.
			Element supportedCredTypes = (Element) device.getElementsByTagName("SupportedCredTypes").item(0);
			NodeList credTypes = supportedCredTypes.getElementsByTagName("CredType");
			for (int j = 0; j < credTypes.getLength(); j++)
			{
				Element item = (Element) credTypes.item(j);
				String credType = item.getAttribute("value");
				addCredTypeAndDevice(credType, keyDevice);
			}
		}
	}

	private KeyDevice createKeyDevice(String deviceClass, String deviceName, Hashtable params)
	{
		KeyDevice device = null;
		try {
			// The class needs a public no-argument constructor; a failure here, including a class
			// that is not a KeyDevice, is caught and gives null.
			device = (KeyDevice) Class.forName(deviceClass).newInstance();
			device.setDeviceName(deviceName);
			// If setDeviceName or init throws, device has already been assigned, so that instance
			// is still returned and registered.
			device.init(params);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return device;
	}

	private void addCredTypeAndDevice(String sCredType, KeyDevice device)
	{
		if (keyDevices == null)
			keyDevices = new Vector();
		// contains uses equals, which keeps a device that declares several cred types listed only
		// once.
		if (!keyDevices.contains(device))
			keyDevices.addElement(device);
		Vector devices  = (Vector) hDeviceWithCapability.get(sCredType);
		if (devices == null)
		{
			devices = new Vector();
			devices.add(device);
			hDeviceWithCapability.put(sCredType, devices);
		} else {
			if (!devices.contains(device))
				devices.add(device);
		}
	}

	public boolean validateCert(X509Certificate cert)
        {
                boolean validate = false;
                // Returns true as soon as any device validates the certificate; it is false when
                // no device is registered for verification.
                Vector devices = (Vector) hDeviceWithCapability.get(CREDTYPE_VERIFYCERTVALIDATE);
		if (devices != null)
                {
			for (int i = 0; i < devices.size(); i++)
                        {
				KeyDevice device = (KeyDevice) devices.elementAt(i);
				validate = device.validateCert(cert);
                                if (validate)
                                        break;
                        }
                }
                return validate;
        }

	public boolean validateCert(X509Certificate cert,String keydevice)
        {
                boolean validate = false;
                Vector devices = (Vector) hDeviceWithCapability.get(CREDTYPE_VERIFYCERTVALIDATE);
		if (devices != null)
                {
                        for (int i = 0; i < devices.size(); i++)
                        {
                                KeyDevice device = (KeyDevice) devices.elementAt(i);
				if (device.getDeviceName().equalsIgnoreCase(keydevice))
				{
                                	validate = device.validateCert(cert);
				    break;        	
				}
                        }
                }
                return validate;
        }


	/**
	 * Wraps raw bytes as a secret key for the given algorithm without asking any device;
	 * SecretKeySpec rejects a null or empty array.
	 */
	public static Key getKey(byte[] key, String AlgName)
	{
		return new SecretKeySpec(key, AlgName);
	}

	public boolean importKeyPair(String alias, KeyPair kp, X509Certificate cert,String passwd, String keydevice)
	{
		boolean issuccess = false;
		// A device name that matches a device not registered under ImportKey is not found, so the
		// result is false.
		Vector devices = (Vector) hDeviceWithCapability.get(CREDTYPE_IMPORTKEY);
		if (devices != null)
		{
			for (int i = 0; i < devices.size(); i++)
			{
				KeyDevice device = (KeyDevice) devices.elementAt(i);
				if (device.getDeviceName().equalsIgnoreCase(keydevice))
				{				
					issuccess = device.importKeyPair(alias, kp, cert, passwd);
					break;
				}
			}
		}
		return issuccess;
	}

	public boolean importCertificate(String alias, X509Certificate cert, String keydevice)
	{
		boolean issuccess = false;
		Vector devices = (Vector) hDeviceWithCapability.get(CREDTYPE_IMPORTKEY);
		
		if (devices != null)
		{
			for (int i = 0; i < devices.size(); i++)
			{
				KeyDevice device = (KeyDevice) devices.elementAt(i);
				if (device.getDeviceName().equalsIgnoreCase(keydevice))
				{
					
					issuccess = device.importCertificate(alias, cert);
					break;
				}
			}
		}
		return issuccess;
	}

	public Vector EnumerationKey()
	{
		Vector keyInfo = new Vector();
                // Only devices registered for VerifyCertificate are listed; their entries are
                // joined in device order, and a device returning null adds nothing.
                Vector devices = (Vector) hDeviceWithCapability.get(CREDTYPE_VERIFYCERTVALIDATE);
		if (devices != null)
		{
			for (int i = 0; i < devices.size(); i++)
                        {
				KeyDevice device = (KeyDevice) devices.elementAt(i);
				Vector item = device.EnumerationKey();
			   	if (item != null)
				{
				for (int j = 0; j< item.size(); j++)
					keyInfo.addElement(item.elementAt(j)); 
				}
			}
		}
		return keyInfo;
	}

	public Vector EnumerationKeyDevice()
	{
	    // Returns null when no device is registered; otherwise each entry is a two-element Vector
	    // of device name and kind.
	    Vector data = null;
		if (keyDevices != null)
		{
			data = new Vector();
		for (int i = 0; i  < keyDevices.size(); i++)
		{
			KeyDevice kd = (KeyDevice) keyDevices.elementAt(i);
			Vector item = new Vector();
			item.addElement(kd.getDeviceName());
			// The exact class name is compared, so a subclass of either implementation gets no
			// kind and is left out of the result.
			if ((kd.getClass().getName()).equalsIgnoreCase("org.beltavex.credmanager.XKMSImpl"))
			{
				item.addElement("XKMS");
			}
			else if (kd.getClass().getName().equalsIgnoreCase("org.beltavex.credmanager.KeyStoreImpl"))
			{
				item.addElement("KeyStore");
			}
			if (item.size() == 2)
			{
			    data.addElement(item);
			}
		}	
		}	
		return data;
	}

	public boolean importCertFromTS(String keyname,String xkms,String keystore)
	{
		boolean issuccess = false;
		boolean isxkms  = false;
		boolean iskeystore = false;
	
		if (keyDevices == null)
			return false;
		for (int i = 0; i < keyDevices.size(); i ++)
		{
			KeyDevice kd = (KeyDevice) keyDevices.elementAt(i);
			
			// A device must match both the name and the class; a name match with another class
			// does not stop the scan.
			if (kd.getDeviceName().equalsIgnoreCase(xkms))
			{
				if (kd.getClass().getName().equalsIgnoreCase("org.beltavex.credmanager.XKMSImpl"))
				{
					isxkms = true;
					break;
				}
			}
		}

		for (int i = 0; i < keyDevices.size(); i ++)
		{
			KeyDevice kd = (KeyDevice) keyDevices.elementAt(i);
			if (kd.getDeviceName().equalsIgnoreCase(keystore))
			{
				if (kd.getClass().getName().equalsIgnoreCase("org.beltavex.credmanager.KeyStoreImpl"))
				{
				iskeystore = true;
				break;
				}
			}
		}

		// The certificate is looked up on the xkms device by name and then by DN, and it is stored
		// only if the keystore device is also registered under ImportKey.
		if (isxkms && iskeystore) 
		{
		X509Certificate cert = this.getX509Cert(keyname,xkms);
		if (cert == null)
		{
			return false;
		}
		else
		{
			issuccess = this.importCertificate(keyname,cert,keystore);
		}
		}
		return issuccess;
	}

	public boolean removeKey(String keyname, String keydevice)
	{
		boolean issuccess = false;
		if (keyDevices == null)
			return false;
		for (int i = 0; i < keyDevices.size(); i++)
		{
			KeyDevice kd = (KeyDevice) keyDevices.elementAt(i);
			// Any registered device can be targeted here, whatever its cred types; only the first
			// name match, ignoring case, is asked.
			if (kd.getDeviceName().equalsIgnoreCase(keydevice))
			{
				issuccess = kd.removeKey(keyname);
				break;
			}
		}
		return issuccess;
	}

}
