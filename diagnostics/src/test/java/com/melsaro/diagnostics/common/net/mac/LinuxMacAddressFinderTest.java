package com.melsaro.diagnostics.common.net.mac;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The Linux finder reads the addresses from "ifconfig -a" output in its older "HWaddr" layout and
 * in the "ether" layout of current net-tools.
 */
public class LinuxMacAddressFinderTest {

    @Test
    public void takesTheAddressAfterEachHWaddr() {
        String nl = System.getProperty("line.separator");
        String output = "eth0      Link encap:Ethernet  HWaddr 00:C0:DF:15:a4:EC  " + nl
                + "          inet addr:10.0.0.1  Bcast:10.0.0.255  Mask:255.255.255.0" + nl
                + "          UP BROADCAST RUNNING MULTICAST  MTU:1500  Metric:1" + nl
                + nl
                + "eth1      Link encap:Ethernet  HWaddr 02-42-AC-11-00-02" + nl
                + "lo        Link encap:Local Loopback  " + nl
                + "          inet addr:127.0.0.1  Mask:255.0.0.0" + nl
                + "eth2      Link encap:Ethernet  HWaddr 00:C0:DF:15:A4" + nl;

        MacAddress[] found = new LinuxMacAddressFinder().parseNativeOutput(output);

        assertEquals(2, found.length);
        assertEquals("00:C0:DF:15:A4:EC", found[0].toString());
        assertEquals("02:42:AC:11:00:02", found[1].toString());
    }

    @Test
    public void takesTheAddressAfterEachEtherOfCurrentNetTools() {
        String nl = System.getProperty("line.separator");
        String output = "eth0: flags=4163<UP,BROADCAST,RUNNING,MULTICAST>  mtu 1400" + nl
                + "        ether 02:fc:00:00:00:01  txqueuelen 1000  (Ethernet)" + nl
                + nl
                + "lo: flags=73<UP,LOOPBACK,RUNNING>  mtu 65536" + nl
                + "        loop  txqueuelen 1000  (Local Loopback)" + nl
                + "ifb0: flags=130<BROADCAST,NOARP>  mtu 1500" + nl
                + "        ether c6:71:86:ad:55:fd  txqueuelen 32  (Ethernet)" + nl;

        MacAddress[] found = new LinuxMacAddressFinder().parseNativeOutput(output);

        assertEquals(2, found.length);
        assertEquals("02:FC:00:00:00:01", found[0].toString());
        assertEquals("C6:71:86:AD:55:FD", found[1].toString());
    }
}
