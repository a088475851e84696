package com.melsaro.diagnostics.probeservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import centralserver.CentralServerStandIn;
import com.melsaro.diagnostics.common.net.InternalCommSecurityManager;
import com.melsaro.diagnostics.common.net.mediator.EventChannel;
import com.melsaro.diagnostics.common.net.registrar.RemoteRegistrar;
import com.melsaro.diagnostics.common.net.registrar.health.KeepAliveInfo;
import com.melsaro.diagnostics.common.net.registrar.health.RegistrationInfo;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mercury.picocontainer.defaults.DefaultPicoContainer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A probe registers, keeps alive and unregisters at the probe aggregator's
 * /commander/registrar/, the way its registrar client does; the aggregator, whose
 * registration.url names the central server (its stand-in, on loopback), asks that registrar for
 * a mediator for the probe and forwards the requests, tagged with its tenant and application.
 * The aggregator also registers itself with that registrar, under its name and web port, keeps
 * its registration alive, registers for data pulling at the mediator the registrar hands it and
 * keeps that mediator told of the probes it serves.
 */
public class RegistrarForwardServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ProbeAggregatorProcess aggregator;
    private CentralServerStandIn centralServer;

    @After
    public void stop() throws InterruptedException {
        if (null != aggregator) {
            aggregator.stop();
        }
        if (null != centralServer) {
            centralServer.stop();
        }
    }

    @Test
    public void probeRegistrationIsForwardedToTheCentralServer() throws Exception {
        centralServer = new CentralServerStandIn(0);
        centralServer.start();
        aggregator = new ProbeAggregatorProcess(tmp.getRoot());
        aggregator.addUser("probe", "s3cret", "view,system");
        aggregator.start("-DProbeService.agent.name=PA-reg", "-DProbeService.application.name=Shop",
                "-DProbeService.registration.url=" + centralServer.getBaseUrl() + "/commander/registrar/");

        Properties probeSettings = new Properties();
        probeSettings.setProperty("internal.comm.user", "probe");
        probeSettings.setProperty("internal.comm.password", "s3cret");
        DefaultPicoContainer probe = new DefaultPicoContainer();
        probe.registerComponentInstance(new InternalCommSecurityManager(new PropertiesUtil(probeSettings)));
        RemoteRegistrar registrar = new RemoteRegistrar(probe,
                "http://127.0.0.1:" + aggregator.webPort + "/commander/registrar/", "");

        registrar.register(new RegistrationInfo("shop-probe-oid", "shop-probe", "localhost", 35000, "probe", ""));
        assertEquals("success", registrar.keepAlive(new KeepAliveInfo("shop-probe-oid::probe")));
        String health = health();
        assertTrue(health, health.contains("registered shop-probe-oid::probe name=shop-probe at=http://localhost:35000"));
        assertTrue(health, health.contains("keepalives=1"));
        assertTrue(health, health.contains("attributes={tenantId=1, Application=Shop}"));
        assertTrue(health, health.contains("assigned shop-probe-oid to " + centralServer.getMediatorUrl()));
        assertTrue(health, health.contains("aggregator_name=PA-reg"));

        registrar.unregister("shop-probe-oid", "probe");
        health = health();
        assertFalse(health, health.contains("registered shop-probe-oid::probe"));
    }

    @Test
    public void aggregatorRegistersAndKeepsAlive() throws Exception {
        centralServer = new CentralServerStandIn(0);
        centralServer.start();
        aggregator = new ProbeAggregatorProcess(tmp.getRoot());
        aggregator.start("-DProbeService.agent.name=PA-self", "-DProbeService.registrar.keepalive.time=1s",
                "-DProbeService.server.datapull.registration.rate=1s",
                "-DProbeService.registration.url=" + centralServer.getBaseUrl() + "/commander/registrar/");

        EventChannel.Outgoing probe = aggregator.connectProbe();
        String oid = "PA-self:" + aggregator.webPort;
        Pattern registered = Pattern.compile("registered " + Pattern.quote(oid + "::probe") + " name=PA-self at=http://[^:]+:"
                + aggregator.webPort + " .* keepalives=(\\d+) .*IsProbeAggregator=true");
        long deadline = System.currentTimeMillis() + ProbeAggregatorProcess.TIMEOUT_MILLIS;
        String health;
        while (true) {
            health = health();
            Matcher m = registered.matcher(health);
            // the mediator is kept told of the aggregator's probes too
            if (m.find() && Integer.parseInt(m.group(1)) >= 2 && health.contains("data_pulling_token=")
                    && health.contains("serves shop-probe-oid name=shop-probe host=localhost through PA-self")) {
                break;
            }
            assertTrue("not registered and kept alive; registrar has:\n" + health + "\nlog:\n" + aggregator.log(),
                    aggregator.isAlive() && System.currentTimeMillis() < deadline);
            Thread.sleep(500);
        }
        assertTrue(health, health.contains("assigned " + oid + " to " + centralServer.getMediatorUrl()));
        assertTrue(health, health.contains("probe_name=PA-self"));
        probe.close();
        try (InputStream in = new URL("http://127.0.0.1:" + aggregator.webPort + "/").openStream()) {
            String welcome = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(welcome, welcome.contains("PA-self version 1.0.0<br>Registration: registered"));
        }
    }

    private String health() throws Exception {
        try (InputStream in = new URL(centralServer.getBaseUrl() + "/commander/registrar/health").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
