/*
 * Stand-in for com.sun.net.ssl.TrustManagerFactory, which Java 17 no longer has: only the members
 * that KeyStoreImpl calls, handing on to javax.net.ssl.TrustManagerFactory.
 */
package com.sun.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class TrustManagerFactory
{
	private javax.net.ssl.TrustManagerFactory factory;

	private TrustManagerFactory(javax.net.ssl.TrustManagerFactory factory)
	{
		this.factory = factory;
	}

	public static TrustManagerFactory getInstance(String algorithm) throws NoSuchAlgorithmException
	{
		return new TrustManagerFactory(javax.net.ssl.TrustManagerFactory.getInstance(algorithm));
	}

	public void init(KeyStore store) throws KeyStoreException
	{
		factory.init(store);
	}

	public X509TrustManager[] getTrustManagers()
	{
		List<X509TrustManager> managers = new ArrayList<X509TrustManager>();
		for (javax.net.ssl.TrustManager manager : factory.getTrustManagers())
		{
			// Managers that are not X509 are dropped in this stub, unlike the public class, which
			// returns them all.
			if (manager instanceof javax.net.ssl.X509TrustManager)
				managers.add(new X509TrustManager((javax.net.ssl.X509TrustManager) manager));
		}
		return managers.toArray(new X509TrustManager[0]);
	}
}
