/*
 * Compares five nullable strings (customer, transaction, session, host and location names) by
 * value, with matching equals and hashCode, so instances can serve as hash keys. The fields go on
 * the wire through the SMEvent string helpers in the order customer, transaction, session, host,
 * location. The fields are public and mutable; changing one while the object is a key in a hashed
 * collection changes its hash and strands the entry.
 */
package com.melsaro.diagnostics.common.net.mediator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class GroupBy {
    public String customerName;
    public String txnName;
    public String sessionName;
    public String hostName;
    public String locationName;

    /**
     * Leaves all five fields null for deserialize to fill.
     */
    public GroupBy() {
    }
     
    public GroupBy(String customerName,String txnName,String sessionName, String hostName, String locationName) {
        this.customerName=customerName;
        this.txnName=txnName;
        this.sessionName=sessionName;
        this.hostName=hostName;
        this.locationName = locationName;
    }
    
    public int hashCode()
    {
        // Each field is folded in with multiplier 31, and a null counts as 0; for example, all
        // five null gives 31^5 = 28629151.
        int hash=1; 
        hash=hash*31+(customerName==null ? 0:customerName.hashCode());
        hash=hash*31+(sessionName==null ? 0:sessionName.hashCode());
        hash=hash*31+(txnName==null ? 0:txnName.hashCode());
        hash=hash*31+(hostName==null ? 0:hostName.hashCode());
        hash=hash*31+(locationName==null ? 0:locationName.hashCode());
        return hash;
    }
    public boolean equals(Object obj)
    {
        if(this==obj)
            return true;
        if(obj instanceof GroupBy)
        {
            GroupBy groupBy=(GroupBy)obj;
            // Two nulls are equal and null against non-null is unequal; all five fields must
            // match, the same five hashCode uses, so equal objects hash alike.
            if(customerName!=null? !customerName.equals(groupBy.customerName):groupBy.customerName!= null) return false;
            if(hostName!=null?!hostName.equals(groupBy.hostName):groupBy.hostName!=null) return false;
            if(locationName!=null?!locationName.equals(groupBy.locationName):groupBy.locationName!=null) return false;
            if(sessionName!=null?!sessionName.equals(groupBy.sessionName):groupBy.sessionName!=null) return false;
            if(txnName!=null?!txnName.equals(groupBy.txnName):groupBy.txnName!=null) return false;
            return true;
        }
        return false;
    }
    
    public void serialize(DataOutput dataOutput) throws IOException
    {
        // This order must match deserialize exactly; it differs from the order in hashCode and
        // toString, which does not affect the wire.
        SMEvent.writeStringOrNull(dataOutput, customerName);
        SMEvent.writeStringOrNull(dataOutput, txnName);
        SMEvent.writeStringOrNull(dataOutput, sessionName);
        SMEvent.writeStringOrNull(dataOutput, hostName);
        SMEvent.writeStringOrNull(dataOutput, locationName);
    }
    
    public void deserialize(DataInput dataInput) throws IOException
    {
        customerName=SMEvent.readStringOrNull(dataInput);
        txnName=SMEvent.readStringOrNull(dataInput);
        sessionName=SMEvent.readStringOrNull(dataInput);
        hostName=SMEvent.readStringOrNull(dataInput);
        locationName=SMEvent.readStringOrNull(dataInput);
    }
    public String toString()
    {
        return "customerName="+customerName+",sessionName="+sessionName+",txnName="+txnName+",hostName="+hostName+",locationName="+locationName;
    }

}
