package com.melsaro.diagnostics.common.modules.webserver.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.modules.auth.passwords.PasswordManagerFileImpl;
import com.melsaro.diagnostics.common.modules.security.PermissionsManager;
import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.modules.security.UserInfo;
import com.melsaro.diagnostics.common.modules.webserver.AuthenticationThrottle;
import com.melsaro.diagnostics.common.util.DynamicPropertiesUtil;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import mercury.picocontainer.defaults.DefaultPicoContainer;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Requests to a "secured" module that needs the change privilege go through a Jetty server on
 * loopback whose handler list is the security handler, then a handler answering "OK".
 */
public class SimpleSecurityHandlerTest {

    /** The password file as the permissions manager: privileges come from the user's entry. */
    private static class FilePermissions extends PasswordManagerFileImpl implements PermissionsManager {
        FilePermissions(ModuleLoader loader, PropertiesUtil props) {
            super(loader, props);
        }

        public String getPrivilegesString(String customer, String diagServer, String probegroup, UserInfo userInfo) {
            return getPrivilegesString(userInfo.getUsername());
        }

        public int getPrivilegeMask(String customer, String diagServer, String probegroup, UserInfo userInfo) {
            return getPrivilegeMask(userInfo.getUsername());
        }

        public void setLocalPermission(String user, String permissions, String customerName) {
            throw new UnsupportedOperationException();
        }

        public void deleteUser(String user, String customerName) {
            throw new UnsupportedOperationException();
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Server server;
    private int port;

    @Before
    public void startServer() throws Exception {
        File passwords = folder.newFile("password.properties");
        Properties props = new Properties();
        props.setProperty("SimpleSecurity.password", passwords.getAbsolutePath());
        FilePermissions users = new FilePermissions(null, new PropertiesUtil(props));
        users.createUser("alice", "secret", "view,change", null, "admin");
        users.createUser("bob", "secret", "view", null, "admin");

        DefaultPicoContainer pico = new DefaultPicoContainer();
        pico.registerComponentInstance(users);

        File throttleFile = folder.newFile("throttle.properties");
        FileOutputStream out = new FileOutputStream(throttleFile);
        out.write("authentication.throttle.sleeptime=1ms\n".getBytes(StandardCharsets.ISO_8859_1));
        out.close();
        AuthenticationThrottle throttle = new AuthenticationThrottle(DynamicPropertiesUtil.createDynamicPropertiesUtil(throttleFile));

        SimpleSecurityHandler security = new SimpleSecurityHandler(new PropertiesUtil(new Properties()), true, 1, pico, throttle);
        security.setModule2SecurityReq(Collections.singletonMap("secured", new SecurityRequirements(SessionData.CHANGE_PRIV, true)));

        HandlerList handlers = new HandlerList();
        handlers.addHandler(security);
        handlers.addHandler(new AbstractHandler() {
            public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
                    throws IOException, ServletException {
                response.setStatus(HttpServletResponse.SC_OK);
                response.getWriter().print("OK");
                baseRequest.setHandled(true);
            }
        });

        server = new Server();
        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setHost("127.0.0.1");
        connector.setPort(0);
        server.addConnector(connector);
        server.setHandler(handlers);
        server.start();
        port = connector.getLocalPort();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    private HttpURLConnection get(String user, String password) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/secured/page").openConnection();
        if (user != null) {
            String credentials = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.ISO_8859_1));
            con.setRequestProperty("Authorization", "Basic " + credentials);
        }
        return con;
    }

    private static String body(HttpURLConnection con) throws IOException {
        InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void userWithThePrivilegeGetsThrough() throws Exception {
        HttpURLConnection con = get("alice", "secret");
        assertEquals(200, con.getResponseCode());
        assertEquals("OK", body(con));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        HttpURLConnection con = get("alice", "wrong");
        assertEquals(403, con.getResponseCode());
        assertTrue(!body(con).contains("OK"));
    }

    @Test
    public void missingPrivilegeIsRefused() throws Exception {
        HttpURLConnection con = get("bob", "secret");
        assertEquals(403, con.getResponseCode());
        assertTrue(body(con).contains(SessionData.CHANGE));
    }

    @Test
    public void noCredentialsGetAChallenge() throws Exception {
        HttpURLConnection con = get(null, null);
        assertEquals(401, con.getResponseCode());
        assertNotNull(con.getHeaderField("WWW-Authenticate"));
    }
}
