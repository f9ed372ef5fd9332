/*
 * Tests SslUtil's socket factories by running real TLS handshakes against a local server. Each
 * test instance generates two RSA key pairs with self-signed certificates, one for the server and
 * one for the client. pemFile writes them as PEM files in a temporary folder. handshake starts a
 * one-shot server that demands a client certificate and returns the subject it saw. One test
 * builds factories from CA, certificate and key files, with the key in two encrypted forms, and
 * expects the client's name back; the other expects a factory from
 * Constants.CA_CERT_PUSHMESSAGE_PEM to fail the handshake.
 */
package vn.briveren.technology.mqtt.client.mqttv3.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openssl.jcajce.JcaPEMWriter;
import org.spongycastle.openssl.jcajce.JcePEMEncryptorBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.util.io.pem.PemObject;

import vn.briveren.technology.mqtt.constant.Constants;

/** A TLS handshake with a local server that requires a client certificate. */
public class SslUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test method, so these initialisers give every test
     * freshly generated 2048-bit keys.
     */
    private final KeyPair serverKey = keyPair(), clientKey = keyPair();
    /**
     * Each certificate is its own issuer, so the client can trust serverCert as its CA file, and
     * the server's store can trust clientCert directly.
     */
    private final X509Certificate serverCert = selfSigned("CN=broker", serverKey);
    private final X509Certificate clientCert = selfSigned("CN=client", clientKey);

    @Test
    public void factoryFromFilesTrustsTheCaAndPresentsTheClientCertificateWithEitherKeyForm() throws Exception {
        // Certificates are written unencrypted because no password is passed.
        String ca = pemFile("ca.pem", serverCert, null), crt = pemFile("client.crt", clientCert, null);
        // The traditional form: JcaPEMWriter writes the key pair as an OpenSSL-style encrypted
        // private key whose DEK-Info header names AES-128-CBC.
        String traditional = pemFile("client.key", clientKey, "secret");
        // PKCS#8 as openssl writes it today: PBES2, PBKDF2 with HMAC-SHA256, AES-256-CBC
        Cipher cipher = Cipher.getInstance("PBEWithHmacSHA256AndAES_256");
        // The PBE parameters fix the salt, an iteration count of 2048 and the IV.
        // cipher.getParameters() below can then encode them as the PBES2 parameters.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("PBEWithHmacSHA256AndAES_256").generateSecret(
                new PBEKeySpec("secret".toCharArray())), new PBEParameterSpec(new byte[8], 2048, new IvParameterSpec(new byte[16])));
        // Pairs the id_PBES2 identifier with the cipher's encoded key-derivation and encryption
        // parameters and the encrypted PKCS#8 key bytes, giving the DER that is framed as
        // ENCRYPTED PRIVATE KEY.
        byte[] der = new EncryptedPrivateKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.id_PBES2, ASN1Primitive.fromByteArray(
                cipher.getParameters().getEncoded())), cipher.doFinal(clientKey.getPrivate().getEncoded())).getEncoded();
        // Written as a ready PemObject with no password, because the encryption is already inside
        // the DER.
        String pkcs8 = pemFile("client-pkcs8.key", new PemObject("ENCRYPTED PRIVATE KEY", der), null);

        for (String key : new String[] { traditional, pkcs8 }) {
            // Both key forms must decrypt with the same password and make the server see
            // CN=client. The key path is the failure message, so a failure shows which form broke.
            assertEquals(key, "CN=client", handshake(SslUtil.getSSLSocketFactory(ca, crt, key, "secret")));
        }
    }

    @Test
    public void factoryFromPemRefusesABrokerSignedByAnotherCa() throws Exception {
        // Any SSLException counts as a pass, so the test does not tell which side ended the
        // handshake.
        SSLSocketFactory factory = SslUtil.getSSLSocketFactoryFromPEM(Constants.CA_CERT_PUSHMESSAGE_PEM, null, null, null);
        try {
            handshake(factory);
            fail("handshake with an untrusted broker succeeded");
        } catch (SSLException expected) {
        }
    }

    /** Runs a server that needs a client certificate; returns the client's name as the server saw it. */
    private String handshake(SSLSocketFactory factory) throws Exception {
        // One PKCS12 store serves as both key store and trust store: the key entry is the server's
        // identity, and the certificate entry is the client certificate the trust manager accepts.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("server", serverKey.getPrivate(), "pw".toCharArray(), new Certificate[] { serverCert });
        keys.setCertificateEntry("client", clientCert);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "pw".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // Port 0 lets the system choose a free port, which is read back with getLocalPort below.
        final SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0);
        server.setNeedClientAuth(true);
        // The server side runs on its own thread because accept and its handshake block until the
        // client connects.
        Future<String> seen = Executors.newSingleThreadExecutor().submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                try (SSLSocket socket = (SSLSocket) server.accept()) {
                    socket.startHandshake();
                    // The first peer certificate is the client's own; getName gives the RFC 2253
                    // form, here CN=client.
                    return ((X509Certificate) socket.getSession().getPeerCertificates()[0]).getSubjectX500Principal().getName();
                }
            }
        });
        try (SSLSocket socket = (SSLSocket) factory.createSocket("localhost", server.getLocalPort())) {
            socket.startHandshake();
            // With TLS 1.3 the client's handshake can finish before the server has checked the
            // client certificate, so a rejection by the server first shows up as an exception from
            // this read.
            socket.getInputStream().read(); // the server reads the client certificate before it closes
            // Waits at most five seconds for the server thread; a timeout fails the test instead
            // of hanging it.
            return seen.get(5, TimeUnit.SECONDS);
        } finally {
            // Closing the server socket also ends a pending accept if the client never connected.
            server.close();
        }
    }

    private String pemFile(String name, Object object, String password) throws Exception {
        File file = folder.newFile(name);
        try (JcaPEMWriter writer = new JcaPEMWriter(new FileWriter(file))) {
            if (password == null) {
                writer.writeObject(object);
            } else {
                // A password turns on PEM encryption with AES-128-CBC through the provider;
                // without one the object is written as plain PEM.
                writer.writeObject(object, new JcePEMEncryptorBuilder("AES-128-CBC").setProvider(new BouncyCastleProvider()).build(password.toCharArray()));
            }
        }
        // Returns the path because the factory methods here take path strings.
        return file.getPath();
    }

    private static KeyPair keyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            // Wraps checked exceptions in AssertionError so this helper can run in field
            // initialisers.
            throw new AssertionError(e);
        }
    }

    private static X509Certificate selfSigned(String name, KeyPair keys) {
        try {
            X500Principal subject = new X500Principal(name);
            long now = System.currentTimeMillis();
            // Serial 1 with the same subject as issuer and subject gives a self-signed
            // certificate. It is valid from one minute ago for one hour, so a slightly lagging
            // clock still accepts it.
            return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject, BigInteger.ONE,
                    new Date(now - 60000), new Date(now + 3600000), subject, keys.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
