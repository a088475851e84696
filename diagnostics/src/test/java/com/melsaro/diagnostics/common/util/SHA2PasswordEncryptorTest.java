package com.melsaro.diagnostics.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SHA2PasswordEncryptorTest {

    @Test
    public void storedPasswordIsCheckedAgainstItsOwnSalt() {
        String stored = SHA2PasswordEncryptor.getSaltedCryptPassword("s3cret!");
        assertTrue(stored.startsWith("$6$"));
        String salt = SHA2PasswordEncryptor.getSaltFromCryptPassword(stored);
        assertEquals(11, salt.length());

        assertEquals(stored, SHA2PasswordEncryptor.getCryptPassword("s3cret!", salt));
        assertFalse(stored.equals(SHA2PasswordEncryptor.getCryptPassword("s3cret?", salt)));
    }
}
