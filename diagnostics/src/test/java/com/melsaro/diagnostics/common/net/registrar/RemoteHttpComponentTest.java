package com.melsaro.diagnostics.common.net.registrar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.melsaro.diagnostics.common.modules.auth.passwords.PasswordSerializedResponse;
import com.melsaro.diagnostics.common.util.XmlOutput;

import java.io.InvalidClassException;
import java.io.Serializable;
import java.math.BigDecimal;

import mercury.picocontainer.defaults.DefaultPicoContainer;

import org.apache.commons.lang.SerializationUtils;

import org.junit.Test;

public class RemoteHttpComponentTest {

    /** A server whose direct requests are answered with the object serialized. */
    private static RemoteHttpComponent answering(Serializable answer) {
        final byte[] bytes = SerializationUtils.serialize(answer);
        return new RemoteHttpComponent("http://127.0.0.1:1/", new DefaultPicoContainer()) {
            public void xmlSerialize(XmlOutput stream) {
            }
            public boolean ping() {
                return false;
            }
            protected byte[] sendDirectRequest(int requestMethod, String path, String args, String contentType, byte[] body) {
                return bytes;
            }
        };
    }

    @Test
    public void aPasswordResponseIsReadAndAClassOfNoResponseIsRefused() throws Exception {
        PasswordSerializedResponse user = (PasswordSerializedResponse) answering(
                new PasswordSerializedResponse("admin", "view", "administrator")).sendDirectUrlRequest("/passwords", "u=admin");
        assertEquals("administrator", user.getRoleString());
        try {
            answering(new BigDecimal("1.5")).sendDirectUrlRequest("/passwords", "u=admin");
            fail("a BigDecimal was read");
        } catch (InvalidClassException e) {
            // refused before it was made
        }
    }
}
