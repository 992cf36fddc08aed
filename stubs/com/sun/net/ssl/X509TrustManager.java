/*
 * Stand-in for com.sun.net.ssl.X509TrustManager, which Java 17 no longer has: only the member that
 * KeyStoreImpl calls, handing on to a javax.net.ssl.X509TrustManager.
 */
package com.sun.net.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class X509TrustManager
{
	private javax.net.ssl.X509TrustManager manager;

	X509TrustManager(javax.net.ssl.X509TrustManager manager)
	{
		this.manager = manager;
	}

	/**
	 * True when the handed-on manager accepts the chain as a client's, false when it refuses it.
	 */
	public boolean isClientTrusted(X509Certificate[] chain)
	{
		try {
			manager.checkClientTrusted(chain, chain[0].getPublicKey().getAlgorithm());
			return true;
		} catch (CertificateException e) {
			return false;
		}
	}
}
