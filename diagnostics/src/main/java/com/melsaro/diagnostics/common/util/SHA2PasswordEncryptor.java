package com.melsaro.diagnostics.common.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

/**
 * Class for generating salted, hashed passwords in a crypt-like
 * "$6$rounds=n$salt$hash" format; a hash without "rounds=n$" was made with 1000 rounds.
 **/
public class SHA2PasswordEncryptor {


    /**
     * Written at the start of every result and also hashed into digest A, so changing it changes
     * every stored hash.
     */
    public static String prefix = "$6$";

    /**
     * Starts the part of the salt that gives the number of rounds, as in "rounds=100000$salt".
     */
    private static final String ROUNDS_PREFIX = "rounds=";

    /**
     * Number of rounds of every new hash.
     */
    private static final int ROUNDS = 100000;

    /**
     * Creates a salt based on 64 bits of a SecureRandom
     **/
    public static String get64bitSalt() {
        String salt;
        try {
            // Eight random bytes are encoded with UrlSafeB64Code to form the salt.
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");

            byte[] bs = new byte[8];
            random.nextBytes(bs);

            salt = new String(UrlSafeB64Code.encode(bs));
        } catch (NoSuchAlgorithmException e) {
            // This really shouldn't happen

            Random rand = new Random(System.currentTimeMillis());
            byte[] bs = new byte[8];
            rand.nextBytes(bs);
            salt = new String(UrlSafeB64Code.encode(bs));
        }
        return salt;
    }

    /**
     * Returns a hashed password with a freshly generated salt
     **/
    public static String getSaltedCryptPassword(String clearTextPassword) {
        String salt = ROUNDS_PREFIX + ROUNDS + '$' + get64bitSalt();
        return getCryptPassword(clearTextPassword, salt);
    }

    /**
     * Returns a hashed password based on a given salt, which may start with "rounds=n$"
     **/
    public static String getCryptPassword(String clearTextPassword, String salt) {

        String setting = salt;
        int rounds = 1000;
        if (salt.startsWith(ROUNDS_PREFIX)) {
            rounds = Integer.parseInt(salt.substring(ROUNDS_PREFIX.length(), salt.indexOf('$')));
            salt = salt.substring(salt.indexOf('$') + 1);
        }

        byte[] hash;
        String hashedPassword = null;
        try {
            MessageDigest digestA = MessageDigest.getInstance("SHA-256");

            // getBytes uses the platform charset, so non-ASCII passwords can hash differently on
            // different systems.
            digestA.update(clearTextPassword.getBytes());

            digestA.update(prefix.getBytes());

            digestA.update(salt.getBytes());

            // Digest B

            MessageDigest digestB = MessageDigest.getInstance("SHA-256");

            digestB.update(clearTextPassword.getBytes());
            digestB.update(salt.getBytes());
            digestB.update(clearTextPassword.getBytes());

            hash = digestB.digest();

            // Feeds digest B into A once per password character, in 32-byte chunks. Example: a
            // length of 40 feeds 32 bytes, then 8.
            for (int i = clearTextPassword.length(); i > 0; i -= hash.length) {
                int l = Math.min(i, hash.length);
                byte[] x = new byte[l];
                System.arraycopy(hash, 0, x, 0, l);
                digestA.update(x);
            }

            byte[] zero = {0};
            byte[] firstChar = new byte[1];
            // The cast keeps only the low 8 bits of the character.
            firstChar[0] = clearTextPassword.isEmpty() ? 0 : (byte) clearTextPassword.charAt(0);

            // Walks the bits of the password length from the lowest. A set bit adds a zero byte
            // and a clear bit adds the first character. Example: length 6 (binary 110) adds first,
            // zero, zero.
            for (int i = clearTextPassword.length(); i != 0; i >>= 1) {
                if ((i & 1) == 1) {
                    digestA.update(zero);
                } else {
                    digestA.update(firstChar);
                }
            }

            hash = digestA.digest();

            // The rounds alternate which part comes first and leave out the salt or password
            // on rounds divisible by 3 or 7. Every step is part of the stored format.
            for (int i = 0; i < rounds; ++i) {
                MessageDigest md = MessageDigest.getInstance("SHA-256");

                if ((i & 1) == 1)
                    md.update(clearTextPassword.getBytes());
                else
                    md.update(hash);

                if (i % 3 > 0)
                    md.update(salt.getBytes());

                if (i % 7 > 0)
                    md.update(clearTextPassword.getBytes());

                if ((i & 1) == 1)
                    md.update(hash);
                else
                    md.update(clearTextPassword.getBytes());

                hash = md.digest();
            }

            hashedPassword = prefix + setting + '$';

            hashedPassword += new String(UrlSafeB64Code.encode(hash));

            // The final digest bytes are zeroed after encoding.
            for (int i = 0; i < hash.length; ++i)
                hash[i] = 0;

            hash = null;

        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        return hashedPassword;
    }

    public static String getSaltFromCryptPassword(String encryptedPassword) {
        // Returns the text between "$6$" and the next '$', or past the one after "rounds=n" when
        // the hash names its rounds. The search starts one character past the prefix or that '$',
        // so the salt is assumed to be non-empty.
        int start = encryptedPassword.startsWith(prefix + ROUNDS_PREFIX) ? encryptedPassword.indexOf('$', prefix.length()) + 1 : prefix.length();
        int pos = encryptedPassword.indexOf('$', start + 1);
        return encryptedPassword.substring(prefix.length(), pos);
    }

    /**
     * Example usage.
     **/
    public static void main(String[] args) {
        if (args.length != 2) {
            System.err.println("Usage: java " + SHA2PasswordEncryptor.class.getName() + " user password");
            System.err.println("Description:");
            System.err.println("    This utility generates the password to be used by SimpleSecurityHandler");
            System.err.println("    The arguments are user and password.");
            return;
        }

        String password = getSaltedCryptPassword(args[1]);

        System.err.println("This is the encrypted password for " + args[0] + ".  You can copy and" + " paste it to the password file.  If " + args[0] + " already exists in the file," + " be sure to replace the line with this.");
        System.err.println("");
        // Only the user and hash line goes to stdout, so it can be redirected into the password
        // file apart from the instructions.
        System.out.println(args[0] + ": " + password);
    }
}
