package com.melsaro.diagnostics.common.modules.webserver.handlers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melsaro.diagnostics.common.bootstrap.InstallUtil;
import com.melsaro.diagnostics.common.loader.ModuleLoaderSingletonFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.HashMap;

import org.eclipse.jetty.server.Server;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Files posted as the upload form posts them, over HTTP on loopback, to an UploadableResourceHandler
 * serving a folder.
 */
public class UploadableResourceHandlerTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Server server;
    private File folder;
    private String oldInstallDir;

    @Before
    public void startServer() throws Exception {
        // the module loader supplies the common properties the handler reads
        File installDir = temp.newFolder("install");
        write(new File(installDir, "lib/modules.properties"), "init.module.names=\n");
        write(new File(installDir, InstallUtil.getConfigDirName() + "/common.properties"), "");
        oldInstallDir = System.setProperty("mic.install.dir", installDir.getPath());
        new ModuleLoaderSingletonFactory("test", "lib/modules.properties").getModuleLoader();

        folder = temp.newFolder("served");
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        server.setHandler(new UploadableResourceHandler(new HashMap(), folder.getPath()));
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        if (oldInstallDir == null) {
            System.clearProperty("mic.install.dir");
        } else {
            System.setProperty("mic.install.dir", oldInstallDir);
        }
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    private void upload(String fileName) throws Exception {
        URL url = new URL("http://127.0.0.1:" + server.getConnectors()[0].getLocalPort() + "/");
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        OutputStream out = con.getOutputStream();
        out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"" + UploadableResourceHandler.FILENAME
                + "\"; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n"
                + "text\r\n--XyZ--\r\n").getBytes("UTF-8"));
        out.close();
        con.getResponseCode();
        con.disconnect();
    }

    @Test
    public void forbiddenFileTypesAreRefusedWithoutTheFormsPattern() throws Exception {
        upload("notes.txt");
        upload("page.html");
        upload("code.js");

        assertTrue(new File(folder, "notes.txt").exists());
        assertFalse(new File(folder, "page.html").exists());
        assertFalse(new File(folder, "code.js").exists());
    }
}
