package com.melsaro.diagnostics.common.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.melsaro.diagnostics.common.data.graph.meta.AbstractAlertAction;
import com.melsaro.diagnostics.common.data.graph.meta.Alert;
import com.melsaro.diagnostics.common.data.graph.meta.AlertTriggerType;
import com.melsaro.diagnostics.common.data.graph.meta.Comments;
import com.melsaro.diagnostics.common.data.graph.meta.INodeMetaDataItem;
import com.melsaro.diagnostics.common.data.graph.meta.NodeMetaData;
import com.melsaro.diagnostics.common.data.graph.meta.SmtpAlertAction;

import java.io.InvalidClassException;
import java.math.BigDecimal;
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

    @Test
    public void nodeMetaDataIsReadAndAClassOfNoMessageIsRefused() throws Exception {
        // the metadata a set_meta request carries
        Alert alert = new Alert("slow", "over 5 s");
        alert.addTriggerType(AlertTriggerType.STATUS_CHANGE_TO_RED);
        alert.setActionForType(AbstractAlertAction.Type.SMTP, new SmtpAlertAction(true));
        NodeMetaData metaData = new NodeMetaData();
        metaData.setMetaDataItemforType(INodeMetaDataItem.Type.ALERT, alert);
        metaData.setMetaDataItemforType(INodeMetaDataItem.Type.COMMENTS, new Comments("watch it"));
        assertEquals(metaData, SerializedDataTransporter.decodeAndDeserialize(SerializedDataTransporter.serializeAndEncode(metaData)));

        String number = SerializedDataTransporter.serializeAndEncode(new BigDecimal("1.5"));
        try {
            SerializedDataTransporter.decodeAndDeserialize(number);
            fail("a BigDecimal was read");
        } catch (InvalidClassException e) {
            // refused before it was made
        }
    }
}
