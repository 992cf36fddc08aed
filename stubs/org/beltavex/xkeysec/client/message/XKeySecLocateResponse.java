/*
 * Stand-in for the XKMS client library's answer to a Locate request.
 */
package org.beltavex.xkeysec.client.message;

import java.security.cert.X509Certificate;

public class XKeySecLocateResponse extends XKeySecResponse
{
	public XKeySecLocateResponse(String result, X509Certificate cert)
	{
		super(result, cert);
	}
}
