package com.hpe.javaprobe.encrypt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the agent maker's password encryption library (com.hpe.javaprobe.encrypt), which
 * no public registry serves. A password stored in a properties file is encrypted with AES-GCM
 * under the AES key in &lt;folder of the properties file&gt;/keys/&lt;key file&gt; (made on first
 * use), bound to the user it belongs to; the stored text is Base64 of IV and cipher text.
 */
public class EncryptionUtil {

    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    /**
     * Encrypts password for user with the key file keyFileName of propertiesFile's folder,
     * creating the key when there is none.
     */
    public static String encrypt(File propertiesFile, String user, String password, String keyFileName)
            throws PasswordEncryptionException {
        try {
            SecretKey key = loadKey(keyFile(propertiesFile, keyFileName), true);
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            cipher.updateAAD(userBytes(user));
            byte[] sealed = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
        } catch (GeneralSecurityException e) {
            throw new PasswordEncryptionException("Cannot encrypt password: " + e, e);
        } catch (IOException e) {
            throw new PasswordEncryptionException("Cannot use key file: " + e, e);
        }
    }

    /**
     * Decrypts what encrypt stored for user, with the same key file.
     */
    public static String decrypt(File propertiesFile, String encrypted, String user, String keyFileName)
            throws PasswordEncryptionException {
        try {
            SecretKey key = loadKey(keyFile(propertiesFile, keyFileName), false);
            byte[] data = Base64.getDecoder().decode(encrypted);
            if (data.length <= IV_LENGTH) {
                throw new PasswordEncryptionException("Not an encrypted password");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            cipher.updateAAD(userBytes(user));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new PasswordEncryptionException("Not an encrypted password: " + e.getMessage(), e);
        } catch (GeneralSecurityException e) {
            throw new PasswordEncryptionException("Cannot decrypt password: " + e, e);
        } catch (IOException e) {
            throw new PasswordEncryptionException("Cannot read key file: " + e, e);
        }
    }

    private static File keyFile(File propertiesFile, String keyFileName) {
        return new File(propertiesFile.getAbsoluteFile().getParentFile(), PropertyEncryptionImpl.KEY + File.separator + keyFileName);
    }

    private static byte[] userBytes(String user) {
        return (user == null ? "" : user).getBytes(StandardCharsets.UTF_8);
    }

    private static SecretKey loadKey(File keyFile, boolean create) throws IOException, GeneralSecurityException {
        if (keyFile.isFile()) {
            return new SecretKeySpec(Base64.getDecoder().decode(new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.US_ASCII).trim()), "AES");
        }
        if (!create) {
            throw new IOException("No key file " + keyFile);
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128);
        SecretKey key = generator.generateKey();
        keyFile.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(keyFile);
        try {
            out.write(Base64.getEncoder().encode(key.getEncoded()));
        } finally {
            out.close();
        }
        return key;
    }
}
