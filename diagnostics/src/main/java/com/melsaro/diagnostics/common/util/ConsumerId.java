package com.melsaro.diagnostics.common.util;

import com.melsaro.diagnostics.common.logging.LoggerManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Used to hold tracked and untracked consumer ID's according to the given properties.
 * Provides methods to track and retrieve tracked IDs.
 */
public class ConsumerId {

    /**
     * Key to locate the maximum number allowed consumer ID's per probe.
     */
    public static final String MAX_TRACKED_ID_PER_PROBE_KEY = "max.tracked.ids.per.probe";

    /**
     * Older key, used when MAX_TRACKED_ID_PER_PROBE_KEY is not set.
     */
    public static final String MAX_TRACKED_ADDR_PER_PROBE_KEY = "max.tracked.addresses.per.probe";

    /**
     * Not used in this class.
     */
    public static final String MAX_TRACKED_CLIENT_LOCATIONS_PER_PROBE_KEY = "max.tracked.client.locations.per.probe";

    /**
     * Key to set and retrieve default tracked consumer ids.
     */
    public static final String TRACKED_CONSUMER_ID_KEY = "tracked.consumer.ids";

    /**
     * Key for tracked client locations.
     */
    public static final String TRACKED_CLIENT_LOCATIONS_KEY =
        "tracked.client.locations";

    /**
     * Tracked id to apply to this instance.
     */
    public final String trackedIdsKey;

    /**
     * The location of the file that defines the consumer Ids.
     */
    public static final String TRACKED_CONSUMER_ID_DIR_KEY = "tracked.consumer.ids.dir";

    /**
     * Older key, used when TRACKED_CONSUMER_ID_DIR_KEY is empty.
     */
    public static final String TRACKED_CONSUMER_ADDR_DIR_KEY = "tracked.consumer.addresses.dir";

    /**
     * The ids file path is dir + probeName + this suffix; for probe "p1" that gives
     * ".../p1_id.properties".
     */
    public static final String ID_FILE_SUFFIX = "_id.properties";

    /**
     * The consumer name to apply to all non-tracked consumers.
     */
    public static final String OTHER_CONSUMERS = "Other";

    /**
     * Key for the delimiter between tracked consumer ids.
     */
    public static final String TRACKED_CONSUMER_ID_DELIM =
        "tracked.consumer.id.delim";

    /**
     * Set of tracked consumer IDs initialized to size of maxTracked.
     */
    private final Set<String> trackedIds;

    /**
     * Null only for the in-memory constructor; every file operation checks for it first.
     */
    private final String idsFile;

    private String consumerDelim;

    private int maxTracked;

    public ConsumerId(int maxTracked) {
        this.maxTracked = maxTracked;
        // maxTracked is only a capacity hint here; the actual cap is enforced in add().
        trackedIds = new HashSet<String>(maxTracked);
        idsFile = null;
        trackedIdsKey = TRACKED_CONSUMER_ID_KEY;
    }

    public ConsumerId(PropertiesUtil prop, String probeName,
                      String defaultConsumerDir) {
        this(prop, probeName, defaultConsumerDir,
             getMaxTrackedConsumerIds(prop), TRACKED_CONSUMER_ID_KEY);
    }

    public ConsumerId(PropertiesUtil prop, String probeName,
                      String defaultConsumerDir, int maxTracked,
                      String trackedIdsKey) {
        this.maxTracked = maxTracked;
        this.trackedIdsKey = trackedIdsKey;
        // Used both as the write separator and as the StringTokenizer delimiter set when reading,
        // so each character in it splits ids on its own.
        consumerDelim = prop.getProperty(TRACKED_CONSUMER_ID_DELIM, ",");
        trackedIds = new HashSet<String>(maxTracked);

        // set up the directory, allowing for the older key
        String propDir =
            prop.getResolvedProperty(TRACKED_CONSUMER_ID_DIR_KEY, null);

        // The default directory is always the base; the property value, if any, is appended under
        // it as a subdirectory.
        String dir = defaultConsumerDir + File.separator;

        if (StringHelper.isEmpty(propDir))
            propDir = prop.getResolvedProperty(TRACKED_CONSUMER_ADDR_DIR_KEY,
                                               null);

        if (!StringHelper.isEmpty(propDir)) {
            dir = dir + propDir + File.separator;
            File consumerDir = new File(dir);
            // mkdir makes only the last level; if a parent is missing this fails quietly and
            // persisting later logs an IOException.
            if (!consumerDir.exists())
                consumerDir.mkdir();
        }

        idsFile = dir + probeName + ID_FILE_SUFFIX;
        // Ids saved by an earlier run count toward maxTracked before any new id is accepted.
        initFromFile();
    }

    private static int getMaxTrackedConsumerIds(PropertiesUtil prop) {
        // set the max tracked id's (allow for the older key)
        String maxTrackedStr =
            prop.getProperty(MAX_TRACKED_ID_PER_PROBE_KEY, null);
        // The newer key wins whenever it is present, even if the older key is also set; the
        // default of 5 applies only when neither is set.
        if (null == maxTrackedStr)
            maxTrackedStr =
                    prop.getProperty(MAX_TRACKED_ADDR_PER_PROBE_KEY, "5");
        int retMaxTracked;
        try {
            retMaxTracked = Integer.parseInt(maxTrackedStr);
        } catch (NumberFormatException nfe) {
            LoggerManager.warning("Malformed property value [" +
                                  maxTrackedStr + "] for key '" +
                                  MAX_TRACKED_ID_PER_PROBE_KEY +
                                  "' using default of 5", nfe);
            retMaxTracked = 5;
        }
        return retMaxTracked;
    }

    private boolean add(String id) {
        // Once the set is full no id is ever removed, so each new id from then on maps to "Other".
        if (trackedIds.size() < maxTracked) {
            trackedIds.add(id);
            return true;
        } else {
            return false;
        }
    }

    private void persist() {
        if (idsFile != null) {
            // Re-reads the file first, so ids another writer saved since the last read are merged
            // in, up to the cap, before the whole set is written back.
            initFromFile();
            FileOutputStream out = null;
            try {
                File idFile = new File(idsFile);
                if (!idFile.exists())
                    idFile.createNewFile();
                PropertiesUtil prop = new PropertiesUtil();
                String ids = "";
                for (String id : trackedIds) {
                    // Every id is followed by a delimiter, including the last: {"a","b"} with ","
                    // writes "a,b," (HashSet order). The tokenizer ignores the trailing delimiter.
                    ids += (id + consumerDelim);
                }
                out = new FileOutputStream(idFile);
                prop.setProperty(trackedIdsKey, ids);
                prop.store(out, null);
            } catch (IOException e) {
                LoggerManager.warning("com.melsaro.opal.util",
                                      "Failed to persist ids to file '" +
                                      idsFile + "'", e);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    private void initFromFile() {
        FileInputStream in = null;
        try {
            File idFile = new File(idsFile);
            if (!new File(idsFile).exists()) {
                // file will be created later
            } else {
                Properties prop = new Properties();
                in = new FileInputStream(idFile);
                prop.load(in);
                String ids = prop.getProperty(trackedIdsKey);
                if (ids != null) {
                    StringTokenizer tokenizer =
                        new StringTokenizer(ids, consumerDelim);
                    while (tokenizer.hasMoreTokens()) {
                        // Tokens go through add(), so entries beyond maxTracked in the file are
                        // dropped silently; ids already in the set are not counted twice.
                        add(tokenizer.nextToken().trim());
                    }
                }
            }
        } catch (IOException e) {
            LoggerManager.warning("com.melsaro.opal.util",
                                  "Failed to init from file.", e);
        } finally {
            if (in != null) {
                // eat exceptions
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private boolean isTracked(String id) {
        return trackedIds.contains(id);
    }

    /**
     * Retrieves the id or marks it as untracked.
     * @param id the id
     * @return the id, or "Other" if it is untracked.
     */
    public synchronized String getAndTrack(String id) {
        // Callers synchronize on this instance because the HashSet and the file are shared.
        if (isTracked(id))
            return id;
        if (add(id)) {
            // The file is rewritten only when a new id is accepted; repeat ids and rejected ids
            // cause no I/O.
            if (null != idsFile)
                persist();
            return id;
        } else
            return OTHER_CONSUMERS;
    }

    public int getMaxTracked() {
        return maxTracked;
    }

    public final static int encodeIpIntoInt(String addrStr) {
        if (addrStr.equals(OTHER_CONSUMERS))
            return 0;
        int addr = 0;
        // 012.012.012.012
        // 0123456789abcde
        // check 1st
        int i = 0; // make the code easier to read
        int octetOffset = 0;
        // Each of the first three octets must be 1 to 3 digits followed by a dot; otherwise the
        // index does not move and the next octet is parsed from the wrong place.
        for (int octet = 0; octet < 3; octet++) {
            // Shifts of 24, 16 and 8 for octets 0 to 2; the last octet goes unshifted into the low
            // byte.
            octetOffset = 8 * (3 - octet);
            char c = addrStr.charAt(i + 1); // check for a single digit
            if (c == '.') {
                // single digit
                addr |= (((int) addrStr.charAt(i + 0) - (int) '0') * 1) <<
                        octetOffset;
                i += 2;
            } else {
                c = addrStr.charAt(i + 2); // check for a double digit
                if (c == '.') {
                    // 2 digit
                    addr |=
                            ((((int) addrStr.charAt(i + 0) - (int) '0') * 10) +
                             (((int) addrStr.charAt(i + 1) - (int) '0') * 1)) <<
                            octetOffset;
                    i += 3;
                } else {
                    c = addrStr.charAt(i + 3); // check for a triple digit
                    if (c == '.') {
                        // 3 digit
                        addr |=
                                ((((int) addrStr.charAt(i + 0) - (int) '0') * 100) +
                                 (((int) addrStr.charAt(i + 1) - (int) '0') * 10) +
                                 (((int) addrStr.charAt(i + 2) - (int) '0') * 1)) <<
                                octetOffset;
                        i += 4;
                    }
                }
            }
        }
        int lastSize = addrStr.length() - i;
        switch (lastSize) {
        // Any other remainder leaves the low byte at 0.
        default:
        case 4: // unexpected size, the last octet is left out
            break;
        case 3:
            addr |=
                    (((int) addrStr.charAt(i + 0) - (int) '0') * 100) + (((int) addrStr.charAt(i +
                                                                                               1) -
                                                                           (int) '0') *
                                                                          10) +
                    (((int) addrStr.charAt(i + 2) - (int) '0') * 1);
            break;
        case 2:
            addr |=
                    (((int) addrStr.charAt(i + 0) - (int) '0') * 10) + (((int) addrStr.charAt(i +
                                                                                               1) -
                                                                           (int) '0') *
                                                                          1);
            break;
        case 1:
            addr |= (((int) addrStr.charAt(i + 0) - (int) '0') * 1);
            break;
        case 0: // nothing left to add
            break;
        }
        return addr;

    }

}
