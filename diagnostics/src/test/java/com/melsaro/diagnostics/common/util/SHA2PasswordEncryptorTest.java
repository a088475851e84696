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
        assertEquals(11, salt.substring(salt.indexOf('$') + 1).length());

        assertEquals(stored, SHA2PasswordEncryptor.getCryptPassword("s3cret!", salt));
        assertFalse(stored.equals(SHA2PasswordEncryptor.getCryptPassword("s3cret?", salt)));
    }

    @Test
    public void newHashesNameTheirRoundsAndOldHashesStillCheck() {
        String stored = SHA2PasswordEncryptor.getSaltedCryptPassword("demo");
        assertTrue(stored, stored.startsWith("$6$rounds=100000$"));
        assertEquals(stored, SHA2PasswordEncryptor.getCryptPassword("demo", SHA2PasswordEncryptor.getSaltFromCryptPassword(stored)));

        String shipped = "$6$sZtpUNrs3aY$pr85wixhVePDWigpTj5tOw8QRnoxF5-b-7cu5C-Ma9M";
        assertEquals("sZtpUNrs3aY", SHA2PasswordEncryptor.getSaltFromCryptPassword(shipped));
        assertEquals(shipped, SHA2PasswordEncryptor.getCryptPassword("demo", "sZtpUNrs3aY"));
    }
}
