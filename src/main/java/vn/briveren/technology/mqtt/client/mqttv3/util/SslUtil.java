/*
 * Puts the CA certificate into an in-memory trust store. When both a client certificate and a key
 * are present, it puts the decrypted key and that certificate into a second in-memory key store
 * for the key manager. The file variant only reads each path to text and delegates, and
 * privateKey() turns each of four PEM key forms, plain or encrypted, traditional or PKCS#8, into a
 * PrivateKey.
 */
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

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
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
import org.spongycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

/**
 * TLS socket factories for VNPTClient.connect: they trust the given CA certificate and, when a client
 * certificate and its key are given, present them to the broker. All are PEM; the key may be encrypted
 * with the password, in the traditional or the PKCS#8 form.
 */
public class SslUtil {

	/** The same from PEM files: CA certificate, client certificate and client key file paths. */
	public static SSLSocketFactory getSSLSocketFactory(String caFile, String crtFile, String keyFile, String password)
			throws GeneralSecurityException, IOException {
		// A null client certificate or key path reads as null, which leaves the factory without a
		// client identity.
		return getSSLSocketFactoryFromPEM(read(caFile), read(crtFile), read(keyFile), password);
	}

	public static SSLSocketFactory getSSLSocketFactoryFromPEM(String caPem, String crtPem, String keyPem, String password)
			throws GeneralSecurityException, IOException {
		// A null password becomes an empty one. The same array protects the key store entry and
		// unlocks it again in kmf.init, so the two must match.
		char[] pass = password == null ? new char[0] : password.toCharArray();
		KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with null creates an empty key store, which must happen before entries can be
		// set.
		trusted.load(null, null);
		// caPem is required, since certificate() calls getBytes on it.
		trusted.setCertificateEntry("ca", certificate(caPem));
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);

		KeyManager[] keyManagers = null;
		// If either the certificate or the key is null, no key managers are built and the client
		// presents no certificate.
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

	private static PrivateKey privateKey(String pem, char[] pass) throws GeneralSecurityException, IOException {
		// Only the first PEM object is read, so the key must come first in keyPem.
		Object key = new PEMParser(new StringReader(pem)).readObject();
		if (key instanceof PEMEncryptedKeyPair) {
			key = ((PEMEncryptedKeyPair) key).decryptKeyPair(
					new JcePEMDecryptorProviderBuilder().setProvider(new BouncyCastleProvider()).build(pass));
		} else if (key instanceof PKCS8EncryptedPrivateKeyInfo) {
			// PKCS#8 as openssl writes it today (PBES2 with an HMAC-SHA256 PRF, which spongycastle 1.54 lacks): the
			// platform's PBE, named by the parameters, e.g. PBEWithHmacSHA256AndAES_256
			EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(((PKCS8EncryptedPrivateKeyInfo) key).getEncoded());
			String scheme = info.getAlgParameters().toString();
			Cipher cipher = Cipher.getInstance(scheme);
			// The same parameters carry the salt and iteration count from the file into the
			// cipher.
			cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance(scheme).generateSecret(new PBEKeySpec(pass)),
					info.getAlgParameters());
			// The decrypted PKCS#8 bytes are reparsed as PrivateKeyInfo, the form an unencrypted
			// PKCS#8 key already has.
			key = PrivateKeyInfo.getInstance(info.getKeySpec(cipher).getEncoded());
		}
		JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
		// A traditional key pair yields its private half. Anything else is cast to PrivateKeyInfo,
		// so an unexpected PEM object throws ClassCastException.
		return key instanceof PEMKeyPair ? converter.getKeyPair((PEMKeyPair) key).getPrivate()
				: converter.getPrivateKey((PrivateKeyInfo) key);
	}

	private static String read(String file) throws IOException {
		if (file == null) {
			return null;
		}
		try (Scanner scanner = new Scanner(new File(file), "UTF-8")) {
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// file; an empty file makes next() throw NoSuchElementException.
			return scanner.useDelimiter("\\A").next();
		}
	}
}
