/*
 * Stand-in for the XKMS client library: the Locate and Validate requests that XKMSImpl sends, over
 * HTTP to the trust service, whose signed answers it checks with the service's certificate.
 * Request body, UTF-8 lines: operation, key name and, for Validate, the certificate (Base64 DER).
 * Answer body: result, the located certificate (Base64 DER, or an empty line) and, for Validate,
 * true or false; its Signature header is the Base64 SHA256withRSA signature of the body.
 */
package org.beltavex.xkeysec.client;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.beltavex.xkeysec.client.message.XKeySecLocateResponse;
import org.beltavex.xkeysec.client.message.XKeySecValidateResponse;

public class XKMSClient
{
	private String url;
	private X509Certificate serviceCert;

	public XKMSClient(String url, String certCheckPath) throws Exception
	{
		this.url = url;
		try (InputStream in = new FileInputStream(certCheckPath))
		{
			serviceCert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}

	public XKeySecLocateResponse Locate(String keyName) throws Exception
	{
		String[] answer = post("Locate\n" + keyName + "\n");
		return new XKeySecLocateResponse(answer[0], decode(answer[1]));
	}

	public XKeySecValidateResponse Validate(String keyName, X509Certificate cert) throws Exception
	{
		String[] answer = post("Validate\n" + keyName + "\n" + Base64.getEncoder().encodeToString(cert.getEncoded()) + "\n");
		return new XKeySecValidateResponse(answer[0], decode(answer[1]), Boolean.parseBoolean(answer[2]));
	}

	private String[] post(String body) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream())
		{
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		byte[] answer;
		try (InputStream in = connection.getInputStream())
		{
			answer = in.readAllBytes();
		}
		String signature = connection.getHeaderField("Signature");
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(serviceCert);
		verifier.update(answer);
		if (signature == null || !verifier.verify(Base64.getDecoder().decode(signature)))
			throw new SignatureException("answer not signed by " + serviceCert.getSubjectX500Principal());
		return new String(answer, StandardCharsets.UTF_8).split("\n", -1);
	}

	private X509Certificate decode(String base64) throws Exception
	{
		if (base64.isEmpty())
			return null;
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
	}
}
