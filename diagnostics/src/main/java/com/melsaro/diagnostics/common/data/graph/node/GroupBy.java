/*
 * Identifies a group-by node by its name plus an optional run id, with a mode byte recording AD
 * (run-based) or AM (production). Instances are built from display names of the form name:run,
 * directory names of the form name_run, query path elements, or explicit constructors. The mode is
 * either derived from whether a run id is present or supplied directly. A run id can be
 * invalidated by storing a sentinel string that getRunId detects by reference and then throws on.
 * The binary stream records that case with a flag instead of writing the id.
 */
package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.data.graph.IGroupBy;
import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeIdentifier;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * GroupBy name could be customer name and the description could be like
 * customer_name description. For LR, Groupby name could be test_name and
 * description could be test_id(run#).
 */
public class GroupBy extends AbstractNodeData<GroupBy> implements IGroupBy<GroupBy>, Serializable {

    static final long serialVersionUID = 8536916198233476611L;
    public static final String EMPTY_RUN = "";

    public static enum Flavor {
        LR("LR"), AM("BAC"), PC("PC"), STAND_ALONE("");

        private Flavor(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * LR and PC map to AD, while AM and STAND_ALONE map to AM. No current constant reaches the
         * fallback return.
         */
        public byte getMode() {
            switch (this) {
            case LR:
            case PC:
                return MODE_AD;
            case AM:
            case STAND_ALONE:
                return MODE_AM;
            }
            return MODE_UNSPECIFIED;
        }

        private String name;

    };

    public static final GroupBy MERCURY_SYSTEM_GROUP_BY = new GroupBy("Mercury System", GroupBy.EMPTY_RUN, Flavor.AM);

    public static final String QUERY_PATH_KEY = "groupby";

    public static final String PERSITENCE_RUN_NAME_SEPERATOR = "_";

    public static final byte MODE_UNSPECIFIED = -1;
    public static final byte MODE_AD = 1;
    public static final byte MODE_AM = 2;
    public static final long identifier = 512L;
    /**
     * Shared mutable map, filled once in the static block; getQueryKeyMap returns this same
     * instance for every GroupBy.
     */
    public static Map<String, QueryField> queryKeys = new HashMap<String, QueryField>();

    public static final QueryField<GroupBy> NAME_QK;
    public static final QueryField<GroupBy> RUN_QK;
    public static final GroupBy META;

    static {
        queryKeys.put("name", NAME_QK = new QueryField.IdentifyingQueryField<GroupBy>("name",
                NodeIdentifier.GROUP_BY_NAME));
        // The run id query field reads through getRunId, so evaluating it on a GroupBy whose run
        // id was invalidated throws IllegalStateException.
        queryKeys.put("runId", RUN_QK = new QueryField<GroupBy>("runId", 2) {

            @Override
            public String getValue(GroupBy comparisonKey, long identifier) {
                return comparisonKey.getRunId();
            }
        });
        // Template instance with an empty name and run that contributes no identifying query
        // properties.
        META = new GroupBy("", "", MODE_AM) {
            @Override
            protected void getIdentifyingQueryProperties(Properties p) {
            }
        };

    }

    /**
     * Construct a GroupBy instance from a display name. Here we assume
     * that if the name passed in as argument is in the format of gname:runid,
     * we create a LR mode GroupBy object with the given name and
     * run-id, otherwise we assume it is a AM mode GroupBy.
     */
    public static GroupBy createGroupBy(String displayName) {
        // Splits at the first colon, so "a:b:c" gives name "a" and run "b:c". A name without a
        // colon gets a null run id and therefore AM mode from the private constructor. A null
        // displayName throws NullPointerException.
        int index = displayName.indexOf(":");
        String name;
        String runName;
        if (-1 == index) {
            name = displayName;
            runName = null;
        } else {
            name = displayName.substring(0, index);
            runName = displayName.substring(index + 1);
        }
        return new GroupBy(name, runName);
    }

    private String runId_donotusedirectly;

    /**
     * The reference comparison matches only the sentinel set by invalidateRunId,
     * createSymbolManagerCopy or the stream constructor. The thrown exception carries the stack
     * captured by invalidateRunId as its cause, so the log shows where the id was cleared.
     */
    public final String getRunId() throws UnsupportedOperationException {
        if (runId_donotusedirectly == UNSPECIFIED_RUN) {
            throw new IllegalStateException(runIdInvalidationLocation);
        }
        return runId_donotusedirectly;
    }

    public String describeWithRunId() {
        StringBuffer sb = new StringBuffer();
        IQueryPathElement qpe = createQueryPathElement();
        qpe.buildQueryPath(sb);
        if (sb.charAt(0) == '/') {
            sb.deleteCharAt(0);
        }

        // len is taken after the leading slash is removed and before the run id is inserted. Both
        // the insert position three characters from the end and the trailing "[]" check therefore
        // use the pre-insertion length.
        int len = sb.length();
        String runId = getRunId();
        if (runId != null && runId.length() > 0) {
            sb.insert(len - 3, ":" + runId);
        }
        if (len > 2 && sb.charAt(len - 1) == ']' && sb.charAt(len - 2) == '[') {
            sb.deleteCharAt(len - 1);
            sb.deleteCharAt(len - 2);
        }
        return sb.toString();
    }

    public static GroupBy createGroupBy(File groupByDir) {
        // For example, a directory named "web_app_42" yields name "web_app" and run "42", and
        // "web_app_null" yields name "web_app" with a null run id.
        String name = groupByDir.getName();
        // Splits at the last underscore, so a group name may contain underscores but a run id may
        // not; getRunIdFromDir reads the run id after the same underscore.
        int index = name.lastIndexOf(GroupBy.PERSITENCE_RUN_NAME_SEPERATOR);
        if (-1 != index) {
            name = name.substring(0, index);
        }

        return new GroupBy(name, getRunIdFromDir(groupByDir));
    }

    public static String getRunIdFromDir(File groupByDir) {
        String runName;
        String dirName = groupByDir.getName();
        int index = dirName.lastIndexOf(GroupBy.PERSITENCE_RUN_NAME_SEPERATOR);
        if (-1 == index) {
            runName = null;
        } else {
            runName = dirName.substring(index + 1);
            // getDirectoryName writes a null run id as "null"
            if ("null".equals(runName)) {
                runName = null;
            }
        }

        return runName;
    }

    /**
     * Deliberately a separate String object. It equals EMPTY_RUN under equals() but differs from
     * it under ==, which is how an invalidated run id is told apart from an empty one.
     */
    public final static String UNSPECIFIED_RUN = new String("");
    public static final String DEFAULT_CLIENT = "Default Client";

    public static GroupBy createGroupBy(String name, String runName) {
        // A null, empty or whitespace-only name falls back to DEFAULT_CLIENT. The run name is
        // passed through unchanged, so the mode is derived from it.
        if (null == name || name.trim().length() == 0) {
            name = DEFAULT_CLIENT;
        }
        return new GroupBy(name, runName);
    }

    private transient Exception runIdInvalidationLocation;

    /**
     * Captures the current stack in a RuntimeException so that a later getRunId failure reports
     * where invalidation happened. That field is transient and is not written to the binary
     * stream.
     */
    public void invalidateRunId() {
        runId_donotusedirectly = UNSPECIFIED_RUN;
        runIdInvalidationLocation = new RuntimeException();
    }

    private final byte mode;

    /**
     * The mode is derived from the run name: null, empty or whitespace-only gives AM and anything
     * else gives AD. So " 7 " yields AD while "  " yields AM.
     */
    private GroupBy(String name, String runName) {
        super(identifier, new String[] { name });
        runId_donotusedirectly = runName;

        if (null == runName || runName.trim().length() <= 0) {
            mode = MODE_AM;
        } else {
            mode = MODE_AD;
        }
    }

    /**
     * The mode is stored as given, without checking it against the run name.
     */
    public GroupBy(String name, String runName, byte mode) {
        super(identifier, new String[] { name });
        this.mode = mode;
        this.runId_donotusedirectly = runName;
    }

    public GroupBy(String name, String runName, Flavor flavor) {
        super(identifier, new String[] { name });
        this.mode = flavor.getMode();
        runId_donotusedirectly = runName;
    }

    /**
     * Mirrors write(). After the base fields come the mode byte and, when version is above 5, a
     * validity flag followed by the run id only if the flag is true. A false flag restores the
     * invalidation sentinel, and older streams carry no run id, which is read as EMPTY_RUN.
     */
    public GroupBy(IWritable.DataIn input) throws IOException {
        super(input);
        mode = input.readByte();
        if (version > 5) {
            if (input.readBoolean()) {
                runId_donotusedirectly = input.readUTF();
            } else {
                runId_donotusedirectly = UNSPECIFIED_RUN;
            }
        } else {
            runId_donotusedirectly = EMPTY_RUN;
        }
    }

    /**
     * The run id comes from the runId field match of the path element; a non-empty value gives AD
     * mode, otherwise AM.
     */
    public GroupBy(IQueryPathElement filteredQueryPathElement) {
        super(filteredQueryPathElement);
        runId_donotusedirectly = filteredQueryPathElement.getFieldMatchValue("runId");
        if (runId_donotusedirectly != null && runId_donotusedirectly.length() > 0) {
            mode = MODE_AD;
        } else {
            mode = MODE_AM;
        }
    }

    @Override
    public Map<String, QueryField> getQueryKeyMap() {
        return queryKeys;
    }

    @Override
    public void write(IWritable.DataOut output) throws IOException {
        super.write(output);
        output.writeByte(mode, "mode");
        // Run id data is written only when the target release is above 5, matching the version
        // check in the stream constructor.
        if (output.getTargetRelease() > 5) {
            if (runId_donotusedirectly == UNSPECIFIED_RUN) {
                output.writeBoolean(false, "validRunId");
            } else {
                output.writeBoolean(true, "validRunId");
                output.writeUTF(runId_donotusedirectly, "runId");
            }
        }
    }

    public String getName() {
        return nodeIdentifier.getValue(NodeIdentifier.GROUP_BY_NAME);
    }

    @Override
    public boolean equals(Object o) {
        // After the base comparison, run ids are compared with null treated as EMPTY_RUN, so a
        // null run and an empty run count as equal. If either side's run id was invalidated,
        // getRunId throws here.
        boolean equals = super.equals(o);
        if (equals) {
            String otherRunId = ((GroupBy) o).getRunId() == null ? EMPTY_RUN : ((GroupBy) o).getRunId();
            String thisRunId = this.getRunId() == null ? EMPTY_RUN : this.getRunId();
            equals = otherRunId.equals(thisRunId);
        }
        return equals;
    }

    public byte getMode() {
        return mode;
    }

    /**
     * AM groups are labelled according to whether the name is the Mercury system name. Any mode
     * other than AD or AM, such as MODE_UNSPECIFIED passed to the byte constructor, yields
     * "Unknown".
     */
    public String getDescription() {
        String mode;
        switch (this.getMode()) {
        case MODE_AD:
            String runId = this.getRunId();
            /*
             * run ids starting with PC come from Performance Center, all others from Load Runner
             */
            if (runId != null && runId.startsWith("PC")) {
                mode = "Performance Center (AD) Run#" + runId;
            } else {
                mode = "Load Runner (AD) Run# " + runId;
            }
            break;
        case MODE_AM:
            if (isMercurySystem()) {
                mode = "(Diagnostics on Diagnostics)";
            } else {
                mode = "Production (AM)";
            }
            break;
        default:
            mode = "Unknown";
            break;
        }
        return mode;
    }

    /**
     * Convert the current groupby to an AM mode GroupBy. Returns the current groupby if it is already a AM mode GroupBy.
     */
    public GroupBy convertToAmGroupBy(String customerName) {
        GroupBy convertedGroupBy;
        if (this.mode == MODE_AD) {
            convertedGroupBy = new GroupBy(customerName, EMPTY_RUN, MODE_AM);
        } else {
            convertedGroupBy = this;
        }
        return convertedGroupBy;
    }

    /**
     * Unlike the overload, this always builds a new AM instance that keeps this name and drops the
     * run id.
     */
    public GroupBy convertToAmGroupBy() {
        return new GroupBy(this.getName(), EMPTY_RUN, MODE_AM);
    }

    // ---------------- Data Graph Element Related Overrides --------------

    @Override
    public long getIdentifier() {
        return identifier;
    }

    @Override
    public String getQueryPathKey() {
        return GroupBy.QUERY_PATH_KEY;
    }

    // ---------------- XML Serialization Related Overrides --------------

    public void writeXML(HierarchicalStreamWriter writer) {
        super.writeXML(writer);

        // The runId element is omitted when the run id is null; an invalidated run id makes
        // getRunId throw here.
        if (null != this.getRunId()) {
            writer.startNode("runId");
            writer.setValue(this.getRunId());
            writer.endNode();
        }

        writer.startNode("mode");
        writer.setValue(Byte.toString(this.getMode()));
        writer.endNode();
    }

    /**
     * Produces the name:run form that createGroupBy(String) splits at the first colon, so a name
     * that contains a colon does not round-trip.
     */
    public String getDefaultDisplayName() {
        if (GroupBy.MODE_AD == this.mode) {
            return this.getName() + ":" + this.getRunId();
        }
        return this.getName();
    }

    public String getDirectoryName() {
        // With a null run id this yields a name ending in "_null", which createGroupBy(File) reads
        // back as a null run id.
        return this.getName() + GroupBy.PERSITENCE_RUN_NAME_SEPERATOR + this.getRunId();
    }

    /**
     * The copy carries the invalidation sentinel. getRunId and equals on it throw, and write()
     * emits the invalid-run flag for it.
     */
    public GroupBy createSymbolManagerCopy() {
        return new GroupBy(getName(), GroupBy.UNSPECIFIED_RUN, getMode());
    }

    /**
     * is mercury system or not.
     */
    public boolean isMercurySystem() {
        // Matches the name used by MERCURY_SYSTEM_GROUP_BY; the comparison is case-sensitive.
        return this.getName().equals("Mercury System");
    }

    @Override
    public boolean supportsNII() {
        return true;
    }

    @Override
    public long getNodeDataType() {
        return 0L;
    }

    @Override
    public int getServerCacheRecordType() {
        return SERVER_GROUP_BY_RECORD;
    }
}
