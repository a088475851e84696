package com.melsaro.diagnostics.common.net.probe;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import mercury.picocontainer.defaults.DefaultPicoContainer;

import org.junit.Test;

public class RemoteProbeTest {

    @Test
    public void pingAnswersWhetherTheProbeCanBeReached() throws Exception {
        ServerSocket listening = new ServerSocket(0);
        int port = listening.getLocalPort();
        try {
            assertTrue(new RemoteProbe(new DefaultPicoContainer(), "http://127.0.0.1:" + port + "/").ping());
        } finally {
            listening.close();
        }
        assertFalse(new RemoteProbe(new DefaultPicoContainer(), "http://127.0.0.1:" + port + "/").ping());
    }
}
