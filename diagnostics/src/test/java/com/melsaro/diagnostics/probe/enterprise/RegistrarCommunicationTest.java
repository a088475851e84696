package com.melsaro.diagnostics.probe.enterprise;

import static org.junit.Assert.assertEquals;

import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.modules.webserver.IJettyWebServer;
import com.melsaro.diagnostics.common.modules.webserver.ProbeStandaloneWelcomeHelper;
import com.melsaro.diagnostics.common.net.registrar.health.KeepAliveInfo;
import com.melsaro.diagnostics.common.net.registrar.health.ProbeKeepAliveInfo;
import com.melsaro.diagnostics.common.net.registrar.health.ProbeRegistrationInfo;
import com.melsaro.diagnostics.common.net.registrar.health.RegistrationInfo;
import com.melsaro.diagnostics.common.util.DiagProperties;
import com.melsaro.diagnostics.probe.IMainModule;
import com.melsaro.diagnostics.probe.ProbeId;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RegistrarCommunicationTest {

    private final ProbeId probeId = new ProbeId("probe1", "group", "system", (byte) 1, "1", null, null);

    /** the seconds passed with each keep-alive that is sent */
    private final List<Integer> keepAlives = new ArrayList<Integer>();

    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, final Object... namesAndValues) {
        return (T) Proxy.newProxyInstance(RegistrarCommunicationTest.class.getClassLoader(), new Class[] { type },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        for (int i = 0; i < namesAndValues.length; i += 2) {
                            if (method.getName().equals(namesAndValues[i])) {
                                return namesAndValues[i + 1];
                            }
                        }
                        return null;
                    }
                });
    }

    private RegistrarCommunication registrarCommunication() {
        ModuleLoader loader = new ModuleLoader() {
            public File getInstallDir() {
                return new File(".");
            }
        };
        IExternalCommunication externalComm = stub(IExternalCommunication.class, "createRegistrationData",
                new IRegistrarCommunication.RegistrationData() {
                    public RegistrationInfo createRegistrationInfo(ProbeId id, String host, String protocol, int port) {
                        return new ProbeRegistrationInfo(id.getOID(), id.getId(), host, protocol, port, "probe", id.groupName);
                    }

                    public KeepAliveInfo createKeepAliveInfo(String oid) {
                        return new ProbeKeepAliveInfo(oid);
                    }

                    public void updateKeepAlive(ProbeId id, KeepAliveInfo info, int secondsSinceLastKeepAlive) {
                        keepAlives.add(secondsSinceLastKeepAlive);
                    }
                });
        RegistrarCommunication comm = new RegistrarCommunication(loader,
                stub(IJettyWebServer.class, "getProtocol", "http", "getPort", 2006), null,
                new ProbeStandaloneWelcomeHelper(), stub(IMainModule.class, "enterpriseEnabled", Boolean.FALSE),
                stub(IServerCommunication.class), externalComm);
        comm.postInitialize(stub(IModule.class, "getModuleProperties", new DiagProperties(new File("missing.properties"))));
        return comm;
    }

    /**
     * The first keep-alive is sent; one asked for less than a second after it is skipped, but the
     * gap is still counted from the one sent, so a later call a second after that is sent.
     */
    @Test
    public void skippedKeepAliveDoesNotRestartTheGap() throws InterruptedException {
        RegistrarCommunication comm = registrarCommunication();
        IServerCommunication.ProbeCommState probe = stub(IServerCommunication.ProbeCommState.class,
                "getProbeId", probeId, "getListenerIndex", 0, "processProbeUpdate", Boolean.TRUE);

        comm.executeUpdate(null, probe);
        assertEquals(1, keepAlives.size());
        Thread.sleep(600);
        comm.executeUpdate(null, probe);
        assertEquals(1, keepAlives.size());
        Thread.sleep(600);
        comm.executeUpdate(null, probe);
        assertEquals(2, keepAlives.size());
        assertEquals(1, (int) keepAlives.get(1));
    }
}
