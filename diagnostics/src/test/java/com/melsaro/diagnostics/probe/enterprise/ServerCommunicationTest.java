package com.melsaro.diagnostics.probe.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melsaro.diagnostics.common.net.server.RemoteServer;
import com.melsaro.diagnostics.probe.IMainModule;
import com.melsaro.diagnostics.probe.ProbeId;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ServerCommunicationTest {

    private final ProbeId probeId = new ProbeId("probe1", "group", "system", (byte) 1, "1", null, null);

    private final ServerCommunication serverComm = new ServerCommunication(null, null, null, mainModule(), null, null, null);

    /** a periodic update that records what it is asked to do */
    private static class RecordingUpdate implements IServerCommunication.PeriodicUpdate {
        final List<IServerCommunication.ProbeCommState> executed = new ArrayList<IServerCommunication.ProbeCommState>();
        final List<IServerCommunication.ProbeCommState> unregistered = new ArrayList<IServerCommunication.ProbeCommState>();

        public int getUpdatePeriod() {
            return 3600;
        }

        public boolean executeUpdate(RemoteServer server, IServerCommunication.ProbeCommState pcs) {
            executed.add(pcs);
            return true;
        }

        public void unregister(IServerCommunication.ProbeCommState pcs) {
            unregistered.add(pcs);
        }
    }

    private IMainModule mainModule() {
        return (IMainModule) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IMainModule.class },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("enterpriseEnabled")) {
                            return Boolean.TRUE;
                        }
                        if (method.getName().equals("getProbeId")) {
                            return probeId;
                        }
                        return null;
                    }
                });
    }

    @Test
    public void disabledProbeTakesAnUpdateOnlyAfterTheRetryInterval() {
        ServerCommunication.ProbeCommStateImpl state = serverComm.new ProbeCommStateImpl(probeId);
        long now = System.currentTimeMillis();
        assertTrue(state.processProbeUpdate(now));

        state.disableProbe();
        assertTrue(state.probeDisabled());
        assertFalse(state.processProbeUpdate(now));
        assertTrue(state.processProbeUpdate(-1));
        assertTrue(state.processProbeUpdate(now - 5 * 60 * 1000L - 1));

        state.enableProbe();
        assertTrue(state.processProbeUpdate(now));
    }

    @Test
    public void unregisteringAProbeTellsEachPeriodicUpdateOnce() {
        RecordingUpdate update = new RecordingUpdate();
        serverComm.registerProbe(probeId);
        serverComm.addPeriodicUpdate(update);
        try {
            serverComm.unregisterProbe("probe1");
            serverComm.unregisterProbe("probe1");
        } finally {
            serverComm.removePeriodicUpdate(update);
        }
        assertEquals(1, update.unregistered.size());
        assertSame(probeId, update.unregistered.get(0).getProbeId());
    }

    @Test
    public void withoutARegistrarNoUpdateIsSentAndTheProbeCountsAsConnected() {
        RecordingUpdate update = new RecordingUpdate();
        serverComm.registerProbe(probeId);
        serverComm.executePeriodicUpdate(update);
        assertTrue(update.executed.isEmpty());
        assertTrue(serverComm.isConnected());
        assertEquals("probe1", serverComm.getProbeName());
    }
}
