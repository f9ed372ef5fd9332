package vn.briveren.technology.mqtt.client.mqttv3.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Scanner;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.spongycastle.asn1.pkcs.PrivateKeyInfo;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openssl.PEMEncryptedKeyPair;
import org.spongycastle.openssl.PEMKeyPair;
import org.spongycastle.openssl.PEMParser;
import org.spongycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.spongycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;

/**
 * TLS socket factories for VNPTClient.connect: they trust the given CA certificate and, when a client
 * certificate and its key are given, present them to the broker. All are PEM; the key may be encrypted
 * with the password.
 */
public class SslUtil {

	/** The same from PEM files: CA certificate, client certificate and client key file paths. */
	public static SSLSocketFactory getSSLSocketFactory(String caFile, String crtFile, String keyFile, String password)
			throws GeneralSecurityException, IOException {
		return getSSLSocketFactoryFromPEM(read(caFile), read(crtFile), read(keyFile), password);
	}

	public static SSLSocketFactory getSSLSocketFactoryFromPEM(String caPem, String crtPem, String keyPem, String password)
			throws GeneralSecurityException, IOException {
		char[] pass = password == null ? new char[0] : password.toCharArray();
		KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
		trusted.load(null, null);
		trusted.setCertificateEntry("ca", certificate(caPem));
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);

		KeyManager[] keyManagers = null;
		if (crtPem != null && keyPem != null) {
			KeyStore own = KeyStore.getInstance(KeyStore.getDefaultType());
			own.load(null, null);
			own.setKeyEntry("client", privateKey(keyPem, pass), pass, new Certificate[] { certificate(crtPem) });
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(own, pass);
			keyManagers = kmf.getKeyManagers();
		}
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers, tmf.getTrustManagers(), null);
		return context.getSocketFactory();
	}

	private static Certificate certificate(String pem) throws GeneralSecurityException, IOException {
		return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pem.getBytes("UTF-8")));
	}

	private static PrivateKey privateKey(String pem, char[] pass) throws IOException {
		Object key = new PEMParser(new StringReader(pem)).readObject();
		if (key instanceof PEMEncryptedKeyPair) {
			key = ((PEMEncryptedKeyPair) key).decryptKeyPair(
					new JcePEMDecryptorProviderBuilder().setProvider(new BouncyCastleProvider()).build(pass));
		}
		JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
		return key instanceof PEMKeyPair ? converter.getKeyPair((PEMKeyPair) key).getPrivate()
				: converter.getPrivateKey((PrivateKeyInfo) key);
	}

	private static String read(String file) throws IOException {
		if (file == null) {
			return null;
		}
		try (Scanner scanner = new Scanner(new File(file), "UTF-8")) {
			return scanner.useDelimiter("\\A").next();
		}
	}
}
