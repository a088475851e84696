/*
 * Base graph node that holds one data object in a final field and reads or writes it through the
 * project's versioned stream format. The stream constructor and write() mirror each other: a
 * version marker first, then the data object. By default a node has no record, so hasAnyData()
 * reports false, and it has no children; subclasses may supply both. The path key and tick counter
 * are transient, so default Java serialization skips them, and write() does not emit them either.
 */
package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.util.collections.EmptyIterator;

import java.io.IOException;
import java.util.Iterator;

public abstract class AbstractNode 
        implements INode
    {
    private static final long   serialVersionUID = 7118931856262580227L;
    
    protected final INodeData nodeData;
    
    /**
     * Starts at 0 and changes only through setPathKey(); it is not part of the written form.
     */
    private transient long pathKey = 0;
    
    /** ticks since this node last had data */
    private transient byte ticksSinceLastData = 0;
    
    //////////////////////////////////////////////////////////////
    //
    ///// Construction
    //
    
    public AbstractNode(IWritable.DataIn inStream)
            throws IOException
        {
        inStream.readAndCheckVersion(this);
        
        // This read must follow the version check, in the same order write() emits the marker and
        // the data.
        nodeData = (INodeData)WritableReader.read(inStream, this);
        }

    public Class getWritableClass()
        {
        return getClass();
        }
    
    private final byte CYCLONE_FORMAT_VERSION = 1;

    public void write(IWritable.DataOut outStream)
            throws IOException
        {
        outStream.writeCycloneVersion(CYCLONE_FORMAT_VERSION);
        // When the stream chooses to tokenize this data object, its tokenizer writes it; otherwise
        // WritableReader writes it in full.
        if (outStream.tokenizeData(nodeData))
            {
            outStream.getTokenizer().write(outStream, nodeData, "nodeData");
            }
        else WritableReader.write(outStream, nodeData, "nodeData");
        }
    
    /** default constructor */
    public AbstractNode()
        { nodeData = null; }

    public AbstractNode(INodeData nodeData){ this.nodeData = nodeData;}
    
    //////////////////////////////////////////////////////////////
    //
    ///// Data
    //
    

    public INodeData getData() { return nodeData; }
    
    public IRecord getRecord() { return null; }
    
    public boolean hasAnyData(INode.RecordContext recordContext)
        {
        final IRecord record = getRecord();
        // No record means no data, so a node that keeps the default getRecord() always answers
        // false here.
        if (null == record) return false;
        return record.hasAnyData(recordContext);
        }

    public byte timeSinceLastData()
        { return ticksSinceLastData; }

    public void setTimeSinceLastData(byte ticks)
        { ticksSinceLastData = ticks; }
    
    /** do we delete this node after reseting the record for this tick */
    public boolean shouldDeleteAfterReset() { return false; }

    //////////////////////////////////////////////////////////////
    //
    ///// Child access (generic) 
    //
    
    /** a plain node has no children */
    public Iterator<INode> getChildIterator(Class childType){ return EmptyIterator.EMPTY; }

     //////////////////////////////////////////////////////////////
    //
    ///// PathKey
    //

    public long getPathKey(){return pathKey;}
    public void setPathKey(long pathKey){this.pathKey = pathKey;}    

    }
