/*
 * Decrypts a Base64 string with an RSA private key kept as a PEM asset. decryptAsset opens the
 * asset through openAsset and passes it to parsePrivateKey. That method reads one PEM key pair,
 * decrypting it with the password when the PEM is encrypted, and converts it to a PrivateKey. The
 * payload is then decrypted with RSA/ECB/PKCS1Padding and turned into a String with the platform
 * default charset.
 */
package unnamed;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.spongycastle.asn1.pkcs.PrivateKeyInfo;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openssl.PEMDecryptorProvider;
import org.spongycastle.openssl.PEMEncryptedKeyPair;
import org.spongycastle.openssl.PEMKeyPair;
import org.spongycastle.openssl.PEMParser;
import org.spongycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.spongycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.spongycastle.util.encoders.Base64;

public class RsaAssetDecryptor {

    static {
        // Registers the provider once, when the class loads, before any method can run.
        Security.addProvider(new BouncyCastleProvider());
    }
    /**
     * Prints the trace and returns null on IOException.
     */
    public static BufferedReader openAsset(AssetManager assetManager, String privateKeyFilePath) {
        InputStream privateKeyStream = null;
        BufferedReader privateKeyReader = null;
        try {
            privateKeyStream = assetManager.open(privateKeyFilePath);
            privateKeyReader = new BufferedReader(new InputStreamReader(privateKeyStream));
            return privateKeyReader;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String decryptAsset(AssetManager assetManager, String privateKeyFilePath,String password, String rawData) throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Null or empty input returns "" without opening the key asset.
        if (rawData == null || rawData.length() == 0) {
            return "";
        }
        BufferedReader privateKeyReader = openAsset(assetManager, privateKeyFilePath);
        PrivateKey privateKey = parsePrivateKey(privateKeyReader, password);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);

        Base64 decoder = new Base64();
        byte[] data = decoder.decode(rawData.getBytes());
        // The whole payload goes through one doFinal call, so it must decode to a single RSA
        // block.
        byte[] decryptedData = cipher.doFinal(data);
        String decrypted = new String(decryptedData);
        return decrypted;
    }

    /**
     * The password is converted to chars even for an unencrypted key, so it must not be null.
     * Anything other than an encrypted or plain key pair fails the cast to PEMKeyPair.
     */
    private static PrivateKey parsePrivateKey(Reader reader, String keyPassword) throws IOException {
        PEMParser pemParser =  new PEMParser(reader);
        JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
        PEMDecryptorProvider pemKeyEncryptor = new JcePEMDecryptorProviderBuilder().build(keyPassword.toCharArray());
        Object object = pemParser.readObject();
        PrivateKeyInfo keyInfo = null;
        if (object instanceof PEMEncryptedKeyPair) {
            PEMEncryptedKeyPair encryptedKeyPair = (PEMEncryptedKeyPair) object;
            PEMKeyPair plainKeyPair = encryptedKeyPair.decryptKeyPair(pemKeyEncryptor);
            keyInfo = plainKeyPair.getPrivateKeyInfo();
        }
        else {
            PEMKeyPair keyPair = (PEMKeyPair) object;
            keyInfo = keyPair.getPrivateKeyInfo();
        }
        // Closing the parser also closes the reader and the asset stream under it.
        pemParser.close();
        PrivateKey privateKey = converter.getPrivateKey(keyInfo);
        return privateKey;
    }
}
