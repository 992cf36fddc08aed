package org.beltavex.credmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.beltavex.xkeysec.service.TrustService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * Jobs of CredManagerImpl over two KeyStore devices, main (every type, ImportKey and
 * VerifyCertificate among them) and other (lookups only), and an XKMS device asking the trust
 * service stand-in, which serves and trusts carol.
 */
public class CredManagerImplTest
{
	/**
	 * Created before setUp runs and deleted after the class, so every path() stays valid for all
	 * tests.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Space-separated; device() turns each word into a CredType element, and main and xkms append
	 * more words.
	 */
	static final String LOOKUPS = "PublicKeyName PrivateKeyName X509CertName X509_DN PrivateKey_DN";
	static HttpServer service;
	static File config;
	static CredManager manager;
	static X509Certificate carol;
	static X509Certificate serviceCert;

	@BeforeClass
	public static void setUp() throws Exception
	{
		genkey("main", "alice", "CN=Alice, O=Test", "keypass");
		// Starting two years back with 30 days of validity, this certificate has long expired,
		// which validatesDatesThenTrust expects to fail.
		genkey("main", "old", "CN=Old, O=Test", "keypass", "-startdate", "-2y", "-validity", "30");
		genkey("other", "carol", "CN=Carol, O=Test", "keypass");
		// The key password equals the store password because TrustService.start reads its key
		// entry with the store password.
		genkey("service", "service", "CN=Service, O=Test", "storepass");
		keytool("-exportcert", "-alias", "carol", "-keystore", path("other.jks"), "-file", path("carol.cer"));
		// As a certificate entry of service.jks, carol is both returned by Locate and used as a
		// PKIX anchor by Validate.
		keytool("-importcert", "-noprompt", "-alias", "carol", "-file", path("carol.cer"), "-keystore", path("service.jks"));
		keytool("-exportcert", "-alias", "service", "-keystore", path("service.jks"), "-file", path("service.cer"));
		carol = read("carol.cer");
		serviceCert = read("service.cer");
		// Port 0 lets the server pick a free one; the XKMS URL below reads it back.
		service = TrustService.start(0, path("service.jks"), "storepass");

		String xml = "<CredManager>"
			+ device("main", "KeyStoreImpl", "KeyStoreFile", path("main.jks"), "PassWord", "storepass", LOOKUPS + " VerifyCertificate ImportKey")
			+ device("other", "KeyStoreImpl", "KeyStoreFile", path("other.jks"), "PassWord", "storepass", LOOKUPS)
			+ device("xkms", "XKMSImpl", "URL", "http://localhost:" + service.getAddress().getPort() + "/XKMSTrustService",
				"CertCheckPath", path("service.cer"), "PublicKeyName X509CertName X509_DN VerifyCertificate")
			+ "</CredManager>";
		config = write("config.xml", xml);
		manager = new CredManagerImpl(config.getPath());
	}

	@AfterClass
	public static void tearDown()
	{
		service.stop(0);
	}

	@Test
	public void loadsNestedAndElementConfigurations() throws Exception
	{
		String xml = new String(Files.readAllBytes(config.toPath()), "UTF-8");
		// Wrapping the config in an outer element with a sibling must still give the same devices.
		CredManager nested = new CredManagerImpl(write("nested.xml", "<Settings><Other/>" + xml + "</Settings>").getPath());
		CredManager element = new CredManagerImpl(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(config).getDocumentElement());
		assertEquals(manager.EnumerationKeyDevice(), nested.EnumerationKeyDevice());
		assertNotNull(element.getPublicKey("alice", "main"));
		// GoneImpl names no class in the package; the expected list keeps only main, so the device
		// is skipped and construction still succeeds.
		CredManager missing = new CredManagerImpl(write("missing.xml", "<CredManager>"
			+ device("gone", "GoneImpl", "KeyStoreFile", path("main.jks"), "PassWord", "storepass", LOOKUPS)
			+ device("main", "KeyStoreImpl", "KeyStoreFile", path("main.jks"), "PassWord", "storepass", LOOKUPS) + "</CredManager>").getPath());
		assertEquals(Arrays.asList(Arrays.asList("main", "KeyStore")), missing.EnumerationKeyDevice());
		assertNotNull(missing.getPublicKey("alice"));
	}

	@Test
	public void listsDevices()
	{
		// Devices are expected in config order, each as name and type, which device() derives by
		// dropping Impl, e.g. XKMSImpl gives XKMS.
		assertEquals(Arrays.asList(Arrays.asList("main", "KeyStore"), Arrays.asList("other", "KeyStore"), Arrays.asList("xkms", "XKMS")),
			manager.EnumerationKeyDevice());
	}

	@Test
	public void getsPublicKeyOnlyFromTheNamedDevice()
	{
		assertEquals(manager.getX509Cert("alice").getPublicKey(), manager.getPublicKey("alice"));
		assertEquals(carol.getPublicKey(), manager.getPublicKey("carol", "other"));
		assertNull(manager.getPublicKey("alice", "other"));
		// The xkms device answers through a signed Locate request to the trust service.
		assertEquals(carol.getPublicKey(), manager.getPublicKey("carol", "xkms"));
	}

	@Test
	public void getsPrivateKeyByAliasOrDnWithItsPassword()
	{
		assertTrue(manager.getPrivateKey("alice", "keypass") instanceof PrivateKey);
		// A lower-case DN and the key password in one array are expected to find alice.
		assertNotNull(manager.getPrivateKey(new String[] {"cn=alice, o=test", "keypass"}));
		assertNotNull(manager.getPrivateKey("CN=Carol, O=Test", "keypass", "other"));
		assertNull(manager.getPrivateKey("alice", "wrongpass"));
		assertNull(manager.getPrivateKey(new String[] {"alice", "keypass"}, "other"));
	}

	@Test
	public void getsCertificateByNameOrDn()
	{
		assertEquals("CN=Alice, O=Test", manager.getX509Cert("alice").getSubjectDN().toString());
		assertEquals(carol, manager.getX509Cert("CN=Carol, O=Test"));
		assertEquals(carol, manager.getX509Cert("carol", "xkms"));
		// The service matches subject DNs ignoring case: "cn=carol, o=test" equals "CN=Carol,
		// O=Test" under equalsIgnoreCase.
		assertEquals(carol, manager.getX509Cert("cn=carol, o=test", "xkms"));
		assertNull(manager.getX509Cert("nobody", "xkms"));
	}

	@Test
	public void validatesDatesThenTrust()
	{
		assertTrue(manager.validateCert(manager.getX509Cert("alice")));
		assertFalse(manager.validateCert(manager.getX509Cert("old")));
		assertFalse(manager.validateCert(serviceCert));
		// carol is a certificate entry of service.jks, hence a PKIX anchor; alice is not, so the
		// next line expects false.
		assertTrue(manager.validateCert(carol, "xkms"));
		assertFalse(manager.validateCert(manager.getX509Cert("alice"), "xkms"));
	}

	@Test
	public void importsCertificate()
	{
		assertTrue(manager.importCertificate("imported", carol, "main"));
		assertEquals(carol, manager.getX509Cert("imported", "main"));
	}

	@Test
	public void importsKeyPair()
	{
		Key key = manager.getPrivateKey("carol", "keypass", "other");
		// Carol's key pair is stored again in main under a new key password, which the read-back
		// must use.
		assertTrue(manager.importKeyPair("pair", new KeyPair(carol.getPublicKey(), (PrivateKey) key), carol, "pairpass", "main"));
		assertEquals(key, manager.getPrivateKey("pair", "pairpass", "main"));
	}

	@Test
	public void refusesImportsWithoutImportKey()
	{
		Key key = manager.getPrivateKey("carol", "keypass", "other");
		// other lacks ImportKey among its types, so both imports are expected to fail and nothing
		// is written there.
		assertFalse(manager.importCertificate("refused", carol, "other"));
		assertFalse(manager.importKeyPair("refused", new KeyPair(carol.getPublicKey(), (PrivateKey) key), carol, "pairpass", "other"));
		assertNull(manager.getX509Cert("refused", "other"));
	}

	@Test
	public void listsKeysOfVerifyingDevices()
	{
		List keys = manager.EnumerationKey();
		// Entries are device, alias, algorithm and kind; other lacks VerifyCertificate, and its
		// carol is expected to be left out.
		assertTrue(keys.contains(Arrays.asList("main", "alice", "RSA", "KeyPair")));
		assertFalse(keys.contains(Arrays.asList("other", "carol", "RSA", "KeyPair")));
	}

	@Test
	public void importsCertificateFromTrustService()
	{
		// Order matters: asking xkms and writing to main succeeds, while the reverse is refused.
		assertFalse(manager.importCertFromTS("carol", "main", "xkms"));
		assertTrue(manager.importCertFromTS("carol", "xkms", "main"));
		assertEquals(carol, manager.getX509Cert("carol", "main"));
	}

	@Test
	public void removesKey()
	{
		assertTrue(manager.importCertificate("doomed", carol, "main"));
		assertTrue(manager.removeKey("doomed", "main"));
		assertNull(manager.getX509Cert("doomed", "main"));
	}

	@Test
	public void wrapsSecretKey()
	{
		// Sixteen bytes, the AES-128 key size; getKey must give them back unchanged under the
		// named algorithm.
		byte[] bytes = new byte[16];
		Key key = CredManagerImpl.getKey(bytes, "AES");
		assertEquals("AES", key.getAlgorithm());
		assertArrayEquals(bytes, key.getEncoded());
	}

	/**
	 * Builds one CredDevice element: impl gets the org.beltavex.credmanager prefix and type is
	 * impl without Impl, e.g. KeyStoreImpl gives type KeyStore.
	 */
	static String device(String name, String impl, String item1, String value1, String item2, String value2, String types)
	{
		String xml = "<CredDevice name='" + name + "' type='" + impl.replace("Impl", "") + "' impl='org.beltavex.credmanager." + impl + "'><DeviceConfig>"
			+ "<Item name='" + item1 + "' value='" + value1 + "'/><Item name='" + item2 + "' value='" + value2 + "'/>"
			+ "</DeviceConfig><SupportedCredTypes>";
		for (String type : types.split(" "))
			xml += "<CredType value='" + type + "'/>";
		return xml + "</SupportedCredTypes></CredDevice>";
	}

	static void genkey(String store, String alias, String dn, String keypass, String... extra) throws Exception
	{
		// RSA 2048 in an explicit JKS store, the type TrustService loads; extra options are
		// appended after the fixed ones.
		List<String> args = new ArrayList<String>(Arrays.asList("-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", alias,
			"-dname", dn, "-keypass", keypass, "-keystore", path(store + ".jks"), "-storetype", "JKS"));
		args.addAll(Arrays.asList(extra));
		keytool(args.toArray(new String[0]));
	}

	static void keytool(String... args) throws Exception
	{
		// Runs the current JRE's keytool and prepends the shared store password, so every store
		// uses storepass.
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool", "-storepass", "storepass"));
		command.addAll(Arrays.asList(args));
		// Merging stderr into stdout and reading it all before waitFor keeps the child from
		// blocking on a full pipe; a nonzero exit shows that output as the failure message.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), "UTF-8");
		assertEquals(output, 0, process.waitFor());
	}

	static String path(String name)
	{
		return new File(folder.getRoot(), name).getPath();
	}

	static File write(String name, String text) throws Exception
	{
		return Files.write(new File(folder.getRoot(), name).toPath(), text.getBytes("UTF-8")).toFile();
	}

	static X509Certificate read(String name) throws Exception
	{
		try (FileInputStream in = new FileInputStream(path(name)))
		{
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}
}
