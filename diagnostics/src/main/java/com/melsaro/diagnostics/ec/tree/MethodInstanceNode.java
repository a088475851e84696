package com.melsaro.diagnostics.ec.tree;

import com.melsaro.diagnostics.common.data.captureevents.IInvocationAttributeEvent;
import com.melsaro.diagnostics.common.data.captureevents.IMethodEndEvent;
import com.melsaro.diagnostics.common.data.captureevents.IMethodStartEvent;
import com.melsaro.diagnostics.common.data.captureevents.Streamable;
import com.melsaro.diagnostics.common.data.graph.node.LayerData;
import com.melsaro.diagnostics.common.data.graph.node.MethodData;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.net.probeinfo.ProbeInfo;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.collections.EmptyIterator;
import com.melsaro.diagnostics.common.util.collections.FourIntIntTokenTable;
import com.melsaro.diagnostics.common.util.collections.MethodInfoTable;
import com.melsaro.diagnostics.common.util.collections.TxnInfoTable;
import com.melsaro.diagnostics.common.util.collections.tinymaps.SingleValueTinyMap;
import com.melsaro.diagnostics.common.util.collections.tinymaps.TinyMap;
import com.melsaro.diagnostics.common.util.symboltable.IStringSymbolTable;
import com.melsaro.diagnostics.common.util.symboltable.StringSymbolTableGen;
import com.melsaro.diagnostics.ec.api.IMethodNode;

import java.io.DataInput;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;

/**
 * MethodInstance models a single method invocation in the calling tree.
 * It holds a parent reference and a method id that points into the
 * <code>MethodInfoTable</code>, which holds the class, method, layer,
 * argument and file information shared by invocations of the same method.
 * 
 */

public class MethodInstanceNode extends ListNode implements IMethodNode, IWritable {

	/**
	 * A reference to the meta-data about this method
	 */
	public int methodId;

	/**
	 * Microsecond timestamp taken from the start event.
	 */
	public long methodStartTime;
	
	public long cpuStartTime;

	/**
	 * The result of subtracting the start timestamp
	 * from the end timestamp of the current method invocation
	 */
	public long latency;

	/**
	 * The result of subtracting the start cpu timestamp
	 * from the end cpu timestamp of the current method invocation
	 */
	public long cpuTime;

	/**
	 * Time spent in this method, excluding time spend in child methods
	 */
	public long exclusiveLatency;

	/**
	 * A string representation of the thrown exception's
	 * class if an exception was thrown, null otherwise
	 */
	public String exceptionType;

	public boolean exceptionOfInterest;
	
	public String exceptionStackTrace;

	public String exceptionMessage;

    /**
     * A set of attributes associated with this invocation  
     */
    private transient TinyMap<String,String> attributes;


    /**
     * <code>cachedMethodData</code> weakly caches the <code>MethodData</code>
     * built for this node.
     *
     */
    private WeakReference<MethodData> cachedMethodData;



	/**
	 * Create the special record used only for folded method records
	 * @param input
	 * @throws IOException
	 */
	public MethodInstanceNode( DataInput input ) throws IOException {
		super();
		read( input );
		
	}
	
	public MethodInstanceNode(IMethodStartEvent startEvent, ProbeInfo probeInfo) {

		this(startEvent);

		// Without location data the method id stays 0.
		MethodInfoTable.MethodData locationData = (MethodInfoTable.MethodData)
                                     probeInfo.locationDataTable.getData(startEvent.getLocationId());
		if (null != locationData) {
			try {
				int classNameToken = locationData.classNameId;
				int methodNameToken = locationData.methodNameId;
				int layerNameToken = locationData.layerNameId;
				int argumentToken = startEvent.getMethodArgToken();
				MethodInfoTable.MethodData methodData = (MethodInfoTable.MethodData)
							probeInfo.methodInfoTable.getData(classNameToken,
								methodNameToken, layerNameToken, argumentToken);
				// The table entry is shared by every invocation of the same method, so these
				// writes change it for all of them.
				methodData.callerLineNumber = locationData.callerLineNumber;
				methodData.layerTypeId = locationData.layerTypeId;
				methodId = methodData.id;
				methodData.fileNameId = locationData.fileNameId;
				methodData.methodLineNumber = locationData.methodLineNumber;
			} catch (FourIntIntTokenTable.TableOverflowException toe) {
				// When the method table is full, the id stays 0 and only an infrequent severe log
				// is written.
				InfrequentLogger.getInfrequentLogger(Loggers.CORRELATION,
								"method table full", null, Long.MAX_VALUE).severe("method table full");
			}
		}
	}


    protected MethodInstanceNode(IMethodStartEvent startEvent) {
		methodStartTime = startEvent.getTimeInMicroseconds();
		cpuStartTime = startEvent.getCpuTimeInMicroseconds();
		// Latency and cpuTime start as the negated start timestamps; update adds the end
		// timestamp, leaving end minus start.
		latency = 0 - startEvent.getTimeInMicroseconds();
		cpuTime = 0 - startEvent.getCpuTimeInMicroseconds();
	}

	protected MethodInstanceNode() {
		super();
	}

	/**
	 * Copies the timings, exception and attributes of another invocation and takes over its
	 * children, which are re-parented to the copy.
	 */
	protected MethodInstanceNode( MethodInstanceNode toCopy ) {
		super();
		methodId = toCopy.methodId;
		methodStartTime = toCopy.methodStartTime;
		cpuStartTime = toCopy.cpuStartTime;
		latency = toCopy.latency;
		cpuTime = toCopy.cpuTime;
		exclusiveLatency = toCopy.exclusiveLatency;
		exceptionType = toCopy.exceptionType;
		exceptionOfInterest = toCopy.exceptionOfInterest;
		exceptionStackTrace = toCopy.exceptionStackTrace;
		exceptionMessage = toCopy.exceptionMessage;
		attributes = toCopy.attributes;
		for (Iterator children = toCopy.childIterator(); children.hasNext(); ) {
			addChild((Node)children.next());
		}
	}

	public String toString() {
		return("method latency : " + this.latency);
	}

	public int getMethodId( ) {
		return methodId;
	}

	public long getLatency( ) {
		// An absolute latency equal to the start time means no end event was applied, so 0 is
		// returned and a severe log is written.
		if (Math.abs(latency) != this.methodStartTime) {
            return latency;
        }
		InfrequentLogger.getInfrequentLogger(Loggers.CORRELATION, "MethodInstanceNode.getLatency() ", null,
                       Long.MAX_VALUE).severe("method instance requested when latency = time_stamp = " + latency);
		return 0;
	}
	
	public long getCpuTime( ) {
		// A negative cpu start timestamp means cpu time was not measured, and -1 is reported.
		if( cpuStartTime < 0 ) {
			return -1;
		} else {
			return cpuTime;
		}
	}

    public Iterator<String> getInvAttributeKeyIterator() {
        return (null == attributes) ? EmptyIterator.EMPTY : attributes.keysIterator();
    }
    
    public String getInvAttribute(String key) {
    	return (null == attributes) ? null : attributes.get(key);
    }
    
    public void update(IInvocationAttributeEvent invAttribute) {
        String key = invAttribute.getAttributeName();
        String value = invAttribute.getAttributeValue();
        // A null value removes the key instead of storing null.
        if ( null == value) {
			if( null != attributes ) {
            	attributes.removeKey(key);
            }
		} else if( null == attributes ) {
			// The first attribute gets a single-entry map, and later ones rebuild it through
			// recreateMapAdding.
			attributes = (TinyMap)new SingleValueTinyMap( key, value );
        } else {
            attributes = attributes.recreateMapAdding(key,value);
        }
        return;
    }
    
	public void update( IMethodEndEvent endEvent ) throws TreeUpdateException {
		boolean exception = endEvent.wasExceptionThrown();
		exceptionOfInterest = exception &&
			endEvent.isExceptionOfInterest();

		exceptionType = endEvent.getExceptionType();
		// A thrown exception always ends up with a non-null type.
		if (exception && (null == exceptionType)) {
			// This should not happen, but guard against bad data from agents
			exceptionType = "<unknown exception>";
		}
		
		exceptionStackTrace = endEvent.getExceptionStackTrace();
		
		exceptionMessage = endEvent.getExceptionMessage();
		
		latency += endEvent.getTimeInMicroseconds();
		
		long endCpuTimestamp = endEvent.getCpuTimeInMicroseconds();
		cpuTime += endCpuTimestamp;
		// This shouldn't happen either, unless the cpuTime timestamps overrun.
		// BUT, we check anyway because the probes can't be trusted!
		if (0 > cpuTime) {
			// Checked before the -1 marker below is set, so a marker is never reported as
			// negative.
			throw new TreeUpdateException("negative cpu time");
		}
		// A zero result from a negative end timestamp means cpu time was unavailable, so it
		// becomes the -1 marker.
		if( cpuTime == 0 && endCpuTimestamp < 0 ) {
			cpuTime = -1;
		}
		
		// exclusiveLatency holds minus the time of the children that finished first, so adding the
		// full latency leaves the time spent only in this method.
		exclusiveLatency += latency;
		
		/* record a subtraction from the parent's numbers to adjust for time in this method */
		if( parent instanceof MethodInstanceNode ) { 
			MethodInstanceNode parent = (MethodInstanceNode)this.parent;
			// A child must end before its parent so that this subtraction lands before the parent
			// adds its own latency. For example, with a parent at 100 and a child at 30, the
			// parent's exclusive latency is 70.
			parent.exclusiveLatency -= latency;
		}
		validateAfterUpdate();
	}
    

	public void timeoutMethod( long fragmentEndTime ) throws TreeUpdateException {
		// nullify the CPU time by setting it to -1.
		// we cannot just say 0 - cpuTime at invocation start because
		// we would not know if exclusive cpu time at this node was negative
        // because of an enclosed method
		cpuTime = -1;
		// fragmentEndTime takes the place of the missing end timestamp, turning the negated start
		// into elapsed time.
		latency += fragmentEndTime;
		exclusiveLatency += latency;
		
		/* record a subtraction from the parent's numbers to adjust for time in this method */
		if( parent instanceof MethodInstanceNode ) { 
			MethodInstanceNode parent = (MethodInstanceNode)this.parent;
			parent.exclusiveLatency -= latency;
		}
		validateAfterUpdate();
	}
	
	/* throw an exception for negative latency */
	private final void validateAfterUpdate() throws TreeUpdateException {
		// Both checks run after the parent has already been adjusted, so a throw here leaves the
		// parent's exclusive latency changed.
		if (0 > latency) {
			throw new TreeUpdateException("negative method latency");
		}
		if (0 > exclusiveLatency) {
			throw new TreeUpdateException("negative method exclusive latency");
		}
	}

	public void appendCommandString(StringBuffer buf, int depth,
		IStringSymbolTable globalSymbolTable, IStringSymbolTable probeSymbolTable,
                          TxnInfoTable txnInfoTable,
    						MethodInfoTable methodInfoTable) {
    	MethodInfoTable.MethodData methodData = (MethodInfoTable.MethodData)methodInfoTable.getData( methodId );

        for (int i = 0; i < depth; ++i) {
            buf.append("  ");
        }

		if( -1 != methodData.layerNameId ) {
			buf.append( '<' );
			buf.append( probeSymbolTable.getString( methodData.layerNameId ) );
			buf.append( '>');
		}
        if( -1 != methodData.classNameId ) {
            buf.append( probeSymbolTable.getString( methodData.classNameId )).append('.');
        }
        String methodName = probeSymbolTable.getString( methodData.methodNameId );
        int spaceIdx = methodName.indexOf(" ");
        int parenIdx = methodName.indexOf("(");
        // For a name such as "void run(int)", only the part between the first space and the first
        // "(" is kept.
        if (-1 != spaceIdx && -1 != parenIdx) {
        	buf.append(methodName.substring(spaceIdx+1, parenIdx) );
        } else {
        	buf.append(methodName);
        }
        buf.append('(');
		if( -1 != methodData.argumentId ) {
			buf.append("\"").append( escape(
				probeSymbolTable.getString( methodData.argumentId ), '"', "\\\"" ) ).append("\"");
		}
        buf.append( ")" );

		if( childCount() > 0 ) {
			// Dividing by 2000 gives half the microsecond value in milliseconds; for example, 5000
			// becomes 2. That value is written both after the header and before the closing dot.
			long halfExclusiveLatency = this.exclusiveLatency/2000L;
			
			if( 0 < halfExclusiveLatency) {
				buf.append(' ').append(halfExclusiveLatency);
			}
			buf.append( '\n' );

	   		// Depth is passed unchanged because ListNode adds one for the children.
	   		super.appendCommandString( buf, depth, 
	   			globalSymbolTable, probeSymbolTable, 
	   			txnInfoTable, methodInfoTable );
			
	        for (int i = 0; i < depth; ++i) {
	            buf.append("  ");
	        }
	        
			if( 0 < halfExclusiveLatency ) {
        		buf.append( halfExclusiveLatency ).append( " " );
			}
		} else {
			if( 0 < exclusiveLatency) {
	        	// Leaf nodes print the full exclusive latency in milliseconds; for example, 4500
	        	// becomes 4.
	        	long latency = this.exclusiveLatency/1000L;
				if (latency > 0) {
					buf.append(' ').append(latency);
				}
        	}
			buf.append(' ');
		}
		
   		buf.append( ".\n" );
    }
    
	/**
	 * Return the <code>MethodData</code> for this <code>MethodInstance</code>,
     * based on the data stored in the <code>MethodInfoTable</code>. For 
     * efficiency, the method data is cached in this object through a weak
     * reference, so it can still be garbage collected.
	 * @param symbolTable The symbol table used to resolve the string ids.
	 * @param methodInfoTable A table that contains descriptive info
	 * about this <code>MethodInstance</code>'s method.  
	 * @return The <code>MethodData</code> built from the info in the 
	 * the <code>MethodInfoTable</code>.
	 */	
	public MethodData getMethodData( StringSymbolTableGen symbolTable, MethodInfoTable methodInfoTable ) {
		
		MethodInfoTable.MethodData methodInfoTableData = (MethodInfoTable.MethodData)methodInfoTable.getData( getMethodId() );
		MethodData ret = null;
		// The weak cache can be cleared by GC at any time, so a null result simply rebuilds it. It
		// is never invalidated when methodId changes.
		if (null != cachedMethodData) {
			ret = cachedMethodData.get();
		}
		if (null == ret) {
			ret = getMethodData( this, symbolTable, methodInfoTableData );
			cachedMethodData = new WeakReference<MethodData>(ret);
		}
		return ret;
	}

	public MethodData createMethodData( 
		String className, 
		String methodName,
		String argument,
		LayerData layerData ) 
	{
		return new MethodData( className, methodName, argument, layerData );		
	}
	
	public static MethodData getMethodData( IMethodNode methodInstanceNode, StringSymbolTableGen symbolTable, 
		MethodInfoTable.MethodData methodInfoTableData )
	{
		String className;
		String methodName;
		String layerName;
		String layerType;
		String args;
		if (null != methodInfoTableData ) {
			className = symbolTable.getString( methodInfoTableData.classNameId );
			methodName = symbolTable.getString( methodInfoTableData.methodNameId );
			layerName = symbolTable.getString( methodInfoTableData.layerNameId );
			if (-1 != methodInfoTableData.layerTypeId ) {
				layerType = symbolTable.getString( methodInfoTableData.layerTypeId );
			} else {
				layerType = "method";
			}
			if (-1 != methodInfoTableData.argumentId) {
				args = symbolTable.getString( methodInfoTableData.argumentId );
			} else {				
				args = null;
			}
		} else {
			args = 
			className = 
			methodName = 
			layerName =	"<unknown>";
			layerType = "method";
		}

		// during trace, incomplete method data can be sent.  Make sure we
		// never generate that.
		if (null == className || null == methodName || null == layerName) {
			args = 
			className = 
			methodName = 
			layerName =	"<unknown>";
		}
		
		MethodData methodData = methodInstanceNode.createMethodData( className, methodName,
			args, new LayerData( layerName, layerType ) );
		if (null != methodInfoTableData && methodInfoTableData.fileNameId !=  -1){
			methodData.setFileName(symbolTable.getString(methodInfoTableData.fileNameId));
		}
		if (null != methodInfoTableData && methodInfoTableData.methodLineNumber != -1){
			methodData.setMethodLineNumber(methodInfoTableData.methodLineNumber);
		}
		
		return  methodData;
	}
	
	
	private String escape( String string, char toReplace, String replaceWith ) {
		StringBuffer buf = new StringBuffer( string.length() );
		for( int i = 0; i < string.length(); i++ ) {
			char c = string.charAt( i );
			if( c == toReplace ) {
				buf.append( replaceWith );
			} else {
				buf.append( c );
			}
		}
		return buf.toString();
	}

	public Class getWritableClass() {
		return getClass();
	}

	/* (non-Javadoc)
	 * @see com.melsaro.diagnostics.common.io.IWritable#write(com.melsaro.diagnostics.common.io.IWritable.DataOut)
	 */
	public void write( DataOut output ) throws IOException {
		output.writeInt( methodId, "methodId" );
		output.writeLong( latency, "latency" );
		output.writeLong( cpuTime, "cpuTime" );
		output.writeLong( exclusiveLatency, "exclusiveLatency" );
		output.writeBoolean( exceptionOfInterest, "exceptionOfInterest" );
		output.writeAnyString( exceptionType, "exceptionType" );
		output.writeAnyString( exceptionStackTrace, "exceptionStackTrace" );
		output.writeAnyString( exceptionMessage, "exceptionMessage" );
	}

	public void read( DataInput input ) throws IOException {
		methodId = input.readInt();		
		latency = input.readLong();
		cpuTime = input.readLong();
		exclusiveLatency = input.readLong();
		exceptionOfInterest = input.readBoolean();
		// The strings are read with Streamable.Format.readAnyString, which must pair with the
		// writeAnyString calls in write.
		exceptionType = Streamable.Format.readAnyString( input );
		exceptionStackTrace = Streamable.Format.readAnyString( input );
		exceptionMessage = Streamable.Format.readAnyString( input );
	}

	public long getStartTime() {
		return methodStartTime;
	}
}
