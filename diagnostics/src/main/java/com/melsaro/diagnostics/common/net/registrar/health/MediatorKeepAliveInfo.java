package com.melsaro.diagnostics.common.net.registrar.health;

import com.melsaro.diagnostics.common.logging.LoggerManager;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A <code>MediatorKeepAliveInfo</code> structure provides a way to monitor the health of a Diagnostics server.
 * The information contained in this class is used by the registrar to provide up to the minute data about
 * LoadRunner agents, Topaz collectors, and Diag sga monitors.  This real time information is used in the
 * health button displayed in the load generator for controllers.  This class extends KeepAliveInfo class by
 * adding information that is specific for a mediator keep-alive.
 * 
 */
public class MediatorKeepAliveInfo extends KeepAliveInfo
{
    /**
     * Version of the mediator section, which is written after the whole KeepAliveInfo section.
     * Streams at version 2 or later end with the license flag, so any field added under a higher
     * version must be appended after that flag.
     */
    private static short BASE_VERSION = 2;
    /**
     * Constructs a MediatorKeepAliveInfo object
     */
    public MediatorKeepAliveInfo()
    {
        super();
    }

    /**
     * Constructs a MediatorKeepAliveInfo object
     */
    public MediatorKeepAliveInfo(String oid)
    {
        // super() sets dateCreated; oid is then assigned directly, giving the same result as
        // KeepAliveInfo(String).
        super();
        this.oid = oid;
    }

    // IRegistrarInfo methods
    public short getInfoType() {
    	return MEDIATOR_KEEP_ALIVE_INFO_TYPE;
    }

    public long getVirtualUserTxnCount()
    {
        return virtualUserTxnCount;
    }
    
    /**
     * The setters in this class assign fields directly and do not call setDirty. An overriding
     * setDirty therefore sees only changes made through KeepAliveInfo methods.
     */
    public void setVirtualUserTxnCount(long xactionCount)
    {
    	this.virtualUserTxnCount = xactionCount;
    }
    
    public long getVirtualUserTxnSinceLaunch()
    {
        return virtualUserTxnSinceLaunch;
    }
    
    public void setVirtualUserTxnSinceLaunch(long xactionCount)
    {
    	this.virtualUserTxnSinceLaunch = xactionCount;
    }
    
    /**
     * this is the count of real time transactions only. 
     * @return the number of transactions
     */
    public long getRealTimeTxnCount()
    {
        return realTimeTxnCount;
    }
    
    /**
     * this is the count of real time transactions only. 
     * @param xactionCount the number of transactions
     */
    public void setRealTimeTxnCount(long xactionCount)
    {
    	this.realTimeTxnCount = xactionCount;
    }
        
    /**
     * this is the combined count of real time and offline transactions. 
     * @return the total number of transactions
     */
    public long getRealUserTxnCount()
    {
        return this.realUserTxnCount;
    }
    
    /**
     * this is the combined count of real time and offline transactions. 
     * @param xactionCount the number of transactions
     */
    public void setRealUserTxnCount(long xactionCount)
    {
    	this.realUserTxnCount = xactionCount;
    }

    /**
     * Diagnostics counts online and offline samples which are collected and published during execution of LR/ALI
     * @return transaction count
     */
    public long getLrOnlineTxnCount()
    {
        return lrOnlineTxnCount;
    }
    
    /**
     * Diagnostics counts online and offline samples which are collected and published during execution of LR/ALI
     * @param xactionCount transaction count
     */
    public void setLrOnlineTxnCount(long xactionCount)
    {
    	this.lrOnlineTxnCount = xactionCount;
    }
    
    /**
     * Diagnostics counts online and offline samples which are collected and published during execution of LR/ALI
     * @return transact count
     */
    public long getLrOnlineTxnSinceLaunch()
    {
        return lrOnlineTxnSinceLaunch;
    }

    /**
     * Diagnostics counts online and offline samples which are collected and published during execution of LR/ALI
     * @param xactionCount transaction count
     */
    public void setLrOnlineTxnSinceLaunch(long xactionCount)
    {
    	this.lrOnlineTxnSinceLaunch = xactionCount;
    }
    
    /**
     * Diagnostics counts online and offline samples which are collected and published during execution of LR/ALI
     * @return transaction count
     */
    public long getLrOfflineTxnCount()
    {
        return lrOfflineTxnCount;
    }

    /**
     * Diagnostics counts online and offline samples which are collected and published during execution of LR/ALI
     * @param xactionCount transaction count
     */
    public void setLrOfflineTxnCount(long xactionCount)
    {
    	this.lrOfflineTxnCount = xactionCount;
    }
    
    /**
     * Diagnostics counts online and offline samples which are collected and published during execution of LR/ALI
     * @return transact count
     */
    public long getLrOfflineTxnSinceLaunch()
    {
        return lrOfflineTxnSinceLaunch;
    }

    /**
     * Diagnostics counts online and offline samples which are collected and published during execution of LR/ALI
     * @param xactionCount transaction count
     */
    public void setLrOfflineTxnSinceLaunch(long xactionCount)
    {
    	this.lrOfflineTxnSinceLaunch = xactionCount;
    }
    
    // Instance Variables 
    
    private String superMediatorConfiguration = UNINITIALIZED_STRING; // encoded String identifying to which topaz site the mediator is connected
    private short superMediatorConnectionStatus = UNINITIALIZED_SHORT;

    private String opalConfiguration = UNINITIALIZED_STRING;
    private ArrayList<String> probes = new ArrayList<String>();
    private ArrayList<Integer> probeLoads = new ArrayList<Integer>();

    /**
     * eltCount is an int while its since-launch counterpart is a long; the stream writes them with
     * writeInt and writeLong respectively.
     */
    private int   eltCount                = UNINITIALIZED_INT; 		// number of elts
    private long  eltCountSinceLaunch     = UNINITIALIZED_LONG; 	// number of elts since mediator startup
    
    private long  successfulSamples        = UNINITIALIZED_LONG; 	// number of samples published to the http server
    private long  successfulSamplestSinceLaunch       = UNINITIALIZED_LONG; 	// number of samples published to the http server since mediator startup
    
    private long  publishedOfflineSampleCount = UNINITIALIZED_LONG; 	// number of offline samples published to the http server
    private long  publishedOfflineSampleCountSinceLaunch = UNINITIALIZED_LONG; 	// number of offline samples published to the http server since mediator startup
    
    private long  droppedSamples          = UNINITIALIZED_LONG; 	// number of samples NOT published to the http server
    private long  droppedSamplesSinceLaunch          = UNINITIALIZED_LONG; 	// number of samples NOT published to the http server since mediator startup
    
    private long  virtualUserTxnCount    = UNINITIALIZED_LONG;    // the number of BPM transactions published
    private long  virtualUserTxnSinceLaunch = UNINITIALIZED_LONG;    // the total number of BPM transactions published since start up
    
    private long  realUserTxnCount  	  = UNINITIALIZED_LONG;		// this is the combined number of real time and offline transactions that 
    															// have been published
    private long  realTimeTxnCount  	  = UNINITIALIZED_LONG;    	// this is the number of OPAL transactions that have been pushed in real time
    															// by the mediator.
    private long  lrOnlineTxnCount    = UNINITIALIZED_LONG;   // number of LR transactions published while LR test is in progress
    private long  lrOnlineTxnSinceLaunch    = UNINITIALIZED_LONG;   // number of LR transactions published while LR test is in progress since start up
    private long  lrOfflineTxnCount  = UNINITIALIZED_LONG;   	// number of LR transactions published after a LR test completes
    private long  lrOfflineTxnSinceLaunch  = UNINITIALIZED_LONG;   	// number of LR transactions published after a LR test completes since start up
    /**
     * Indicates whether the mediator has a valid license
     */
    private boolean  hasValidLicense = false;

    /**
     * Sets the superMediatorConfiguration
     * @param newConfiguration the encoded topaz site id 
     */
    public void setSuperMediatorConfiguration(String newConfiguration)
    {
    	this.superMediatorConfiguration = newConfiguration;
    }

    public String getSuperMediatorConfiguration()
    {
    	return superMediatorConfiguration;
    }

    /**
     * Get the super mediator connection status
     * @return the connection status
     */
    public short getSuperMediatorConnectionStatus()
    {
    	return superMediatorConnectionStatus;
    }
    
    /**
     * Set the super mediator connection status
     * @param newStatus the connection status
     */
    public void setSuperMediatorConnectionStatus(short newStatus)
    {
		this.superMediatorConnectionStatus = newStatus;
    }
   
	/**
	 * Get the number of samples dropped
	 * @return the number of samples dropped
	 */
	public long getDroppedSamples()
	{
	    return droppedSamples;
	}
	
	/**
	 * Sets the number of samples dropped
	 * @param newStatus
	 */
	
	public void setDroppedSamples(long newStatus)
	{
		this.droppedSamples = newStatus;
	}

	/**
	 * Get the number of samples dropped since launch
	 * @return the number of samples dropped since launch
	 */
	public long getDroppedSamplesSinceLaunch()
	{
	    return droppedSamplesSinceLaunch;
	}
	
	/**
	 * Sets the number of samples dropped since launch
	 * @param newStatus
	 */
	
	public void setDroppedSamplesSinceLaunch(long newStatus)
	{
		this.droppedSamplesSinceLaunch = newStatus;
	}

	/**
     * adds a probe and its load to the probes and loads collections
     * @see com.melsaro.diagnostics.common.elt.event.IProbeEvent
     * @param newProbe
     * @param newLoad
     */
    public void addProbeAndLoad(String newProbe, Integer newLoad)
    {
        // Both lists must always grow together. writeObject writes one count, then every name,
        // then one load per name, and readObject reads exactly that count of loads. A null newLoad
        // is stored here but fails in writeObject when the Integer is unboxed.
        addProbe(newProbe);
        addProbeLoad(newLoad);
    }
    
    /**
     * Returns the probe names in the same order that the probe loads are stored
     * @see com.melsaro.diagnostics.common.net.registrar.health.MediatorKeepAliveInfo#getProbeLoads()
     * @return the list of probe names
     */
    public List<String> getProbes()
    {
    	// Returns the live list, unlike KeepAliveInfo.getRuns. Adding or removing entries through
    	// it breaks the index pairing with getProbeLoads.
    	return this.probes;
    }

    /**
     * Returns true if it finds a match based on {@link String#equals(Object)}. Otherwise returns false.
     *
     * @param probe the String to search for.
     * @return true of the probe name is found. False otherwise.
     */
    public boolean containsProbe(String probe) {
		// null is accepted and matches a null entry.
		return this.probes.contains(probe);
	}

	/**
     * Add a probe name
     * @param probe the probe name
     */
    private void addProbe(String probe)
    {
    	this.probes.add(probe);
    }

    /**
     * Returns the probe loads in the same order that the probe names are stored
     * @see com.melsaro.diagnostics.common.net.registrar.health.MediatorKeepAliveInfo#getProbes()
     * @return List of Integers
     */
    public List<Integer> getProbeLoads()
    {
    	// Also returns the live list; keep it the same length as getProbes.
    	return this.probeLoads;
    }
    
    /**
     * Add a probe load
     * @param probeLoad the probe load
     */
    private void addProbeLoad(Integer probeLoad)
    {
    	this.probeLoads.add(probeLoad);
    }
    
    /**
     * Get the number of ELTs
     * @return the number of ELTs
     */
	public int getELTCount()
	{
		return eltCount;
	}

	/**
	 * Set the number of ELTs
	 * @param newELTCount the number of ELTs
	 */
	public void setELTCount(int newELTCount)
	{
		this.eltCount = newELTCount;
	}
	
	/**
     * Get the number of ELTs since launch
     * @return the number of ELTs since launch
     */
	public long getELTCountSinceLaunch()
	{
		return eltCountSinceLaunch;
	}
	
	/**
     * Set the number of ELTs since launch
     * @param newELTCount the number of ELTs since launch
     */
	public void setELTCountSinceLaunch(long newELTCount)
	{
		this.eltCountSinceLaunch = newELTCount;
	}
	
	/**
	 * Get the number of successful samples
	 * @return the number of successful samples
	 */
	public long getSuccessfulSamples() {
		return successfulSamples;
	}

	/**
	 * Set the number of successful samples
	 * @param newPublishedSampleCount
	 */
	public void setSuccessfulSamples(long newPublishedSampleCount) {
		this.successfulSamples = newPublishedSampleCount;
	}

	/**
	 * Get the number of successful samples since launch
	 * @return the number of successful samples since launch
	 */
	public long getSuccessfulSamplestSinceLaunch() {
		return successfulSamplestSinceLaunch;
	}

	/**
	 * Set the number of successful samples since launch
	 * @param newPublishedSampleCount
	 */
	public void setSuccessfulSamplestSinceLaunch(long newPublishedSampleCount) {
		this.successfulSamplestSinceLaunch = newPublishedSampleCount;
	}

	/**
	 * Get the number of successful offline samples
	 * @return the number of successful samples
	 */
	public long getPublishedOfflineSampleCount() {
		return publishedOfflineSampleCount;
	}

	/**
	 * Set the number of successful offline samples
	 * @param newPublishedSampleCount
	 */
	public void setPublishedOfflineSampleCount(long newPublishedSampleCount) {
		this.publishedOfflineSampleCount = newPublishedSampleCount;
	}

	/**
	 * Get the number of successful offline samples since launch
	 * @return the number of successful samples
	 */
	public long getPublishedOfflineSampleCountSinceLaunch() {
		return publishedOfflineSampleCountSinceLaunch;
	}

	/**
	 * Set the number of successful offline samples since launch
	 * @param newPublishedSampleCount
	 */
	public void setPublishedOfflineSampleCountSinceLaunch(long newPublishedSampleCount) {
		this.publishedOfflineSampleCountSinceLaunch = newPublishedSampleCount;
	}
	
	/**
	 * Indicates whether the mediator has a valid license
	 * @return <code>true</code> if the mediator has a valid license
	 */
	public boolean hasValidLicense() {
		return this.hasValidLicense;
	}
	
	public void setLicenseValid(boolean value) {
		this.hasValidLicense = value;
	}
	
	/**
	 * Mediator section layout: version, superMediatorConfiguration, connection status,
	 * opalConfiguration, droppedSamples, probes and loads, the ELT counts, the sample counts, the
	 * transaction counts, droppedSamplesSinceLaunch and the license flag. This order differs from
	 * the field and getter order: online and offline sample counts interleave, and
	 * droppedSamplesSinceLaunch comes last before the flag. readObject must match it field for
	 * field.
	 */
	public void writeObject(DataOutput out) throws IOException {
		try {
		    super.writeObject(out);
			
			out.writeShort(BASE_VERSION);
	        out.writeUTF(superMediatorConfiguration);
	        out.writeShort(superMediatorConnectionStatus);
	        out.writeUTF(opalConfiguration);
	        
			out.writeLong(droppedSamples);
			
			out.writeInt(probes.size());
	        for (String nextProbe: probes) {
	            out.writeUTF(nextProbe);
	        }
	        // Loads are written without a count of their own; the reader reuses the probe count.
	        // Example: probes ["a","b"] with loads [3,7] take 4+(2+1)+(2+1)+4+4 = 18 bytes.
	        for (Integer nextProbeLoad: probeLoads) {
	            out.writeInt(nextProbeLoad);
	        }

	        out.writeInt(eltCount);
	        out.writeLong(eltCountSinceLaunch);
	        
	        out.writeLong(successfulSamples);
	        out.writeLong(publishedOfflineSampleCount);
	        out.writeLong(successfulSamplestSinceLaunch);
	        out.writeLong(publishedOfflineSampleCountSinceLaunch);
	        
	        out.writeLong(virtualUserTxnCount);
	        out.writeLong(virtualUserTxnSinceLaunch);
	        out.writeLong(realUserTxnCount);
	        out.writeLong(realTimeTxnCount);
	        
	        out.writeLong(lrOnlineTxnCount);
	        out.writeLong(lrOnlineTxnSinceLaunch);
	        out.writeLong(lrOfflineTxnCount);
	        out.writeLong(lrOfflineTxnSinceLaunch);
	        
	        out.writeLong(droppedSamplesSinceLaunch);
	        out.writeBoolean(hasValidLicense);
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception e) {
			// Non-IO exceptions, for example from unboxing a null load, are rethrown as an
			// IOException carrying only the message.
			throw new IOException(e.getMessage());
		}
	} // end writeObject
	
	public void readObject(DataInput in) throws IOException {
		try {
			super.readObject(in);
			// Overwrites the version already set by KeepAliveInfo.readObject. Afterwards the
			// version field holds the mediator section's version, which decides whether the
			// license flag is read below.
			this.version = in.readShort();
			// A newer stream is read with the version 2 layout; any fields appended after the
			// license flag are left unread in the input.
			if(version > BASE_VERSION && LoggerManager.isEnabledFor(MediatorKeepAliveInfo.class, 5)) {
				LoggerManager.debug(MediatorKeepAliveInfo.class, "Version " + BASE_VERSION + " MediatorKeepAliveInfo reading newer version: " +
						version);
			}

	        
	    this.superMediatorConfiguration = in.readUTF();
	    this.superMediatorConnectionStatus = in.readShort();
	    this.opalConfiguration = in.readUTF();
	        
	    this.droppedSamples = in.readLong();
	
	        int numberOfProbes = in.readInt();
	        for (int i=0; i<numberOfProbes; i++) {
	            this.probes.add(in.readUTF());
	        }
	        // All loads follow all names, so they are read in a second loop that uses the same
	        // count.
	        for (int i=0; i<numberOfProbes; i++) {
	            this.probeLoads.add(in.readInt());
	        }

	        this.eltCount = in.readInt();
	        this.eltCountSinceLaunch = in.readLong();
	        this.successfulSamples = in.readLong();
	        this.publishedOfflineSampleCount = in.readLong();
	        this.successfulSamplestSinceLaunch = in.readLong();
	        this.publishedOfflineSampleCountSinceLaunch = in.readLong();
	        this.virtualUserTxnCount = in.readLong();
	        this.virtualUserTxnSinceLaunch = in.readLong();
	        this.realUserTxnCount = in.readLong();
	        this.realTimeTxnCount = in.readLong();
	        this.lrOnlineTxnCount = in.readLong();
	        this.lrOnlineTxnSinceLaunch = in.readLong();
	        this.lrOfflineTxnCount = in.readLong();
	        this.lrOfflineTxnSinceLaunch = in.readLong();
	        
	        this.droppedSamplesSinceLaunch = in.readLong();
	        // older streams carry no license flag and are treated as licensed
	        this.hasValidLicense = (this.version >= 2) ? in.readBoolean() : true;
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}
	} // end readObject

    public Map getInfoMap() {
	    Map map = super.getInfoMap();
        // Keys are display names; changing their text changes what every consumer of the map sees.
        map.put("Diagnostics samples dropped", this.droppedSamples);
        map.put("Diagnostics samples dropped since launch", this.droppedSamplesSinceLaunch);
        map.put("Diagnostics samples published online", this.successfulSamples);
        map.put("Diagnostics samples published offline", this.publishedOfflineSampleCount);
        map.put("Diagnostics samples published online since launch", this.successfulSamplestSinceLaunch);
        map.put("Diagnostics samples published offline since launch", this.publishedOfflineSampleCountSinceLaunch);
        map.put("Supermediator", this.superMediatorConfiguration);
        // The cast makes the status box as a Long instead of a Short.
        map.put("supermediator connection status", (long) this.superMediatorConnectionStatus);
        map.put("ELT count", this.eltCount);
        map.put("ELT count since launch", this.eltCountSinceLaunch);
        map.put("BPM transactions", this.virtualUserTxnCount);
        map.put("BPM transactions since launch", this.virtualUserTxnSinceLaunch);
        
        // Moves the KeepAliveInfo entry under a probe-specific name with its value unchanged. For
        // example, a totalLoad of 120 yields "Probe events since launch" = 120 and no "Events
        // since launch" entry. The check relies on the exact key text used in
        // KeepAliveInfo.getInfoMap.
        if (map.containsKey("Events since launch")) {
        	Object value = map.get("Events since launch");
        	map.remove("Events since launch");
        	map.put("Probe events since launch", value);
        }
        
        // These keys carry the offline LR counters; this method does not put the online LR
        // counters in the map.
        map.put("Load Runner transactions", this.lrOfflineTxnCount);
        map.put("Load Runner transactions since launch", this.lrOfflineTxnSinceLaunch);
        
        // The value is the string "true" or "false", not a Boolean.
        if ((this.flags & MEDIATOR_TIME_SYNCH) == MEDIATOR_TIME_SYNCH) {
			map.put("Diagnostics Time Synch", "true");
	    } else {
			map.put("Diagnostics Time Synch", "false");
	    }
        
        return map;
    }
    
}
