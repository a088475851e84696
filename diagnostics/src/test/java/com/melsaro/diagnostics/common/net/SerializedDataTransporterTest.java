package com.melsaro.diagnostics.common.net;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class SerializedDataTransporterTest {

    @Test
    public void objectSurvivesTheTextForm() throws Exception {
        ArrayList<Object> holder = new ArrayList<Object>(Arrays.asList("alert", 42L, new int[0].length));
        String text = SerializedDataTransporter.serializeAndEncode(holder);
        assertEquals(holder, SerializedDataTransporter.decodeAndDeserialize(text));
    }
}
