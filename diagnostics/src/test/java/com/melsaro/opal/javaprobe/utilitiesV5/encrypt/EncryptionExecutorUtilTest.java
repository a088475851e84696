package com.melsaro.opal.javaprobe.utilitiesV5.encrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melsaro.diagnostics.common.net.registrar.ProxyData;
import com.melsaro.diagnostics.common.util.DynamicPropertiesUtil;
import com.melsaro.diagnostics.probe.enterprise.ServerCommunicationHelper;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * "EncryptionExecutorUtil user password", run from a class folder in the agent's lib/ (the tool
 * finds etc/ from where its class was loaded), writes proxy.user and an encrypted proxy.password
 * that the probe's ServerCommunicationHelper.getProxyData reads back in clear.
 */
public class EncryptionExecutorUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void encryptedProxyCredentialsAreReadBackByTheProbe() throws Exception {
        File agent = folder.newFolder("agent");
        File onboard = new File(agent, "etc/app-pulse-agent.properties");
        onboard.getParentFile().mkdirs();
        Files.write(onboard.toPath(), "proxy.host=127.0.0.1\nproxy.port=3128\nproxy.user=\nproxy.password=\n"
                .getBytes(StandardCharsets.ISO_8859_1));

        String classFile = EncryptionExecutorUtil.class.getName().replace('.', '/') + ".class";
        File libClasses = new File(agent, "lib/classes");
        File copy = new File(libClasses, classFile);
        copy.getParentFile().mkdirs();
        InputStream in = EncryptionExecutorUtil.class.getResourceAsStream("/" + classFile);
        Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        in.close();

        Process process = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", libClasses.getAbsolutePath() + File.pathSeparator + System.getProperty("java.class.path"),
                EncryptionExecutorUtil.class.getName(), "proxyuser", "s3cret").redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        assertTrue(output, process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(output, 0, process.exitValue());
        assertTrue(output, output.contains("was updated with the following credentials"));

        String text = new String(Files.readAllBytes(onboard.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text, text.contains("proxy.user=proxyuser"));
        assertFalse(text, text.contains("s3cret"));
        assertTrue(new File(agent, "etc/keys/" + EncryptionExecutorUtil.KEY_FILE_NAME).isFile());

        ProxyData proxy = ServerCommunicationHelper.getProxyData(DynamicPropertiesUtil.createDynamicPropertiesUtil(onboard));
        assertEquals("proxyuser", proxy.getUserId());
        assertEquals("s3cret", proxy.getPassword());
    }
}
