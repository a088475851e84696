package com.melsaro.diagnostics.common.net.registrar.health;

import com.melsaro.diagnostics.common.logging.CachingLoggerAdaptor;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.logging.TimestampedEvent;
import com.melsaro.diagnostics.common.util.json.org.JSONException;
import com.melsaro.diagnostics.common.util.json.org.JSONObject;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A <code>KeepAliveInfo</code> structure provides a way to monitor the health of a Diagnostics server.
 * The information contained in this class is used by the registrar to provide up to the minute data about
 * LoadRunner agents, Topaz collectors, and Diag sga monitors.  This real time information is used in the
 * health button displayed in the load generator for controllers.
 * 
 */
public class KeepAliveInfo extends RegistrarInfo implements IKeepAliveInfo {

    /**
     * Version of this class's own section of the stream, written right after the RegistrarInfo
     * section. It is private, so each subclass keeps a separate BASE_VERSION for its own section.
     */
    private static short BASE_VERSION = 1;

    /**
     * dateCreated is never written to the stream. An instance filled by readObject therefore keeps
     * its own construction time, not the sender's.
     */
    public KeepAliveInfo() {
    	super();
    	this.dateCreated = new Date();
    }

    /**
     * Assigns oid directly without calling setDirty, so construction does not count as a change.
     */
    public KeepAliveInfo(String newOid) {
    	super();
        this.oid = newOid;
        this.dateCreated = new Date();
    }

    // IRegistrarInfo methods
    public short getInfoType() {
    	return KEEP_ALIVE_INFO_TYPE;
    }
    
    // IKeepAliveInfo Methods
    public String getOid() {
        return this.oid;
    }

    protected void setOid(String newOid) {
        this.oid = newOid;
        setDirty();
    }

    public int getHealth() {
    		return health;
    }

    public void setHealth(int newHealth) {
        this.health = newHealth;
        setDirty();
    }

    public int getLoad() {
        return load;
    }

    public void setLoad(int newLoad) {
        this.load = newLoad;
        setDirty();
    }

    /**
     * This is the total number of events that have been counted since start up/registration.
     * @return the total count of events
     */
    public long getTotalLoad() {
        return totalLoad;
    }

    public void setTotalLoad(long newLoad) {
        this.totalLoad = newLoad;
        setDirty();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long newTimestamp) {
        this.timestamp = newTimestamp;
        setDirty();
    }

    public List<String> getRuns() {
        return Collections.unmodifiableList(runs);
    }

    public void addRun(String newRun) {
        runs.add(newRun);
        setDirty();
    }

    /**
     * Calls setDirty only when something was actually removed, so clearing an empty list leaves
     * the object unmodified.
     */
    public void clearRuns() {
        if(!runs.isEmpty()) {
            runs.clear();
            setDirty();
        }
    }

    public List<TimestampedEvent> getErrors() {
        return Collections.unmodifiableList(errors);
    }


    private void addError(TimestampedEvent newError) {
        this.errors.add(newError);
        setDirty();
    }

    /**
     * Clear the local exception list and set it with a new current set.
     */
    public void refreshErrors() {
		// The list is always cleared first. If the logger returns null or an empty array, the
		// result is an empty list; otherwise it holds exactly the returned events. setDirty fires
		// once for the clear and once for each added event.
		TimestampedEvent[] severeErrors = CachingLoggerAdaptor.getAndClearSevereErrors();
		if(severeErrors != null && severeErrors.length != 0){
			this.clearErrors();
	        for(TimestampedEvent severeError : severeErrors) {
	        	this.addError(severeError);
	        }
		} else {
			this.clearErrors();
		}
	}

    public void clearErrors() {
        if(!errors.isEmpty()) {
            errors.clear();
            setDirty();
        }
    }

    public List<TimestampedEvent> getWarnings() {
        return Collections.unmodifiableList(warnings);
    }


    private void addWarning(TimestampedEvent newWarning) {
        this.warnings.add(newWarning);
        setDirty();
    }

    /**
     * Clear the local warning list and set it with a new current set.
     */
    public void refreshWarnings() {
		// Same replace-all rule as refreshErrors, applied to warnings.
		TimestampedEvent[] newWarnings = CachingLoggerAdaptor.getAndClearWarnings();
		if(newWarnings != null && newWarnings.length != 0) {
			this.clearWarnings();
	        for(TimestampedEvent newWarning : newWarnings) {
	        	this.addWarning(newWarning);
	        }
		} else {
			this.clearWarnings();
		}
	}

    public void clearWarnings() {
        if(!warnings.isEmpty()) {
            warnings.clear();
            setDirty();
        }
    }


    /**
     * Overridden by subclasses to react to modifications to the object's state.
     */
     protected void setDirty() {
     }
     // Instance variables and updaters

    protected String oid                 = UNINITIALIZED_STRING;  // the object id of the running server
    protected int health                 = UNINITIALIZED_INT;     // a general value for the health of the server
    protected int load                   = UNINITIALIZED_INT;     // how many incoming connections since the last sample
    protected long totalLoad             = UNINITIALIZED_LONG;    // the total number of events since launch
    protected long timestamp             = UNINITIALIZED_LONG;    // when the sample was created/last modified
    protected ArrayList<String> runs     = new ArrayList<String>();
    protected ArrayList<TimestampedEvent> errors = new ArrayList<TimestampedEvent>();
    protected ArrayList<TimestampedEvent> warnings = new ArrayList<TimestampedEvent>();

    // things we don't transmit but would be handy locally

    public Date dateCreated = null;
    
    /**
     * Layout after the RegistrarInfo section: version short, oid, health, load, totalLoad,
     * timestamp. Then come runs, errors and warnings, each as an int count followed by its
     * entries; each event is written as a long timestamp and then its description. readObject must
     * read in exactly this order. Example: oid "abc" with no runs, errors or warnings takes
     * 2+5+4+4+8+8+4+4+4 = 43 bytes.
     */
    public void writeObject(DataOutput out) throws IOException {
    	try {
            super.writeObject(out);
            out.writeShort(BASE_VERSION);
	        // writeUTF writes a 2-byte length followed by modified UTF-8 bytes, and throws
	        // UTFDataFormatException if the encoded string exceeds 65535 bytes.
	        out.writeUTF(oid);
	        out.writeInt(health);
	        out.writeInt(load);
	        out.writeLong(totalLoad);
	        out.writeLong(timestamp);

	        out.writeInt(runs.size());
	        for (String nextRun: runs) {
	            out.writeUTF(nextRun);
	        }
			out.writeInt(errors.size());
	        for (TimestampedEvent nextError : errors) {
	        	out.writeLong(nextError.getTimestamp());
	        	out.writeUTF(nextError.getDescription());
	        }
			out.writeInt(warnings.size());
	        for (TimestampedEvent nextWarning : warnings) {
	        	out.writeLong(nextWarning.getTimestamp());
	        	out.writeUTF(nextWarning.getDescription());
	        }
    	} catch (IOException ioe) {
    		throw ioe;
    	} catch (Exception e) {
    		// Any other exception, such as a NullPointerException from a null oid, run or
    		// description, is rethrown as an IOException carrying only its message.
    		throw new IOException(e.getMessage());
    	}
    }

     /**
      * Reads the layout written by writeObject. A newer version is only logged and then read with
      * this version's layout. Entries are appended to the current lists rather than replacing
      * them, and a negative count reads no entries.
      */
     public void readObject(DataInput in) throws IOException {
    	try {
            super.readObject(in);
			this.version = in.readShort();
			if(version > BASE_VERSION) {
				LoggerManager.debug(KeepAliveInfo.class, "Version " + BASE_VERSION + " KeepAliveInfo reading newer version: " +
						version);
			}
	        this.oid = in.readUTF();
	        this.health = in.readInt();
	        this.load = in.readInt();
	        this.totalLoad = in.readLong();
	        this.timestamp = in.readLong();

	        int numberOfRuns = in.readInt();
	        for (int i=0; i<numberOfRuns; i++) {
	            this.runs.add(in.readUTF());
	        }

	        int numberOfErrors = in.readInt();
	        for (int i=0; i<numberOfErrors; i++) {
	        	// This local variable shadows the timestamp field; the field keeps the value read
	        	// above.
	        	long timestamp = in.readLong();
				String description = in.readUTF();
	        	this.errors.add(new TimestampedEvent(description, new Date(timestamp)));
	        }

	        int numberOfWarnings = in.readInt();
	        for (int i=0; i<numberOfWarnings; i++) {
	        	long timestamp = in.readLong();
				String description = in.readUTF();
				this.warnings.add(new TimestampedEvent(description, new Date(timestamp)));
	        }
    	} catch (IOException ioe) {
    		throw ioe;
    	} catch (Exception e) {
    		throw new IOException(e.getMessage());
    	}
    }

    /**
     * Adds to the map built by RegistrarInfo. MediatorKeepAliveInfo looks up the "Events since
     * launch" key by its exact text, so a rename here must be made there as well.
     */
    public Map getInfoMap() {
		Map map = super.getInfoMap();
		map.put("Health", this.health);
    	map.put("Load",this.load);
    	map.put("Events since launch", this.totalLoad);
	    return map;
    }

	/**
	 * Reading a KeepAliveInfo from a JSONObject is not supported.
	 *
	 * @param jo a JSON encoded KeepAliveInfo object
	 * @exception UnsupportedOperationException always
	 */
	public void readObject(JSONObject jo) throws JSONException {
		throw new UnsupportedOperationException();
	}

}
