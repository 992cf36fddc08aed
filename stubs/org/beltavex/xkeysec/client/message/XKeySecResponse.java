/*
 * Stand-in for the XKMS client library's answer: the result and the located certificate, if any.
 */
package org.beltavex.xkeysec.client.message;

import java.security.PublicKey;
import java.security.cert.X509Certificate;

public class XKeySecResponse
{
	private String result;
	private X509Certificate cert;

	public XKeySecResponse(String result, X509Certificate cert)
	{
		this.result = result;
		this.cert = cert;
	}

	public String getResult()
	{
		return result;
	}

	public X509Certificate getCert()
	{
		return cert;
	}

	public PublicKey getPublicKey()
	{
		return cert == null ? null : cert.getPublicKey();
	}
}
