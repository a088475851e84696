package com.melsaro.diagnostics.common.util;

import com.melsaro.diagnostics.common.bootstrap.ServerId;
import com.melsaro.diagnostics.common.logging.LoggerManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Adds change detection on top of DiagProperties: the principal file is reloaded when its
 * modification time or size differs from the last check, and listeners are told after each scan.
 * Check results can be shared per file name through fileCheckCache.
 */
public class DynamicPropertiesUtil extends DiagProperties {
	
	/**
	 * Per-file snapshot of the last real file check, shared by every instance that loads the same
	 * file name. While interval has not elapsed since lastFileCheckTime, instances reuse these
	 * flags instead of touching the file.
	 */
	private static class CachedFileCheck {
		long interval; 
		long lastFileCheckTime = 0; 
		boolean fileChanged = false; 
		long lastModifiedStamp = 0; 
		long lastFileSize = 0; 
		boolean resolversChanged = false;
		long resolversTimeStamp = 0;

		public CachedFileCheck(long interval, 
							   long lastFileCheckTime, 
							   boolean fileChanged, 
							   long lastModifiedStamp, 
							   long lastFileSize,
							   boolean resolversChanged, 
							   long resolversTimeStamp) {
			this.interval = interval;
			this.lastFileCheckTime = lastFileCheckTime;
			this.fileChanged = fileChanged;
			this.lastModifiedStamp = lastModifiedStamp;
			this.lastFileSize = lastFileSize;
			this.resolversChanged = resolversChanged;
			this.resolversTimeStamp = resolversTimeStamp;
		}
		
	}
	
	/**
	 * Offline record for one config file, serialized as "timestamp,needReload", e.g. "1700,true".
	 * The defaults (-1, true) survive when the stored text is malformed, so a bad entry reads as
	 * "needs reload".
	 */
	private static class TimeStampReload {
		long lastModifiedStamp = -1L; //initial timestamp
		boolean needReload = true; //initially, need reload

		public TimeStampReload(long ts, boolean nr) {
			this.lastModifiedStamp = ts;
			this.needReload = nr;
		}
		
		public TimeStampReload(long ts) {
			this(ts, true);
		}
		
		/**
		 * Anything other than exactly two comma-separated parts, or an unparsable number, keeps
		 * the defaults instead of throwing.
		 */
		public TimeStampReload(String s) {
			try {
				String[] sv = s.split(",");
				if (sv.length == 2) {
					lastModifiedStamp = Long.parseLong(sv[0]);
					needReload = Boolean.parseBoolean(sv[1]);
				}
			}
			catch (Exception e) {
				//ignore
			}
		}
		
		public String toString() {
			return (Long.toString(lastModifiedStamp) + "," + needReload);
		}
		
		public void setNeedReload(boolean b) {
			needReload = b;
		}
		
		public void setTimeStamp(long l) {
			lastModifiedStamp = l;
		}
	}
	
    /**
     * This configuration parameter can be used to specify how often should the file check.
     * If not specified or not positive, file check results are not cached.
     */
    public static final String  PROPERTYFILE_CHECK_INTERVAL_PROP   = "propertyfile.check_interval";
	
	/**
	 * Check if the configuration file is modified after last reload
	 */
	public static boolean needReload(String configShortFileName) {
		// A file with no offline record is always reported as needing a reload.
		String val = offLineConfigFileTime.getProperty(configShortFileName);
		if (val == null)
			return true;
		
		TimeStampReload tr = new TimeStampReload(val);
		return tr.needReload;
	}
	
	/**
	 * Set need reload to true or false
	 */
	private static void setNeedReloadForAllProp(boolean flag) {
		// Rewrites every entry in memory only; nothing here stores the table back to disk.
		Set<Object> keys = offLineConfigFileTime.keySet();
		for (Iterator<Object> itr = keys.iterator(); itr.hasNext();) {
			String key = (String)itr.next();
			TimeStampReload tr = new TimeStampReload(offLineConfigFileTime.getProperty(key));
			tr.setNeedReload(flag);
			offLineConfigFileTime.setProperty(key, tr.toString());
		}
	}

    public static class AbstractListener implements Listener
    {
        public void propertiesChanged(DynamicPropertiesUtil properties)
        {
        }

        public void propertiesScanned(DynamicPropertiesUtil properties)
        {
        }
    }

    // timestamp used to determine if the property file has changed.
    private long                               lastModifiedStamp   = 0;
    private long                               resolversTimeStamp = 0;
    private long							   lastFileSize		   = 0;
    private List<Listener>                         listeners = null;
    private int                                loadCount = 0;
    private boolean                            shouldClearBeforeReload;

    // smallest scan interval requested by the listeners; Integer.MAX_VALUE when there are none.
    private int                                minSleepBetweenListeners = Integer.MAX_VALUE;
    private Runnable                           scanFileRunnable;
    private long                               lastScanTime        = 0;
    private long							   lastLoadTime		   = 0;
    private long							   lastResolverCheckTime = 0;
    
    /**
     * Static and keyed by properties file name, so separate instances for the same file share one
     * cached check. Access happens inside each instance's own monitor, not a common lock.
     */
    private static Map<String, CachedFileCheck> fileCheckCache = new HashMap<String, CachedFileCheck>();
    
    // offline stuff
    private boolean keepLastModifiedTimeOffline = false;
    /**
     * Loaded once per class from lastmodified.properties under the server's etc directory, with
     * the server index appended to "etc". Any failure, such as a missing server.dir, leaves the
     * table empty and every file then reports needReload true.
     */
    private static Properties offLineConfigFileTime = new Properties();
    static String lastModFileName = "";
    static OutputStream lastModOutputStream = null;
    
    static {
    	try {
    		String diagHome = System.getProperty("server.dir");
    		lastModFileName = diagHome + File.separator + "etc" + ServerId.getServerIndex() + File.separator + "lastmodified.properties";
    		File f = new File (lastModFileName);
    		if (!f.exists()) {
    			// The file is created empty so that the following load and later stores have a
    			// file to work with.
    			f.createNewFile();
    		}
    		offLineConfigFileTime.load(new FileInputStream(lastModFileName));
    	}
    	catch (Exception ex) {
    		//ignore
    	}
    }

    public DynamicPropertiesUtil(File propertiesFile)
    {
        this(propertiesFile, NO_LISTENER);
    }

    protected DynamicPropertiesUtil(File propertiesFile, NonDefaultListener logNonDefault)
    {
        super(propertiesFile, LoggerManager.getLogFactory(), logNonDefault);
        // Defaults to true, so each reload replaces all properties rather than merging into them.
        shouldClearBeforeReload = true;
        // set up scan-for-reload code
        initScanFileRunnable();
    }

    /**
     * Initialize the scanFileRunnable to the name of the principal file's
     * properties.
     */
    private void initScanFileRunnable()
    {
        scanFileRunnable = new ScanFileRunnable(getPropertiesFileName());
    }

    /**
     * Tell this to clear its info before reloading. The default is true.
     */
    public synchronized void setShouldClearBeforeReload(boolean b)
    {
        shouldClearBeforeReload = b;
    }

    // --- static factory routines, with and without listeners ---
    
    /**
     * Creates a DynamicPropertiesUtil given a file and non-default listener. The file is read, though not resolved.
     * @param propertiesFile must be non-null
     * @throws IOException
     * @return a DynamicPropertiesUtil with no listeners
     */
    public static DynamicPropertiesUtil createDynamicPropertiesUtil(File propertiesFile,
                                                              NonDefaultListener logNonDefaultProperties,
                                                               boolean keepTimeStampOffline)
    throws IOException
    {
    	// The flag must be set before the first scan, because that scan is what writes the offline
    	// timestamp.
    	DynamicPropertiesUtil dup = new DynamicPropertiesUtil(propertiesFile, logNonDefaultProperties);
        dup.keepLastModifiedTimeOffline = keepTimeStampOffline;
        dup.scanForReloads();
        return dup;
    }
    
    /**
     * Creates a DynamicPropertiesUtil given a file and non-default listener. The file is read, though not resolved.
     * @param propertiesFile must be non-null
     * @throws IOException
     * @return a DynamicPropertiesUtil with no listeners
     */
    public static DynamicPropertiesUtil createDynamicPropertiesUtil(File propertiesFile,
                                                              NonDefaultListener logNonDefaultProperties)
    throws IOException
    {
        return createDynamicPropertiesUtil(propertiesFile, logNonDefaultProperties, false);
    }

    /**
     * Creates a DynamicPropertiesUtil given just a file. The file is read, though not resolved.
     * @param propertiesFile must be non-null
     * @throws IOException
     * @return a DynamicPropertiesUtil with no listeners
     */
    public static DynamicPropertiesUtil createDynamicPropertiesUtil(File propertiesFile)
    throws IOException
    {
        return createDynamicPropertiesUtil(propertiesFile, NO_LISTENER, false);
    }
    
    /**
     * Creates a DynamicPropertiesUtil given just a file. The file is read, though not resolved.
     * @param propertiesFile must be non-null
     * @throws IOException
     * @return a DynamicPropertiesUtil with no listeners
     */
    public static DynamicPropertiesUtil createDynamicPropertiesUtil(File propertiesFile,
    		boolean keepTimeStampOffline)
    throws IOException
    {
        return createDynamicPropertiesUtil(propertiesFile, NO_LISTENER, keepTimeStampOffline);
    }

    /**
     * Creates a DynamicPropertiesUtil with a listener. The file is read, though not resolved.
     * Returns the DynamicPropertiesUtil. The listener is added, which means that its
     * propertiesChanged() method is hit initially and updates should happen every maxSeconds seconds,
     * though this is a minimum - other things could strangle updates (such as system loading).
     * removeListener() will remove this listener, of course.
     * @param propertiesFile must be non-null
     * @param l must be non-null
     * @param maxSeconds maximum seconds between updates
     * @throws IOException
     * @return the DynamicPropertiesUtil
     */
    public static DynamicPropertiesUtil createDynamicPropertiesUtil(File propertiesFile, Listener l, int maxSeconds)
    throws IOException
    {
        DynamicPropertiesUtil dpu = new DynamicPropertiesUtil(propertiesFile, NO_LISTENER);
        // Holding the monitor makes adding the listener and the first scan happen together, so the
        // listener sees the initial load through propertiesChanged.
        synchronized (dpu) {
            dpu.addListener(l, maxSeconds);
            dpu.scanForReloads();
        }
        return dpu;
    }

    // --- PropertiesUtil (really DiagProperties) methods ---

    public void load() throws IOException
    {
        // Counts a load made through the inherited path; scanForReloads increments the counter
        // separately on its own reloads.
        loadCount++;
        super.load();
    }

    public void save() throws IOException
    {
        super.save();
    }

    public synchronized int getLoadCount()
    {
        return loadCount;
    }

    public File getPropertiesFile()
    {
        return principalFile;
    }

    // --- DynamicPropertiesUtil-specific methods ---

    /**
     * scan the override and onboard files for updates.
     * @return true if one of them changed since the last check
     */
    protected boolean updateResolvers () {
        // scan for updates
        long lastModifiedOverride = scanPropertiesForReloads(resolversTimeStamp, overridesFile, overrideProperties);
        // Both files are compared against the same resolversTimeStamp, so a change to either one
        // is detected.
        long lastModifiedOnboard = scanPropertiesForReloads(resolversTimeStamp, onboardFile, onboardProperties);

        //no change
        if ((resolversTimeStamp >= lastModifiedOverride) && 
            (resolversTimeStamp >= lastModifiedOnboard)) {
            return false;
        }
        
        // Stores the newer of the two times, e.g. override 500 and onboard 700 gives 700, so the
        // next scan reports no change until either file passes 700.
        long lastChange = (lastModifiedOverride > lastModifiedOnboard)?
                lastModifiedOverride : lastModifiedOnboard;
        resolversTimeStamp = lastChange;
        
        return true;
    }
    
    private boolean onlineConfigurationChanged(){
        // Shares resolversTimeStamp with updateResolvers, so an online change moves the same
        // watermark that the file checks compare against.
        if (resolversTimeStamp >= onlineConfiguration.getLastChange()) {
            return false;
        }
        resolversTimeStamp = onlineConfiguration.getLastChange();
        return true;
    }

    /**
     * scan for updates, check for file changes and resolver changes - if any are found,
     * this object will be reloaded and all listeners will be notified.
     * @return   if this object is to be reloaded, i.e. the file has been changed or a resolver change
     */
    public boolean scanForReloads()
    throws IOException
    {
        // Filled while synchronized, then used to call listeners after the lock is released, so a
        // callback that blocks or re-enters does not hold this object's monitor.
        Listener[] notificationList;
        // Take a copy of the information we need to be sure about, in
        // synchronized mode.  We do the rest outside.
        boolean fileChanged = false;
        boolean resolversChanged = false;
        boolean doCheckFile = true;
        String propFileName = getPropertiesFileName();

        synchronized(this) {
            // get the cached filecheck information
            CachedFileCheck cfg = fileCheckCache.get(propFileName);
            
            // check if cached values can be used instead of actual file checking
            if ((cfg != null) && (cfg.interval > 0)) {
                fileChanged = false;
                // Inside the cache interval the file is not read. The decision rests only on the
                // cached flags, plus a forced load when this instance is still empty.
                if (System.currentTimeMillis() < cfg.lastFileCheckTime + cfg.interval) {
                    // do not check the file
                    doCheckFile = false;
                    if (ownSize() == 0) {
                        // the properties map is empty, so we have to reload at least once
                        fileChanged = true;
                        if (logger.isEnabledFor(5)) {
                            logger.debug("mapsize=0, setting" +
                                         " 'fileChanged=true' for property file " +
                                         propFileName + " (" + System.identityHashCode(this) + ")");
                        }
                    }
                    else {
                        // cached information says that fileChanged is true and it has not been loaded since
                        if ((cfg.fileChanged == true) && 
                            (lastLoadTime < cfg.lastFileCheckTime)) {
                            fileChanged = true;
                            if (logger.isEnabledFor(5)) {
                                logger.debug("lastLoadTime=" + lastLoadTime + " lastFileCheckTime=" + cfg.lastFileCheckTime +
                                             ", setting 'fileChanged=true' for property file " + propFileName + 
                                             " (" + System.identityHashCode(this) + ")");
                            }
                        }
                        if ((cfg.resolversChanged == true) && 
                            (lastResolverCheckTime < cfg.lastFileCheckTime)) {
                            resolversChanged = true;
                            // Adopts the shared watermark so that this instance's later resolver
                            // checks compare against the same point.
                            resolversTimeStamp = cfg.resolversTimeStamp;
                            lastResolverCheckTime = System.currentTimeMillis();
                            if (logger.isEnabledFor(5)) {
                                logger.debug("lastResolverCheckTime=" + lastResolverCheckTime +
                                             ", setting 'resolversChanged=true' for property file " + propFileName + 
                                             " (" + System.identityHashCode(this) + ")");
                            }
                        }
                    }
                }
            }

            if (doCheckFile) {
                // check for caching
                if (logger.isEnabledFor(5)) {
                    logger.debug("Checking file attributes of property file " + propFileName
                                                            + " (" + System.identityHashCode(this) + ")");
                }
                // lets make a one time call to scan the onboard and override configuration files
                // for changes
                resolversChanged = updateResolvers();
                
                // set fileChanged to true
                fileChanged=true;
                // File.lastModified and File.length both return 0 for a missing file, which the
                // next check treats as "not changed". The old properties are kept rather than
                // cleared.
                long lm = principalFile.lastModified();
                long ls = principalFile.length();
                // if any of these is 0, the principalFile may not exist, so it is not treated as changed
                if ((lm == 0) || (ls == 0)) {
                	fileChanged = false;
                }
                // no change
                if ((lm == lastModifiedStamp) && (ls == lastFileSize)) {
                    fileChanged=false;
                }
                if (!principalFile.canRead()) {
                	fileChanged=false;
                }
                if (logger.isEnabledFor(5) && fileChanged) {
                    logger.debug("lm=" + lm + " ls=" + ls + " lastModifiedStamp=" + lastModifiedStamp + " lastFileSize=" + lastFileSize
                                 + ", setting 'fileChanged=true' for property file " + propFileName + 
                                 " (" + System.identityHashCode(this) + ")");
                }
                // Recorded even when unreadable or missing, so a file that reappears with
                // different attributes is seen as changed on a later check.
                lastModifiedStamp = lm;
                lastFileSize = ls;
                // update cfg
                if (cfg != null) { 
                    // Only updates an entry that already exists; entries are created only after a
                    // reload when the check interval property is positive.
                    cfg.lastFileCheckTime = System.currentTimeMillis();
                    cfg.lastModifiedStamp = lastModifiedStamp;
                    cfg.lastFileSize = lastFileSize;
                    cfg.fileChanged = fileChanged;
                    cfg.resolversChanged = resolversChanged;
                    cfg.resolversTimeStamp = resolversTimeStamp;
                    // also update our local variable
                    lastResolverCheckTime = cfg.lastFileCheckTime;
                    if (logger.isEnabledFor(5)) {
                        logger.debug("doCheckFile, updating cached cfg with (" + cfg.lastFileCheckTime + 
                                     "," + cfg.lastModifiedStamp + "," + cfg.lastFileSize + "," +
                                     cfg.resolversChanged + "," + cfg.resolversTimeStamp + ") for property file " + propFileName +
                                     " (" + System.identityHashCode(this) + ")");
                    }
                }
            } // doCheckFile
            else {
                // need to update lastModifiedStamp & lastFileSize in order not to lose value set in called create* method
                lastModifiedStamp = cfg.lastModifiedStamp;
                lastFileSize = cfg.lastFileSize;
            }

            Properties newProperties = null;
            if (fileChanged) {
                newProperties = createProperties();
                // Stays inside the monitor, so concurrent scans of the same instance cannot
                // interleave a read with a clear and refill.
                FileInputStream fis = new FileInputStream(principalFile);
                try {
                	newProperties.load(fis);
                	// Runs only after a successful parse, so the offline timestamp is never
                	// recorded for a file that failed to load.
                	saveLastModTimeOffline();
                    if (logger.isEnabledFor(5)) {
                        logger.debug("Reloading property file " + propFileName
                                                            + " (" + System.identityHashCode(this) + ")");
                    }
                }
                catch (IOException e) {
                    throw e;
                }
                finally {
                    fis.close();
                }
            }

            // Now, load the properties we just read in.
            if (fileChanged) {
                // Clearing happens just before the refill. Readers outside this lock may briefly
                // see an empty or partial map.
                if (shouldClearBeforeReload)
                    _props.clear();
                putAllProperties(newProperties);
                loadCount++;
                lastLoadTime = System.currentTimeMillis();
                // check for caching
                // we have reloaded the file, update cfg
                long interval = getTimeDurationProperty(PROPERTYFILE_CHECK_INTERVAL_PROP, 
                                                        0L);
                if (interval > 0L) {
                    cfg = fileCheckCache.get(propFileName);
                    if (cfg == null) {
                        // create a new one
                        cfg = new CachedFileCheck(interval, 
                                                  lastLoadTime, true, 
                                                  lastModifiedStamp,
                                                  lastFileSize,
                                                  resolversChanged,
                                                  resolversTimeStamp);
                        fileCheckCache.put(propFileName, cfg);
                        if (logger.isEnabledFor(5)) {
                            logger.debug("Created new cfg with (" + interval + 
                                         "," + lastLoadTime + "," + lastModifiedStamp + "," + lastFileSize + 
                                         "," + resolversChanged + "," + resolversTimeStamp +
                                         ") for property file " + propFileName + 
                                         " (" + System.identityHashCode(this) + ")");
                        }
                    }
                    else {
                        // only the interval may have changed
                        cfg.interval = interval;
                        if (logger.isEnabledFor(5)) {
                            logger.debug("Using cfg with (" + cfg.interval + 
                                         "," + cfg.lastFileCheckTime + "," + cfg.lastModifiedStamp + "," + cfg.lastFileSize + 
                                         "," + cfg.resolversChanged + "," + cfg.resolversTimeStamp +
                                         ") for property file " + propFileName + 
                                         " (" + System.identityHashCode(this) + ")");
                        }
                    }
                }
                else {
                    // check for caching is turned off. remove us from the cache if we are there
                    fileCheckCache.remove(propFileName);
                }
            } // fileChanged

            // Prepare a copy of the listener list while still synchronized
            if (listeners != null)
                notificationList = listeners.toArray(new Listener[listeners.size()]);
            else
                notificationList = new Listener[0]; // no listeners
        } // synchronized

        // Runs outside the lock, and its watermark update is unsynchronized against
        // updateResolvers.
        boolean onlineConfigurationChanged = onlineConfigurationChanged();

        // Notify listeners
        for (Listener aNotificationList : notificationList) {
            try {
                // A listener's RuntimeException is logged and skipped, so one faulty listener does
                // not stop the others from being notified.
                if (fileChanged || resolversChanged || onlineConfigurationChanged) aNotificationList.propertiesChanged(this);
                aNotificationList.propertiesScanned(this);
            }
            catch (RuntimeException rte) {
                logger.warning("While notifying '" + aNotificationList + "'", rte);
            }
        }

        // return true if anything changed
        return fileChanged || resolversChanged || onlineConfigurationChanged;
    }

    /**
     * Only runs when offline tracking was requested at creation. If the stored stamp already
     * matches, the record is marked as loaded and the file on disk is not rewritten.
     */
    private void saveLastModTimeOffline() {
    	if (!keepLastModifiedTimeOffline) {
    		return;
    	}
    	
    	synchronized (offLineConfigFileTime) {
    		TimeStampReload tr = null;
    		
    		String fileTS = offLineConfigFileTime.getProperty(getPropertiesShortFileName());
    		if (fileTS != null) {
    			tr = new TimeStampReload(fileTS);
    			
    			if (tr.lastModifiedStamp == lastModifiedStamp) {
    				//The offline record equals to the new one. No need to save
    				tr.needReload = false;
    				offLineConfigFileTime.setProperty(getPropertiesShortFileName(), tr.toString());
    				return;
    			}
    			else {
    				tr.needReload = true;
    				offLineConfigFileTime.setProperty(getPropertiesShortFileName(), tr.toString());
    			}
    		}
    		
    		//record the new time stamp and save the store
    		tr = new TimeStampReload(lastModifiedStamp, true);
    		offLineConfigFileTime.setProperty(getPropertiesShortFileName(), tr.toString());
			try {
				// This stream is held in a static field but only used inside the lock on
				// offLineConfigFileTime, which keeps concurrent saves from sharing it.
				lastModOutputStream = new FileOutputStream(lastModFileName);
				offLineConfigFileTime.store(lastModOutputStream, "This file is computer generated. Please don't modify it!");
			}
			catch (IOException io) {
				logger.warning(io.getMessage());
			}
			finally {
				if (lastModOutputStream != null) {
					try {
						lastModOutputStream.close();
					} catch (IOException e) {
						logger.warning(e.getMessage());
					}
				}
			}
    	}
    }

    /**
     * Just like scanForReloads(long, boolean), but with a 15 second frequency.
     * A true forceScan always scans; a false one scans at most once per 15 second period.
     */
    public boolean scanForReloads(boolean forceScan)
    throws IOException
    {
        return scanForReloads(15000L, forceScan);
    }

    /**
     * Scans for reloads unless a scan was already made in the current
     * frequency period.  If so, just returns false - scan isn't actually made.
     * N.B. If you specify a frequency of 15000 and then call this with false twice
     * in row, the second call returns false.  If you called it with true twice in a
     * row, scanForReloads() would hit the file two times.
     */
    public boolean scanForReloads(long frequency, boolean forceScan)
    throws IOException
    {
        if (!forceScan) {
            // if no frequency specified, never check
            if (frequency <= 0) {
                return false;
            }
            // The time is bucketed by frequency, e.g. with 15000 ms, 29999 and 30001 fall into
            // buckets 1 and 2. So two calls can scan a few milliseconds apart if they straddle a
            // boundary, and calls inside one bucket skip.
            long now = System.currentTimeMillis() / frequency;
            if (lastScanTime == now) {
                // noop to improve performance
                return false;
            }
            else {
                lastScanTime = now;
            }
        } // forceScan
        return scanForReloads(); // body falls through for forceScan
    }

    /**
     * The shared scheduler runs the scan at the fastest rate any listener asked for. A slower
     * listener never slows it down, and it is rescheduled only when the minimum drops.
     */
    public synchronized void addListener(Listener l, int maxSeconds)
    {
        if (l == null)
            throw new NullPointerException("Listener == null");
        if (maxSeconds <= 0) {
            throw new IllegalArgumentException("maxSeconds must be > 0, not " + maxSeconds);
        }
        // Start a new list the first time through
        if (listeners == null)
            listeners = new ArrayList<Listener>();
        listeners.add(l);
        // is this time quicker?
        maxSeconds = Math.min(minSleepBetweenListeners, maxSeconds);
        if (maxSeconds != minSleepBetweenListeners) {
            // add the scanFileRunnable to become regularly scheduled, because it may have changed
            InfrequentEventScheduler.getSharedInstance().addEvent(scanFileRunnable, maxSeconds);
            minSleepBetweenListeners = maxSeconds;
        }
    }

    public void addListenerWithImmediateCallback(Listener l, int maxSeconds)
    {
        // The callback runs before registration and outside the lock, so a concurrent scan between
        // the two steps may not notify this listener.
        l.propertiesChanged(this);
        addListener(l, maxSeconds);
    }

    /**
     * Throws NullPointerException when no listener was ever added, because listeners is null then.
     */
    public synchronized void removeListener(Listener l)
    {
        // remove all instances (!)
        while (listeners.remove(l));
        // Remove the Runnable when listener list is gone
        if (listeners.isEmpty()) {
            // Removing the last listener also unschedules the periodic scan and resets the
            // minimum, so a later addListener schedules it again.
            listeners = null;
            InfrequentEventScheduler.getSharedInstance().removeEvent(scanFileRunnable);
            minSleepBetweenListeners = Integer.MAX_VALUE;
        }
    }

    // clone (assume all other fields are safe from an unlikely cloning-while-moving race)
    public synchronized Object clone()
    {
        DynamicPropertiesUtil c = (DynamicPropertiesUtil)super.clone();
        // The clone gets its own runnable and no listeners, so scheduler events and notifications
        // are not shared with the original.
        c.initScanFileRunnable();
        c.listeners = null;
        return c;
    }

    /**
     * periodically runs scanForReloads()
     */
    private class ScanFileRunnable implements Runnable
    {
        private String fileName;

        public ScanFileRunnable(String scanFileName)
        {
            fileName = scanFileName;
        }

        public void run()
        {
            try {
                scanForReloads();
            }
            catch (IOException e) {
                logger.warning("Error scanning properties file", e);
            }
        }

        public String toString()
        {
            return "Scan properties file " + fileName;
        }

    }

    public interface Listener
    {
        /**
         * the last modified date of at least one of scanned files changed,
         * typically because we're reloading the file.
         * @param properties    the DynamicPropertiesUtil that sent this and has the properties.
         */
        void propertiesChanged(DynamicPropertiesUtil properties);

        /**
         * scanning is done; we may have notified listeners of properties
         * that changed.
         * @param properties    the DynamicPropertiesUtil that sent this and has the properties.
         */
        void propertiesScanned(DynamicPropertiesUtil properties);
    }
}
