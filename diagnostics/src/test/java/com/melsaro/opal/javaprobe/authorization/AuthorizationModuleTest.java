package com.melsaro.opal.javaprobe.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melsaro.diagnostics.common.modules.auth.passwords.PasswordManagerFileImpl;
import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.opal.javaprobe.utilitiesV5.InstallWizardLaunch;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * "security -admin" answered at its prompts adds a user to etc/.htaccess, and the password
 * manager the web server's security handler checks credentials with accepts that user's password.
 */
public class AuthorizationModuleTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void adminUserWrittenToHtaccessIsAcceptedByThePasswordManager() throws Exception {
        File agent = folder.newFolder("agent");
        new File(agent, "etc").mkdirs();

        Process process = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dcom.hp.javaagent.diagnostics.home=" + agent.getAbsolutePath(),
                "-cp", System.getProperty("java.class.path"), InstallWizardLaunch.class.getName(),
                "security", "-admin").redirectErrorStream(true).start();
        OutputStream stdin = process.getOutputStream();
        // user name, password, confirmation, then save and exit (default yes)
        stdin.write("alice\nPassw0rd!\nPassw0rd!\n\n".getBytes(StandardCharsets.ISO_8859_1));
        stdin.close();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        assertTrue(output, process.waitFor(60, TimeUnit.SECONDS));

        File htaccess = new File(agent, "etc/.htaccess");
        assertTrue(output, htaccess.isFile());
        String entry = new String(java.nio.file.Files.readAllBytes(htaccess.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(entry, entry.matches("(?s).*\nalice=\\$6\\$[^,\\s]+,view,change,execute\\s*"));

        Properties settings = new Properties();
        settings.setProperty("SimpleSecurity.password", htaccess.getAbsolutePath());
        PasswordManagerFileImpl passwords = new PasswordManagerFileImpl(null, new PropertiesUtil(settings));
        assertNotNull(passwords.validatePassword("alice", "Passw0rd!"));
        assertNull(passwords.validatePassword("alice", "wrong"));
        assertEquals(SessionData.CHANGE_PRIV, passwords.getPrivilegeMask("alice") & SessionData.CHANGE_PRIV);
    }
}
