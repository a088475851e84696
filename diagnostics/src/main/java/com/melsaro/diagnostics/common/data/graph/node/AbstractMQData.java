/*
 * Abstract node base whose nodes report themselves as distributed, as event nodes, as meta-capable
 * and as allowed in composite apps. They use worst-child status and server child-summary cache
 * records, and each constructor only hands the identifier and name, a stream, a query path element
 * or a node identifier on to AbstractNodeData.
 */
package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeIdentifier;

import java.io.IOException;
import java.io.ObjectOutputStream;

public abstract class AbstractMQData extends AbstractNodeData
implements DistributedNodeData 
{
    private static final long serialVersionUID = 3257154151104929255L;

    protected AbstractMQData(long identifier, String name[]) {
        super(identifier, name);
    }

    public AbstractMQData(IWritable.DataIn input) throws IOException {
        super(input);
    }

    public AbstractMQData(IQueryPathElement element) {
        super(element);
    }
    
    public AbstractMQData(NodeIdentifier nodeIdentifier) {
    	super(nodeIdentifier);
    }
    
    /**
     * Java serialization calls this private hook for this class's own fields; it adds nothing
     * beyond the default field writing.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }
    
    public boolean canAddToCompositeApp() { return true; }
    public boolean isEventNode() { return true; }
    public String getDistributedSource() { 
    	// The distributed source is read from the node identifier under the same key DISTRIBUTED_SOURCE that
    	// AppContentsData registers as "source".
    	return nodeIdentifier.getValue(NodeIdentifier.DISTRIBUTED_SOURCE); 
    }
    
    public int getStatusNodeType(){
		return WORSTCHILD_STATUS_NODE;
	}
    
    public int getServerCacheRecordType(){
		return SERVER_CHILD_SUMMARY_RECORD;
	}
    
    public boolean isMetaCapable() { return true; }
}
