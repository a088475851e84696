package com.melsaro.opal.javaprobe.setupModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melsaro.opal.javaprobe.utilitiesV5.InstallWizardLaunch;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the agent's command line utility ("setup" in its console, silent and connectivity-test
 * modes) in its own JVM on an agent home, a Tomcat and a JBoss made here, and reads back what it
 * wrote.
 */
public class SetupModuleTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Agent home with bin/ and the etc/ files setup reads; registration goes to the given URL. */
    private File agentHome(String registrationUrl) throws IOException {
        File home = folder.newFolder("agent");
        new File(home, "bin").mkdirs();
        File etc = new File(home, "etc");
        etc.mkdirs();
        write(new File(etc, "app-pulse-agent.properties"),
                "agent.name=ProbeName\nregistration.url=" + registrationUrl + "\nproxy.host=\nproxy.port=8080\nproxy.user=\nproxy.password=\n");
        write(new File(etc, "probe.properties"), "tier.name=Default\nactive.products=Enterprise\n");
        return home;
    }

    private File tomcat() throws IOException {
        File home = folder.newFolder("tomcat");
        write(new File(home, "bin/catalina.sh"), "#!/bin/sh\n_RUNJAVA=\"$JAVA_HOME/bin/java\"\n"
                + "# ----- Execute The Requested Command -----------------------------------------\n"
                + "exec \"$_RUNJAVA\" $JAVA_OPTS $CATALINA_OPTS org.apache.catalina.startup.Bootstrap \"$@\" start\n");
        return home;
    }

    private File jboss() throws IOException {
        File home = folder.newFolder("jboss");
        new File(home, "modules/system/layers/base/org/jboss").mkdirs();
        write(new File(home, "bin/standalone.sh"), "#!/bin/sh\n# Display our environment\n"
                + "exec \"$JAVA\" $JAVA_OPTS -jar \"$JBOSS_HOME/jboss-modules.jar\"\n");
        return home;
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }

    private static Properties load(File file) throws IOException {
        Properties properties = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        return properties;
    }

    /** java InstallWizardLaunch args, with the agent home given as the utility's system property. */
    private static String launch(File agentHome, String input, String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dcom.hp.javaagent.diagnostics.home=" + agentHome.getAbsolutePath(),
                "-cp", System.getProperty("java.class.path"), InstallWizardLaunch.class.getName()));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        OutputStream stdin = process.getOutputStream();
        stdin.write(input.getBytes(StandardCharsets.ISO_8859_1));
        stdin.close();
        byte[] output = process.getInputStream().readAllBytes();
        assertTrue("setup did not end", process.waitFor(60, TimeUnit.SECONDS));
        return new String(output, StandardCharsets.ISO_8859_1);
    }

    private static int closedPort() throws IOException {
        ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    @Test
    public void consoleWizardDeploysOnTomcatAndWritesTheProxy() throws Exception {
        File agent = agentHome("http://127.0.0.1:" + closedPort() + "/commander/registrar");
        File tomcat = tomcat();

        // server home, proxy? yes, host, port out of range, port again, user, password, then save and exit (default yes)
        String answers = tomcat.getAbsolutePath() + "\nY\nproxy.example.test\n70000\n3128\nproxyuser\nproxypass\n\n";
        String output = launch(agent, answers, "setup", "-interactive");

        assertTrue(output, output.contains("The port must be a number from 1 to 65535."));

        assertTrue(output, output.contains("Found a Tomcat application server in " + tomcat.getAbsolutePath()));
        assertTrue(output, output.contains("Updated /bin/catalina.sh"));
        assertTrue(output, output.contains("Configuration - SUCCEEDED"));
        String script = read(new File(tomcat, "bin/catalina.sh"));
        assertTrue(script, script.contains("AGENT_HOME=\"" + agent.getAbsolutePath() + "\""));
        assertTrue(script, script.contains("PROBE_OPTS=\"$PROBE_OPTS -javaagent:$AGENT_HOME/lib/probeagent.jar\""));
        assertTrue(script, script.contains("CATALINA_OPTS=\"$CATALINA_OPTS $PROBE_OPTS\""));

        Properties onboard = load(new File(agent, "etc/app-pulse-agent.properties"));
        assertEquals("proxy.example.test", onboard.getProperty("proxy.host"));
        assertEquals("3128", onboard.getProperty("proxy.port"));
        assertEquals("proxyuser", onboard.getProperty("proxy.user"));
        assertEquals("proxypass", onboard.getProperty("proxy.password"));
        assertEquals("ProbeName", onboard.getProperty("agent.name"));
    }

    @Test
    public void consoleWizardAnsweredNoTurnsOffAStoredProxy() throws Exception {
        File agent = agentHome("http://127.0.0.1:" + closedPort() + "/commander/registrar");
        write(new File(agent, "etc/app-pulse-agent.properties"), "agent.name=ProbeName\nregistration.url=http://127.0.0.1:"
                + closedPort() + "/commander/registrar\nproxy.host=proxy.example.test\nproxy.port=3128\nproxy.user=\nproxy.password=\n");
        File tomcat = tomcat();

        // server home, proxy? no, then save and exit (default yes)
        String output = launch(agent, tomcat.getAbsolutePath() + "\nN\n\n", "setup", "-interactive");

        // the stored proxy is offered as the default answer
        assertTrue(output, output.contains("Connect through a proxy server? (Y/N) [Y]"));
        assertTrue(output, output.contains("Configuration - SUCCEEDED"));
        assertEquals("", load(new File(agent, "etc/app-pulse-agent.properties")).getProperty("proxy.host"));
    }

    @Test
    public void silentSetupAddsTheAgentToAJBossScript() throws Exception {
        File agent = agentHome("http://127.0.0.1:" + closedPort() + "/commander/registrar");
        File jboss = jboss();

        String output = launch(agent, "", "setup", jboss.getAbsolutePath());

        assertTrue(output, output.contains("Found a WildFly application server in " + jboss.getAbsolutePath()));
        assertTrue(output, output.contains("Updated /bin/standalone.sh"));
        assertTrue(output, output.contains("Configuration - SUCCEEDED"));
        String script = read(new File(jboss, "bin/standalone.sh"));
        assertTrue(script, script.contains("-javaagent:$AGENT_HOME/lib/probeagent.jar"));
        assertTrue(script, script.contains("JAVA_OPTS=\"$JAVA_OPTS $PROBE_OPTS\""));
        // the block goes in once, after the anchor line, ahead of the java command
        assertTrue(script, script.indexOf("Agent Start") < script.indexOf("exec \"$JAVA\""));
        assertEquals(script.indexOf("-javaagent:"), script.lastIndexOf("-javaagent:"));
    }

    @Test
    public void silentSetupBelowAWebSphereWithoutServersGivesUp() throws Exception {
        File agent = agentHome("http://127.0.0.1:" + closedPort() + "/commander/registrar");
        File was = folder.newFolder("was");
        write(new File(was, "bin/wasprofile.sh"), "#!/bin/sh\n");
        new File(was, "profiles").mkdirs();

        File output = folder.newFile("setup.out");
        Process process = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dcom.hp.javaagent.diagnostics.home=" + agent.getAbsolutePath(),
                "-cp", System.getProperty("java.class.path"), InstallWizardLaunch.class.getName(),
                "setup", new File(was, "bin").getAbsolutePath()).redirectErrorStream(true).redirectOutput(output).start();
        process.getOutputStream().close();
        try {
            // bin is no server home, and no profile of the WebSphere above it holds a server.xml,
            // so the search climbs on to the root and ends there
            assertTrue("setup did not end", process.waitFor(60, TimeUnit.SECONDS));
        } finally {
            process.destroyForcibly();
        }
        String text = read(output);
        assertTrue(text, text.contains("No supported application server was found."));
    }

    @Test
    public void propertyScannerReportsAMissingValueGivenLast() throws Exception {
        File agent = agentHome("http://127.0.0.1:" + closedPort() + "/commander/registrar");

        String output = launch(agent, "", "setup", "-propertyScanner", "-property");

        assertTrue(output, output.contains("Missing Argument: property"));
        assertTrue(output, !output.contains("FATAL"));
    }

    @Test
    public void propertyScannerReportsAnInvalidExpression() throws Exception {
        File agent = agentHome("http://127.0.0.1:" + closedPort() + "/commander/registrar");

        String output = launch(agent, "", "setup", "-propertyScanner", "-property", "tier[");

        assertTrue(output, output.contains("Invalid regular expression"));
        assertTrue(output, !output.contains("FATAL"));
    }

    @Test
    public void connectivityTestReachesAListeningPort() throws Exception {
        HttpServer listener = HttpServer.create(new InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        final List<String> paths = new ArrayList<String>();
        listener.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        listener.start();
        try {
            File agent = agentHome("http://127.0.0.1:" + listener.getAddress().getPort() + "/commander/registrar");

            String output = launch(agent, "", "setup", "-connectivity-test");

            assertTrue(output, output.contains("Connectivity test - SUCCEEDED"));
            assertEquals(Arrays.asList("/commander/registrar/probe_registration"), paths);
        } finally {
            listener.stop(0);
        }
    }

    @Test
    public void connectivityTestReportsARefusedPort() throws Exception {
        File agent = agentHome("http://127.0.0.1:" + closedPort() + "/commander/registrar");

        String output = launch(agent, "", "setup", "-connectivity-test");

        assertTrue(output, output.contains("Connectivity test - FAILED"));
        String log = read(new File(agent, "bin/setupModule.log"));
        assertTrue(log, log.contains("Connection refused"));
    }
}
