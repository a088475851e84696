/*
 * Orders MediatorHostData by port number first and then by host name.
 */
package com.melsaro.diagnostics.common.net.mediator;

import java.util.Comparator;

public class MediatorOrder implements Comparator
{
    public MediatorOrder()
    {
    }

    public int compare( Object o1, Object o2 )
    {
        MediatorHostData md1 = (MediatorHostData) o1;
        MediatorHostData md2 = (MediatorHostData) o2;
        // Ports 8080 and 9090 give -1010, so 8080 sorts first. Equal ports fall through to the
        // host name.
        int compareTo = md1.getPortNumber() - md2.getPortNumber();
        if ( compareTo != 0 )
            return compareTo;
        return md1.getHostName().compareTo( md2.getHostName() );
    }
}
