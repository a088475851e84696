package com.melsaro.diagnostics.common.modules.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melsaro.diagnostics.common.modules.auth.passwords.PasswordManagerFileImpl;
import com.melsaro.diagnostics.common.util.HTPasswordEncryptor;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.UncheckedIOException;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PasswordFileManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void usersOfThePasswordFileLogInWithTheirPrivileges() throws Exception {
        File passwords = folder.newFile(".htaccess");
        FileWriter out = new FileWriter(passwords);
        out.write("admin=" + HTPasswordEncryptor.getCryptPassword("secret") + ",view,change\n");
        out.close();
        PropertiesUtil props = new PropertiesUtil();
        props.setProperty("SimpleSecurity.password", passwords.getAbsolutePath());

        PasswordFileManager manager = new PasswordFileManager(null, props);

        assertEquals(Collections.singleton("admin"), manager.getUserNames());
        assertTrue(manager.validatePassword("admin", "secret"));
        assertFalse(manager.validatePassword("admin", "wrong"));
        assertEquals("view,change", manager.getPrivilegesString("admin"));
    }

    @Test
    public void newUsersAreStoredWithSHA2AndSHA2LinesOfThePasswordFileCheck() throws Exception {
        File passwords = folder.newFile(".htaccess");
        FileWriter out = new FileWriter(passwords);
        out.write("admin=$6$sZtpUNrs3aY$pr85wixhVePDWigpTj5tOw8QRnoxF5-b-7cu5C-Ma9M,view,change,execute\n");
        out.close();
        PropertiesUtil props = new PropertiesUtil();
        props.setProperty("SimpleSecurity.password", passwords.getAbsolutePath());
        PasswordFileManager manager = new PasswordFileManager(null, props);
        assertTrue(manager.validatePassword("admin", "demo"));

        manager.createUser("bob", "pa55word", "view", "admin");
        String file = new String(java.nio.file.Files.readAllBytes(passwords.toPath()), "ISO-8859-1");
        assertTrue(file, file.contains("bob=$6$"));
        assertTrue(new PasswordFileManager(null, props).validatePassword("bob", "pa55word"));
        assertFalse(new PasswordFileManager(null, props).validatePassword("bob", "pa55wordX"));
    }

    @Test
    public void aPasswordFileThatCannotBeReadStopsTheManagerWithTheReadError() throws Exception {
        File passwords = folder.newFolder(".htaccess");
        PropertiesUtil props = new PropertiesUtil();
        props.setProperty("SimpleSecurity.password", passwords.getAbsolutePath());
        try {
            new PasswordFileManager(null, props);
            fail("a manager was made without its password file");
        } catch (UncheckedIOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(passwords.getPath()));
        }
        try {
            new PasswordManagerFileImpl(null, props);
            fail("a manager was made without its password file");
        } catch (UncheckedIOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(passwords.getPath()));
        }
    }
}
