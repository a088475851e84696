package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.data.graph.ISymbolManager;
import com.melsaro.diagnostics.common.data.graph.node.AppContentsData;
import com.melsaro.diagnostics.common.data.graph.node.AppData;
import com.melsaro.diagnostics.common.data.graph.node.NIIKey;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.modules.security.SessionData;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Query for setting an NII on an object in the node graph
 */
public class SetInfoQuery extends Query {

    public static final String NII_GLOBAL_PARAM = "global";
    public static final String NII_NAME_PARAM = "nii_name";
    public static final String NII_VALUE_PARAM = "nii_value";
    public static final String NII_CAN_CREATE_PARAM = "canCreate";
    public static final String RETURN_EMPTY_RESULT = "emptyResult";


    private final boolean setGlobally;
    private long pathKeyToSet;
    private long pathKey = 0; //not a valid path key; must later be calculated
    private long localKey;
    private final String infoName;
    protected String infoValue;
    public final boolean canCreate;
    public final boolean emptyResult;

    public SetInfoQuery(Map<String,String> properties, QueryFactory.Param action) throws InvalidQueryException {
        super(properties, action);

        //check if this set info query applies to the node globally
        String globalParam = properties.get(NII_GLOBAL_PARAM);
        this.setGlobally = Boolean.valueOf(globalParam);

        String canCreateStr = properties.get(NII_CAN_CREATE_PARAM);
        this.canCreate = Boolean.valueOf(canCreateStr);

        String infoName = trimAndNullify( properties.get(NII_NAME_PARAM) );
        if(null == infoName) {
            throw new InvalidQueryException("NII Name must be specified for setting info");
        }
        this.infoName = INodeData.Helper.getInfoKeyNameFromKey(infoName);

        this.infoValue = trimAndNullify( properties.get(NII_VALUE_PARAM) );
        
        emptyResult = Boolean.parseBoolean(properties.get(RETURN_EMPTY_RESULT));
    }

    /**
     * Sets the local path key and path key. If <code>setGlobally</code> was set to true, this query corresponds
     * to storing the local-path-key in the global namespace. If <code>setGlobally</code> was set to false, this
     * should correspond to storing the local-path-key within the namespace specified by the path key
     * @param symbolManager used to look up the local key and path key
     */
    private void calculateKeys(ISymbolManager symbolManager) {
        calculateKeys(symbolManager, false);
    }

    /**
     * Sets the local path key and path key. If <code>setGlobally</code> was set to true, this query corresponds
     * to storing the local-path-key in the global namespace. If <code>setGlobally</code> was set to false, this
     * should correspond to storing the local-path-key within the namespace specified by the path key
     *
     * @param symbolManager
     * @param ignoreNoSuchElementExceptionOnGlobalNII if true, ignores the NoSuchElementException on setGlobally queries
     */
    private void calculateKeys(ISymbolManager symbolManager, boolean ignoreNoSuchElementExceptionOnGlobalNII) {
        if(0 == pathKeyToSet) {
            List<IQueryPathElement> path = getPath();
            boolean first = true;
            List<INodeData> datas = new ArrayList<INodeData>(path.size());
            for(IQueryPathElement element : getPath()) {
                if(first) {
                    first = false;
                }
                else {
                    INodeData data = element.getNodeData();
                    if(null == data) {
                        throw new RuntimeException("set info queries must specify all identity fields for all entities in the path");
                    }
                    datas.add(data);
                }
            }

            INodeData data = datas.get(datas.size()-1);

            this.localKey = data.getNodeIdentifier().getSymbolToken();
            if(0 == localKey) {
                this.localKey = symbolManager.getLocalKey(data, canCreate);
            }

            if (ignoreNoSuchElementExceptionOnGlobalNII && this.setGlobally) {
                try {
                    this.pathKey = symbolManager.getPathKey(datas, canCreate);
                } catch (NoSuchElementException nsee) {
                }
            } else {
                this.pathKey = symbolManager.getPathKey(datas, canCreate);
            }

            if(!this.setGlobally) {
                this.pathKeyToSet = this.pathKey;
            }
            else {
                //a 0 path key corresponds to a global NII
                this.pathKeyToSet = 0;
            }
        }
    }

    private String trimAndNullify(String value) {
        if(null != value) {
            value = value.trim();
            if("".equals(value)) {
                value = null;
            }
        }
        return value;
    }

    protected String getQueryAction() {
        return "set_info";
    }

    public long getLocalKey(ISymbolManager symbolManager) {
        calculateKeys(symbolManager, true);
        return localKey;
    }

    /**
     * @param symbolManager
     * @return the path-key that this query corresponds to. Note that a value of 0 corresponds to setting this NII value globally.
     */
    public long getPathKeyToSet(ISymbolManager symbolManager) {
        calculateKeys(symbolManager, true);
        return pathKeyToSet;
    }

    /**
     * @param symbolManager
     * @return returns the path key that this NII is being set on
     */
    public long getPathKey(ISymbolManager symbolManager) {
        calculateKeys(symbolManager);
        return this.pathKey;
    }

    public String getInfoName() {
        return infoName;
    }

    public String getInfoValue() {
        return infoValue;
    }

    @Override
    protected void addQueryParameters(StringBuffer query) {
        super.addQueryParameters(query);
        query.append("&").append(NII_GLOBAL_PARAM).append("=").append(this.setGlobally);
        query.append("&").append(NII_CAN_CREATE_PARAM).append("=").append(this.canCreate);
        query.append("&").append(NII_NAME_PARAM).append("=").append(this.infoName);
        query.append("&").append(NII_VALUE_PARAM).append("=").append(URLEncoder.encode(infoValue == null ? "" : infoValue));
        if(emptyResult)
            query.append("&").append(RETURN_EMPTY_RESULT).append("=").append(emptyResult);
    }

    public int getRequiredPrivilegeMask(ISymbolManager symbolManager, SessionData sessionData) {
        NIIKey key = NIIKey.get(getInfoName());
        int privileges = SessionData.NO_PRIV;
        if (symbolManager != null && sessionData != null) {
            if (getInfoName().startsWith("pk_")) {
                ArrayList<IQueryPathElement> queryElementList = getPath();
                if (queryElementList.size() > 1) {
                    IQueryPathElement lastElement = queryElementList.get(queryElementList.size() - 1);
                    INodeData appContensData = lastElement.getNodeData();
                    if (appContensData != null && appContensData instanceof AppContentsData) {
                        IQueryPathElement secondLastElement = queryElementList.get(queryElementList.size() - 2);
                        INodeData appData = secondLastElement.getNodeData();
                        if (appData != null && appData instanceof AppData) {
                            appData = symbolManager.getReferenceNodeData(appData);
                            if (((AppData) appData).hasEditAppPermissions(sessionData.getUserName(), sessionData.getRolesIncludingPseudo())) {
                                privileges = SessionData.VIEW_PRIV;
                            } else {
                                privileges = SessionData.CHANGE_PRIV;
                            }
                        }
                    }
                }
            } else if (key == NIIKey.app_visibleScreenGroups) {
                ArrayList<IQueryPathElement> queryElementList = getPath();
                if (queryElementList.size() > 1) {
                    IQueryPathElement lastElement = queryElementList.get(queryElementList.size() - 1);
                    INodeData appData = lastElement.getNodeData();
                    if (appData != null && appData instanceof AppData) {
                        appData = symbolManager.getReferenceNodeData(appData);
                        if (key == NIIKey.app_visibleScreenGroups) {
                            if (((AppData) appData).hasViewAppPermissions(sessionData.getUserName(), sessionData.getRolesIncludingPseudo())) {
                                privileges = SessionData.VIEW_PRIV;
                            } else {
                                privileges = SessionData.CHANGE_PRIV;
                            }
                        }
                    }
                }
            }
        }

        if (privileges == SessionData.NO_PRIV) {
            privileges = super.getRequiredPrivilegeMask(symbolManager, sessionData)
                    | SessionData.EXECUTE_PRIV | key.getExtraPrivileges();
        }
        return  privileges;
    }
}
