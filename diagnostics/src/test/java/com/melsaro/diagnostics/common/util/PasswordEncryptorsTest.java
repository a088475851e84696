package com.melsaro.diagnostics.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melsaro.diagnostics.common.modules.auth.passwords.PasswordManagerFileImpl;
import com.melsaro.diagnostics.common.modules.security.PermissionsManager;
import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.modules.security.UserInfo;
import com.melsaro.diagnostics.common.modules.webserver.handlers.Credentials;
import com.melsaro.diagnostics.common.modules.webserver.handlers.SimpleSecurityHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;

import mercury.picocontainer.PicoContainer;
import mercury.picocontainer.defaults.DefaultPicoContainer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The line each password tool prints goes into the password file, and the security handler then
 * logs the user in with the clear-text password.
 */
public class PasswordEncryptorsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Privileges come from the user's entry in the password file. */
    private static class EntryPermissions implements PermissionsManager {
        public String getPrivilegesString(String customer, String diagServer, String probegroup, UserInfo userInfo) {
            return userInfo.getPrivileges();
        }

        public int getPrivilegeMask(String customer, String diagServer, String probegroup, UserInfo userInfo) {
            return SessionData.getPrivilegeMaskFromString(userInfo.getPrivileges());
        }

        public String getPrivilegesString(String userName) {
            throw new UnsupportedOperationException();
        }

        public int getPrivilegeMask(String userName) {
            throw new UnsupportedOperationException();
        }

        public void setLocalPermission(String user, String permissions, String customerName) {
            throw new UnsupportedOperationException();
        }

        public void deleteUser(String user, String customerName) {
            throw new UnsupportedOperationException();
        }
    }

    /** Logs in the way the handler does for a request carrying a Basic authorization header. */
    private static class Handler extends SimpleSecurityHandler {
        Handler(PicoContainer pico) {
            super(new PropertiesUtil(new Properties()), true, 0, pico, null);
        }

        SessionData login(String user, String password) throws IOException {
            String header = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.ISO_8859_1));
            return getSessionData(null, new Credentials(header), SessionData.ApplicationType.STAND_ALONE, DEFAULT_CLIENT);
        }
    }


    @Test
    public void printedLinesLogInThroughTheSecurityHandler() throws Throwable {
        String shaLine = ToolOutput.of(() -> SHA2PasswordEncryptor.main(new String[] {"alice", "s3cret!"})).out.trim();
        String htLine = ToolOutput.of(() -> HTPasswordEncryptor.main(new String[] {"bob", "pa55"})).out.trim();
        assertTrue(shaLine, shaLine.startsWith("alice: " + SHA2PasswordEncryptor.prefix));
        assertTrue(htLine, htLine.matches("bob: [./0-9A-Za-z]{13}"));

        File passwords = folder.newFile("password.properties");
        Files.write(passwords.toPath(), (shaLine + ",view\n" + htLine + ",view,change\n").getBytes(StandardCharsets.ISO_8859_1));
        Properties props = new Properties();
        props.setProperty("SimpleSecurity.password", passwords.getAbsolutePath());
        PasswordManagerFileImpl users = new PasswordManagerFileImpl(null, new PropertiesUtil(props));
        DefaultPicoContainer pico = new DefaultPicoContainer();
        pico.registerComponentInstance(users);
        pico.registerComponentInstance(new EntryPermissions());
        Handler handler = new Handler(pico);

        SessionData alice = handler.login("alice", "s3cret!");
        assertNotNull(alice);
        assertEquals("alice", alice.getUserName());
        assertEquals(SessionData.VIEW_PRIV, alice.getPermissions());
        SessionData bob = handler.login("bob", "pa55");
        assertNotNull(bob);
        assertTrue(bob.hasPrivileges(SessionData.VIEW_PRIV | SessionData.CHANGE_PRIV));

        assertNull(users.validatePassword("alice", "s3cret?"));
        assertNull(users.validatePassword("bob", "pa56"));
    }

    @Test
    public void wrongArgumentCountPrintsUsageAndNoLine() throws Throwable {
        ToolOutput sha = ToolOutput.of(() -> SHA2PasswordEncryptor.main(new String[] {"alice"}));
        ToolOutput ht = ToolOutput.of(() -> HTPasswordEncryptor.main(new String[] {"bob", "pa55", "extra"}));
        assertEquals("", sha.out);
        assertTrue(sha.err, sha.err.startsWith("Usage: java " + SHA2PasswordEncryptor.class.getName() + " user password"));
        assertEquals("", ht.out);
        assertTrue(ht.err, ht.err.startsWith("Usage: java " + HTPasswordEncryptor.class.getName() + " user password"));
    }
}
