package com.hpe.javaprobe.encrypt;

/**
 * Stand-in for the agent maker's password encryption library (com.hpe.javaprobe.encrypt), which
 * no public registry serves: a password could not be encrypted or decrypted.
 */
public class PasswordEncryptionException extends Exception {

    public PasswordEncryptionException(String message) {
        super(message);
    }

    public PasswordEncryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
