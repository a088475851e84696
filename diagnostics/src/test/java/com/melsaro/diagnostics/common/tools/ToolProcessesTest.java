package com.melsaro.diagnostics.common.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melsaro.diagnostics.common.upgrade.MigrateJasmRsp;
import com.melsaro.diagnostics.common.util.Regex;
import com.melsaro.diagnostics.common.util.ToolOutput;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Tools whose server mode or usage message ends only with the process run in a child JVM on the
 * test's class path: the throughput server, and the usage exit of the throughput tool, Regex and
 * MigrateJasmRsp.
 */
public class ToolProcessesTest {

    private static Process start(Class<?> main, String... args) throws IOException {
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(main.getName());
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    /** Runs the tool to its end (at most 30 s) and returns its exit code, then its output. */
    private static String[] run(Class<?> main, String... args) throws Exception {
        Process p = start(main, args);
        byte[] output = p.getInputStream().readAllBytes();
        assertTrue("tool did not end", p.waitFor(30, TimeUnit.SECONDS));
        return new String[] {String.valueOf(p.exitValue()), new String(output, StandardCharsets.UTF_8)};
    }

    @Test(timeout = 60000)
    public void clientMeasuresThroughputAgainstTheServerOnLoopback() throws Throwable {
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = probe.getLocalPort();
        probe.close();

        Process server = start(NetwThroughput.class, "-server", "-p", String.valueOf(port));
        try {
            BufferedReader serverOut = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
            assertEquals("Listening on port " + port + " for client connections.", serverOut.readLine());

            // The server announces the port before it binds it, so a refused client tries again.
            String client = "";
            String error = "Connection refused";
            for (int i = 0; i < 40 && error.contains("Connection refused"); i++) {
                Thread.sleep(250);
                ToolOutput run = ToolOutput.of(() -> NetwThroughput.main(new String[] {"-client", "-host", host, "-p", String.valueOf(port), "-data", "2m"}));
                client = run.out;
                error = run.err;
            }
            assertEquals("", error);
            assertTrue(client, client.startsWith("Connecting to server on " + host + ":" + port));
            assertTrue(client, client.contains("Data transfer complete.  2MB in "));

            String line = serverOut.readLine();
            for (int i = 0; i < 4 && line != null && !line.contains("CLOSED"); i++) {
                line = serverOut.readLine();
            }
            assertTrue(line, line.endsWith(" CLOSED. [" + (2 * NetwThroughput.MB + 1) + "]"));
        } finally {
            server.destroy();
            server.waitFor(10, TimeUnit.SECONDS);
        }
    }

    @Test(timeout = 60000)
    public void throughputToolWithoutModePrintsUsage() throws Exception {
        String[] result = run(NetwThroughput.class, "-p", "x");
        assertEquals("1", result[0]);
        assertTrue(result[1], result[1].startsWith("Invalid port, not numeric: x"));
        assertTrue(result[1], result[1].contains("Usage: NetwThroughput -server [-p port]"));
    }

    @Test(timeout = 60000)
    public void regexWithOneArgumentPrintsUsage() throws Exception {
        String[] result = run(Regex.class, "a.*");
        assertEquals("1", result[0]);
        assertTrue(result[1], result[1].startsWith("Usage match mode:   Regex [pattern] [string]"));
    }

    @Test(timeout = 60000)
    public void migrateJasmRspWithOneArgumentPrintsUsage() throws Exception {
        String[] result = run(MigrateJasmRsp.class, "old.rsp");
        assertEquals("1", result[0]);
        assertEquals("Usage: [-t] old template", result[1].trim());
    }
}
