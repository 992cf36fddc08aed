/*
 * Prints the devices, the keys, the algorithm of alice's private key and her certificate's subject
 * and validity. It then copies bob from the xkms device into the keystore device and lists the
 * keys again.
 */
import java.security.cert.X509Certificate;

import org.beltavex.credmanager.CredManager;
import org.beltavex.credmanager.CredManagerImpl;

/**
 * Runs credmanager end to end over example/credmanager.xml; example/run.sh makes the keystores and
 * starts the trust service stand-in first.
 */
public class Example
{
	public static void main(String[] args)
	{
		CredManager manager = new CredManagerImpl("example/credmanager.xml");
		System.out.println("devices: " + manager.EnumerationKeyDevice());
		System.out.println("keys: " + manager.EnumerationKey());
		System.out.println("private key of alice: " + manager.getPrivateKey("alice", "keypass").getAlgorithm());
		X509Certificate cert = manager.getX509Cert("alice");
		System.out.println("certificate of alice: " + cert.getSubjectDN());
		System.out.println("alice's certificate valid: " + manager.validateCert(cert));
		// The second argument names the device asked and the third the device written to, the
		// order the tests expect.
		System.out.println("bob copied from the trust service: " + manager.importCertFromTS("bob", "xkms", "keystore"));
		System.out.println("keys: " + manager.EnumerationKey());
	}
}
