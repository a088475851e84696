package com.melsaro.diagnostics.client.datasource;

import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.common.data.IRun;
import com.melsaro.diagnostics.common.data.ScreenData;
import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is handy to hide specific classes of datahandles from the GUI,
 * so that the GUI doesn't actually need to know anything about the DataHandle
 * hierarchy.
 */
public class DataHandleFactory implements SolutionElement {

    private DataSource dataSource;

    public DataHandleFactory(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * The factory methods return concrete handles so callers don't build them themselves.
     */
    public ListScreensDataHandle createListScreensDataHandle(String user, String customer) {
        return new ListScreensDataHandle(user, customer);
    }

    public GetScreensDataHandle createGetScreensDataHandle(String user, String customer,
                                                           String file) {
        return new GetScreensDataHandle(user, customer, file);
    }

    public UploadScreenDataHandle createUploadScreenDataHandle(String user, String customer,
                                                               String file, ScreenData screenData) {
        return new UploadScreenDataHandle(user, customer, file, screenData);
    }

    public RenameScreenDataHandle createRenameScreenDataHandle(String user, String customer,
            String file, String newFile, ScreenData screenData) {
        return new RenameScreenDataHandle(user, customer, file, newFile, screenData);
    }

    public DeleteScreenDataHandle createDeleteScreenDataHandle(String user, String customer, String file,
                                                               Long lastModified) {
        return new DeleteScreenDataHandle(user, customer, file, lastModified);
    }


    public ProbeHealthDataHandle createProbeHealthDataHandle(String probeName, String hostName) {
        // The probe health handle gets the data source through its constructor, not through a
        // setter.
        return new ProbeHealthDataHandle(probeName, hostName, this.dataSource);
    }

    public SummaryDataHandle createRootDataHandle(GroupBy groupBy, IGranularityData granularity) {
        SummaryDataHandle dataHandle = new SummaryDataHandle(groupBy, granularity);
        // Summary handles need the data source set before use, so the factory sets it on every one
        // it builds.
        dataHandle.setDataSource(this.dataSource);
        return dataHandle;
    }

    public SummaryDataHandle recreateDataHandle(String query, GroupBy groupBy) {
        SummaryDataHandle dataHandle = new SummaryDataHandle(query, groupBy);
        dataHandle.setDataSource(this.dataSource);
        return dataHandle;
    }

    /*
     * Identifies the type of an individual dataHandle; every instance is
     * registered by its type name.
     */
    public static final class DataHandleType {

        private final String type;
        private final String field = "name";

        /**
         * The constructor adds each new type here, keyed by its name, so a name always resolves to
         * the same instance.
         */
        public static Map<String, DataHandleType> dataHandleTypeMap = new HashMap<String, DataHandleType>();

        private DataHandleType(String type) {
            this.type = type;
            // Registration happens in the constructor, so the static constants below populate the
            // map as the class loads.
            dataHandleTypeMap.put(this.type, this);
        }

        /**
         * This method returns the corresponding DataHandleType for the passed in
         * name.
         * 1. it first looks for an exact match
         * 2. otherwise, if the name contains the character '/', the prefix up to
         * the last occurrence of this character is ignored
         * 3. whatever follows '[' is ignored as well
         * If the remaining name is a known type, a new type for the full name is
         * registered and returned; otherwise null is returned.
         */
        public static DataHandleType getCachedHandleType(String name) {
            // An exact match wins, including names registered by earlier calls.
            DataHandleType ret = dataHandleTypeMap.get(name);
            if (null == ret) {
                //strip the path prefix and the part from '[' on
                String baseName = name;
                // Example: "a/b/probe[2]" becomes "probe[2]" after the last '/' and "probe" after
                // cutting at '[', which matches a known type.
                int idx = baseName.lastIndexOf("/");
                if (idx >= 0) {
                    baseName = baseName.substring(idx + 1);
                }
                idx = baseName.indexOf("[");
                if (idx >= 0) {
                    baseName = baseName.substring(0, idx);
                }
                DataHandleType lastType = dataHandleTypeMap.get(baseName);
                if (null != lastType) {
                    //add it to the hash
                    ret = new DataHandleType(name);
                    // The constructor already stored this entry; putting it again writes the same
                    // value.
                    dataHandleTypeMap.put(name, ret);
                }
            }
            // Returns null when the stripped name is not a known type.
            return ret;
        }

        public String getType() {
            return type;
        }

        public static final DataHandleType LAYERS_DATA_HANDLE_TYPE = new DataHandleType("layer");
        public static final DataHandleType SERVER_REQUESTS_DATA_HANDLE_TYPE = new DataHandleType("fragment");
        public static final DataHandleType INDEX_DATA_HANDLE_TYPE = new DataHandleType("index");
        public static final DataHandleType SQL_STATEMENT_DATA_HANDLE_TYPE = new DataHandleType("sql");
        public static final DataHandleType TRANSACTIONS_DATA_HANDLE_TYPE = new DataHandleType("txn");
        public static final DataHandleType PROBES_DATA_HANDLE_TYPE = new DataHandleType("probe");
        public static final DataHandleType PROBE_GROUPS_DATA_HANDLE_TYPE = new DataHandleType("probegroup");
        public static final DataHandleType HOSTS_DATA_HANDLE_TYPE = new DataHandleType("host");
        public static final DataHandleType PROBE_ARCS_DATA_HANDLE_TYPE = new DataHandleType("probearc");
        public static final DataHandleType FRAGMENT_ARCS_DATA_HANDLE_TYPE = new DataHandleType("fragmentarc");
        public static final DataHandleType PORTLETS_DATA_HANDLE_TYPE = new DataHandleType("portlet");
        public static final DataHandleType VERSIONS_DATA_HANDLE_TYPE = new DataHandleType("version");
        public static final DataHandleType ORACLE_WAIT_DATA_HANDLE_TYPE = new DataHandleType("oracleWait");
        public static final DataHandleType METRIC_DATA_HANDLE_TYPE = new DataHandleType("metric");
    }

    public GranularitiesDataHandle createGranularityHandle(GroupBy groupBy) {
        GranularitiesDataHandle dataHandle = new GranularitiesDataHandle(groupBy);
        dataHandle.setDataSource(this.dataSource);
        return dataHandle;
    }

    public DataHandle<IRun> createRunInfoHandle(GroupBy groupBy) {
        // Unlike the other handles, this one is built without a data source.
        return new RunInfoHandle(groupBy);
    }
}
