/*
 * Stand-in for the XKMS trust service that XKMSImpl asks, answering the XKMSClient stand-in's
 * Locate and Validate requests from a JKS keystore of its own, on localhost only.
 * Start: java -cp target/classes org.beltavex.xkeysec.service.TrustService PORT KEYSTORE PASSWORD
 * The keystore's one key entry (key password = PASSWORD) signs every answer; its certificate
 * entries are what it serves and what it trusts.
 */
package org.beltavex.xkeysec.service;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class TrustService implements HttpHandler
{
	private KeyStore store;
	private PrivateKey key;

	private TrustService(KeyStore store, PrivateKey key)
	{
		this.store = store;
		this.key = key;
	}

	public static void main(String[] args) throws Exception
	{
		start(Integer.parseInt(args[0]), args[1], args[2]);
	}

	/**
	 * Starts the service on localhost; port 0 takes a free one, which the returned server tells.
	 */
	public static HttpServer start(int port, String keyStorePath, String password) throws Exception
	{
		KeyStore store = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(keyStorePath))
		{
			store.load(in, password.toCharArray());
		}
		PrivateKey key = null;
		for (String alias : Collections.list(store.aliases()))
		{
			if (store.isKeyEntry(alias))
				key = (PrivateKey) store.getKey(alias, password.toCharArray());
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new TrustService(store, key));
		server.start();
		return server;
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		byte[] answer;
		try {
			String[] request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("\n", -1);
			if (request[0].equals("Validate"))
			{
				X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(request[2])));
				answer = ("Success\n\n" + validate(cert) + "\n").getBytes(StandardCharsets.UTF_8);
			} else {
				X509Certificate cert = locate(request[1]);
				String encoded = cert == null ? "" : Base64.getEncoder().encodeToString(cert.getEncoded());
				answer = ((cert == null ? "NoMatch" : "Success") + "\n" + encoded + "\n").getBytes(StandardCharsets.UTF_8);
			}
			Signature signer = Signature.getInstance("SHA256withRSA");
			signer.initSign(key);
			signer.update(answer);
			exchange.getResponseHeaders().set("Signature", Base64.getEncoder().encodeToString(signer.sign()));
		} catch (Exception e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(answer);
		}
	}

	/**
	 * The certificate entry whose alias is the name, ignoring case, else the first whose subject DN
	 * is.
	 */
	private X509Certificate locate(String name) throws Exception
	{
		X509Certificate byDN = null;
		for (String alias : Collections.list(store.aliases()))
		{
			if (!store.isCertificateEntry(alias))
				continue;
			X509Certificate cert = (X509Certificate) store.getCertificate(alias);
			if (alias.equalsIgnoreCase(name))
				return cert;
			if (byDN == null && cert.getSubjectDN().toString().equalsIgnoreCase(name))
				byDN = cert;
		}
		return byDN;
	}

	/**
	 * Within its dates and accepted by PKIX, revocation off, with the certificate entries as anchors.
	 */
	private boolean validate(X509Certificate cert)
	{
		try {
			cert.checkValidity();
			PKIXParameters params = new PKIXParameters(store);
			params.setRevocationEnabled(false);
			CertPathValidator.getInstance("PKIX").validate(CertificateFactory.getInstance("X.509").generateCertPath(Collections.singletonList(cert)), params);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
