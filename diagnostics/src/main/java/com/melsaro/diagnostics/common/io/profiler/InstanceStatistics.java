package com.melsaro.diagnostics.common.io.profiler;

import java.io.Serializable;

/**
 * A class with data about the instance.  This information is
 * relative a basepoint.
 */
public class InstanceStatistics implements Serializable {

	private static final long serialVersionUID = -5612166229519020920L;

    public static final byte BASELINE = 1;      // From baseline
    public static final byte FRESH = 2;         // Created since baseline was taken
    public static final byte ROOT = 3;          // Holds created-since-baseline objects alive after baseline is deleted (non-transitive?)
    public static final byte TRACKED = 4;       // Freshly created tagged instance
    public static final byte INITIAL_NODE = 5;  // Node selected to start of the heap graph

    /**
     * Returns null for any kind outside 1 to 5.
     */
    private static String kindToString(byte kind) {
        switch(kind) {
            case BASELINE: return "baseline"; 
            case FRESH: return "fresh";
            case ROOT: return "root";
            case TRACKED: return "tracked";
            case INITIAL_NODE: return "initial";
        }
        return null;
    }

    public static final byte HEAP_ROOT_INVALID = 0;
    public static final byte HEAP_ROOT_OTHER = 1;
    public static final byte HEAP_ROOT_JNI_GLOBAL = 2;
    public static final byte HEAP_ROOT_JNI_LOCAL = 3;
    public static final byte HEAP_ROOT_STACK_LOCAL = 4;
    public static final byte HEAP_ROOT_THREAD = 5;
    public static final byte HEAP_ROOT_MONITOR = 6;
    public static final byte HEAP_ROOT_SYSTEM_CLASS = 7;

    private static final String[] HEAP_ROOT_NAMES = new String[] { "ERROR", "OTHER", "JNI_GLOBAL", "JNI_LOCAL", "STACK_LOCAL", "THREAD", "MONITOR", "SYSTEM_CLASS" };

	private String name, refName;        // refName is useful for intermediary nodes (open/close nodes)
	private long tag;
	private long size;
	private byte kind;

	public InstanceStatistics( String name, String refName, long tag, long size, byte kind ){
		// A null name becomes empty so getClassName and getPackageName never see null.
		this.name = name == null ? "" : name;
		this.refName = refName;
		this.tag = tag;
		this.size = size;
		this.kind = kind;
	}

	public String getName(){
		return this.name;
	}

	public String getClassName()
	{
        // When name ends with a dot, the whole name is returned; with no dot, lastIndexOf is -1
        // and the substring from 0 is the whole name.
        int iLast = this.name.lastIndexOf( "." );
        if( iLast < this.name.length() - 1 )
        {
            return this.name.substring( iLast + 1 );
        }
		return this.name;
	}

    public String getPackageName()
    {
        // Names without a dot yield an empty package.
        int classStartPos = name.lastIndexOf( '.' );
        if( classStartPos != -1 )
        {
            return name.substring( 0, classStartPos );
        }
        return "";
    }

    public String getReferenceName() {
        return this.refName;
    }

	public long getTag(){
		return this.tag;
	}

	/**
	 * Hash uses only the low 32 bits of tag, consistent with equals comparing tag alone; name,
	 * size and kind are ignored.
	 */
	public int hashCode() {
		return (int) tag;
	}

	public long getSize(){
		return this.size;
	}

	public String getRootType() {
        // Tag is read as a root type index; tags 0 to 7 map to names, larger tags give "ERROR". A
        // negative tag passes the check and fails with an index exception.
        int ix = this.tag < HEAP_ROOT_NAMES.length ? (int) this.tag : HEAP_ROOT_INVALID;
        return HEAP_ROOT_NAMES[ix];
    }

    public byte getKind() {
        return this.kind;
    }

    public String getKindString() {
        return kindToString(this.kind);
    }

    public void setInitialNode() {
        this.kind = INITIAL_NODE;
    }

    public boolean equals(Object o) {
        if (o instanceof InstanceStatistics) {
            InstanceStatistics is = (InstanceStatistics) o;
			return this.tag == is.tag;
        }
        return false;
    }

	public interface Visitor {

		/**
		 * Invoked on encountering an {@linkplain InstanceStatistics}.
		 *
		 * @param statsObject Instance statistics for which the visitor was invoked
		 * @return <code>true</code> if iteration hierarchy should continue, or
		 * <code>false</code>
		 */
		boolean visit( Object statsObject );
	}

	public String toString() {
		return this.name + ": tag:" + this.tag + " size:" + this.size + " bytes";
	}
}
