/*
 * Accumulates statistics for every call of one method id: latency, cpu time and exclusive latency
 * samples, plus exception and timeout counts. Input comes from single invocation nodes, from other
 * aggregates, or from pre-summarised timed records. In folded mode, invocations and aggregates
 * only raise counts instead of adding sample values. Children are keyed by their own method id, so
 * each child method appears once under an aggregate.
 */
package com.melsaro.diagnostics.ec.tree;

import com.melsaro.diagnostics.common.calc.MinMaxSum;
import com.melsaro.diagnostics.common.calc.StdDev;
import com.melsaro.diagnostics.common.data.graph.impl_oo.AggregateTimedRecord;
import com.melsaro.diagnostics.common.data.graph.node.LayerData;
import com.melsaro.diagnostics.common.data.graph.node.MethodData;
import com.melsaro.diagnostics.common.util.collections.MethodInfoTable;
import com.melsaro.diagnostics.common.util.collections.TxnInfoTable;
import com.melsaro.diagnostics.common.util.symboltable.IStringSymbolTable;
import com.melsaro.diagnostics.common.util.symboltable.StringSymbolTableGen;
import com.melsaro.diagnostics.ec.api.IAggregateNode;
import com.melsaro.diagnostics.ec.api.IMethodNode;

/**
 * A <code>MethodAggregate</code> node describes the aggregate statistics for a group of methods
 * with the same method id.  It can be constructed from a collection of <code>MethodInstance</code> objects or
 * a collection of <code>MethodAggregate</code> objects.
 * 
 * <p>If the data includes only a <code>latency</code> measurement, then <code>cpuTime</code> 
 * will have a getAggregateCount of zero and a minimum value of <code>Integer.MAX_VALUE</code>.
 * 
 */
public class MethodAggregateNode extends IntMapNode
	implements IMethodNode, IAggregateNode
{
    public int methodId;
    public StdDev latency;
    public StdDev cpuTime;
    public StdDev exclusiveLatency;
    public StdDev exclusiveCpuTime;
    public int exceptionCount;
    public int timeoutCount;
    
    public MethodAggregateNode( int methodId ) {
        super();
        // Only -1 is rejected; any other id is accepted even if the method info table has no entry
        // for it.
        if( -1 == methodId ) {        
            throw new IllegalArgumentException();
        }
        this.methodId = methodId;
        // Each statistic starts empty with its minimum at Integer.MAX_VALUE, which is how cpu time
        // still looks when only latency data arrives.
        latency = new StdDev( Integer.MAX_VALUE, 0 );
        cpuTime = new StdDev( Integer.MAX_VALUE, 0 );
        exclusiveLatency = new StdDev( Integer.MAX_VALUE, 0);
    }
    
  
    public int getMethodId( ) {
        return methodId;
    }
    
    public long getLatency( ) {
        return latency.sum();
    }
    
    public long getCpuTime( ) {
        return cpuTime.sum();
    }

    /**
     * The count comes from latency, so it includes calls that were only counted in folded mode.
     */
    public int getAggregateCount() {
    	return latency.count();
    }

    
    
    public void addChild( Node child ) {
        // The child must be a MethodAggregateNode or the cast throws ClassCastException, and a
        // later child with the same method id replaces the earlier one.
        addChild( ((MethodAggregateNode) child).methodId, child );
    }

    
  
    public void update( IMethodNode sourceMethod, boolean isFolded ) 
        throws MinMaxSum.OverflowException
    {
        // Any source that is not an aggregate is cast to MethodInstanceNode, so other IMethodNode
        // types fail with ClassCastException.
        if( sourceMethod instanceof MethodAggregateNode ) {
            updateAggregate( (MethodAggregateNode) sourceMethod, isFolded );
        } else {
            updateInstance( (MethodInstanceNode) sourceMethod, isFolded );
        }
    }

   
    public void update( AggregateTimedRecord record ) 
        throws MinMaxSum.OverflowException
    {
        exceptionCount += record.getExceptionCount();
        timeoutCount += record.getTotalTimeouts();
        long recordValue = (long) record.getValue();
        // The record already summarises many calls. Its count, total value, minimum, maximum and
        // sum of squares therefore become one block merged into both latency and exclusive
        // latency.
        StdDev latencySamples = new StdDev( (int) record.getCount(), 
        	recordValue, (int) record.getMinimum(), (int) record.getMaximum(), 
        	record.getSumTimesSquared() );

        latency.addSamples( latencySamples );
        exclusiveLatency.addSamples( latencySamples );
        
        /* record a subtraction from the parent's numbers to adjust for time in this method */
        if( null != parent && parent instanceof MethodAggregateNode ) {
        	// The parent's exclusive latency is replaced by a copy whose sum drops by this
        	// record's value and whose sum of squares drops by that value squared. For example, a
        	// parent sum of 900 and a record value of 300 leave 600 with the same count, and the
        	// minimum and maximum are reset.
        	StdDev parentExclusiveLatency = ((MethodAggregateNode)parent).exclusiveLatency;
        	StdDev exclusiveLatencySample = 
        		new StdDev( parentExclusiveLatency.count(), 
        			parentExclusiveLatency.sum() - recordValue, Integer.MAX_VALUE, 0,
        			parentExclusiveLatency.getSumTimesSquared() - recordValue * recordValue );
        	((MethodAggregateNode)parent).exclusiveLatency = exclusiveLatencySample;        	
        }
    }
    
    /* (non-Javadoc)
	 * @see com.melsaro.diagnostics.ec.api.IMethodNode#getMethodData(com.melsaro.diagnostics.common.util.symboltable.StringSymbolTableGen, com.melsaro.diagnostics.common.util.collections.MethodInfoTable)
	 */
	public MethodData getMethodData( 
		StringSymbolTableGen symbolTable, 
		MethodInfoTable methodInfoTable ) 
    {
		MethodInfoTable.MethodData methodInfoTableData = (MethodInfoTable.MethodData)methodInfoTable.getData( getMethodId() );
		// The shared builder in MethodInstanceNode resolves the names and calls back
		// createMethodData on this node; nothing is cached here.
		return MethodInstanceNode.getMethodData( this, symbolTable, methodInfoTableData );
	}
    
	public MethodData createMethodData( 
		String classNameId, 
		String methodNameId,
		String argument,
		LayerData layerData) 
	{
		return new MethodData( classNameId, methodNameId, argument, layerData );		
	}
	
    private void updateInstance( MethodInstanceNode instMethod, boolean isFolded) 
        throws MinMaxSum.OverflowException
    {
        if( null != instMethod.exceptionType ) {
            exceptionCount++;
        }
        int instLatency;
        // A negative latency marks a timed-out call, so it counts as a timeout and its magnitude
        // is sampled; for example, -1500 becomes 1500.
        if( 0 > instMethod.latency ) {
        	timeoutCount++;
        	instLatency = (int)Math.abs(instMethod.getLatency());
        } else {
        	instLatency = (int)instMethod.getLatency();
        }
        
        int instCpuTime = (int)instMethod.getCpuTime();

        if( ! isFolded ) {
        	latency.addSample( instLatency );
        	// Cpu times of 0 or -1 are not sampled here, while in folded mode a cpu time of 0
        	// still raises the cpu count.
        	if( instCpuTime > 0 ) { 
        		cpuTime.addSample( instCpuTime );
        	}
        } else {
        	latency.incrementCount( 1 );
        	if( instCpuTime >= 0 ) {
        		cpuTime.incrementCount( 1 );
        	}
        }
        exclusiveLatency.addSample( (int) instMethod.exclusiveLatency );
    }
    
    
    
    private void updateAggregate( MethodAggregateNode aggMethod, boolean isFolded ) 
        throws MinMaxSum.OverflowException
    {
        exceptionCount += aggMethod.exceptionCount;
        timeoutCount += aggMethod.timeoutCount;
        
        // A folded merge takes only the counts and leaves sums and extremes untouched, whereas
        // exclusive latency below is always merged in full.
        if( ! isFolded ) {
        	latency.addSamples( aggMethod.latency );
        	cpuTime.addSamples( aggMethod.cpuTime );
        } else {
        	latency.incrementCount( aggMethod.latency.count() );
        	cpuTime.incrementCount( aggMethod.cpuTime.count() );
        }
        exclusiveLatency.addSamples( aggMethod.exclusiveLatency );
    }
    


	public void appendCommandString(StringBuffer buf, int depth,
		IStringSymbolTable globalSymbolTable, IStringSymbolTable probeSymbolTable,
                          TxnInfoTable txnInfoTable,
    						MethodInfoTable methodInfoTable) {
    	MethodInfoTable.MethodData methodData = (MethodInfoTable.MethodData)methodInfoTable.getData( methodId );
        
        // The name comes from the global symbol table, no indentation is written, and the call
        // count follows in brackets.
        buf.append( globalSymbolTable.getString( methodData.methodNameId ) );

    	buf.append( "(" ).append( latency.count() ).append( ")" );

   		// Passing depth + 1 prints the children two levels below this node, because the base class
   		// adds one more.
   		super.appendCommandString( buf, depth + 1, 
   			globalSymbolTable, probeSymbolTable, 
   			txnInfoTable, methodInfoTable );

   		buf.append( '.' );
    }
 }
