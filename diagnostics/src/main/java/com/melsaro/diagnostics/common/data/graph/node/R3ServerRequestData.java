package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.data.captureevents.TechnologyTypes;
import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A fragment for a server request of an SAP R/3 system (dialog, batch, RFC or other). The
 * fragment is named after the request and identified by its type.
 */
public class R3ServerRequestData extends FragmentData {
    static final long serialVersionUID = 3128477390124906312L;

    /**
     * The fragment type names of the server requests this class stands for.
     */
    public static final List<String> availableTypes = Collections.unmodifiableList(Arrays.asList(
            TechnologyTypes.SAP_DIALOG.name, TechnologyTypes.SAP_BATCH.name,
            TechnologyTypes.SAP_RFC.name, TechnologyTypes.SAP_OTHER.name));

    public static Map<String, QueryField> queryKeys = new HashMap<String, QueryField>();

    static {
        queryKeys.putAll(FragmentData.queryKeys);
    }

    public static final R3ServerRequestData META_SAP_DIALOG = new Meta(TechnologyTypes.SAP_DIALOG.name);
    public static final R3ServerRequestData META_SAP_BATCH = new Meta(TechnologyTypes.SAP_BATCH.name);
    public static final R3ServerRequestData META_SAP_RFC = new Meta(TechnologyTypes.SAP_RFC.name);
    public static final R3ServerRequestData META_SAP_OTHER = new Meta(TechnologyTypes.SAP_OTHER.name);

    /**
     * Template instance for one request type: the type is its only identifying query property.
     */
    private static class Meta extends R3ServerRequestData {
        Meta(String type) {
            super("", type);
        }

        @Override
        protected void getIdentifyingQueryProperties(Properties p) {
            addQueryFieldToProperties(TYPE_QK, p);
        }

        @Override
        public String describe() {
            return "fragment (" + getFragmentType() + ")";
        }

        @Override
        protected boolean allowInspectionOfNII() {
            return true;
        }
    }

    /**
     * @param methodName
     *            The name of the request, which names the fragment.
     * @param type
     *            One of {@link #availableTypes}.
     */
    public R3ServerRequestData(String methodName, String type) {
        super(methodName, null, null, TechnologyTypes.getFragmentType(type), TechnologyTypes.getFragmentType(type), null, null);
    }

    public R3ServerRequestData(IWritable.DataIn input) throws IOException {
        super(input);
    }

    public R3ServerRequestData(IQueryPathElement element) {
        super(element);
    }

    @Override
    public Map<String, QueryField> getQueryKeyMap() {
        return queryKeys;
    }
}
