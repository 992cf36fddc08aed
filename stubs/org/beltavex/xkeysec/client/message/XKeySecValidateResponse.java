/*
 * Stand-in for the XKMS client library's answer to a Validate request.
 */
package org.beltavex.xkeysec.client.message;

import java.security.cert.X509Certificate;

public class XKeySecValidateResponse extends XKeySecResponse
{
	private boolean validateStatus;

	public XKeySecValidateResponse(String result, X509Certificate cert, boolean validateStatus)
	{
		super(result, cert);
		this.validateStatus = validateStatus;
	}

	public boolean getValidateStatus()
	{
		return validateStatus;
	}
}
