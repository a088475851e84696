package com.melsaro.diagnostics.common.rest.biztxn;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SRBeanTest {

    @Test
    public void theGraphURNNamesTheTopologyUnderRestData() {
        SRBean bean = new SRBean("checkout", "s1", "Checkout", "a", "shop", "probe1", "web", null);
        assertEquals("rest/data/customer/acme/fragment/topology/?path=checkout&Server Name=s1",
                     bean.getGraphURN("acme"));
    }
}
