/*
 * Static helpers that read an entity key's node-data path. They find the first element of a given
 * class, resolve probe and fragment data either directly or through arc endpoints, and test what
 * kind of probe or index a key lies under. They also build slash-separated path descriptions,
 * optionally with a group-by substituted and a server suffix appended. Most EntityKey overloads
 * just unwrap getNodeDataPath and delegate to the list form, where the behaviour lives.
 */
package com.melsaro.diagnostics.common.data.graph;

import com.melsaro.diagnostics.common.data.graph.node.AppData;
import com.melsaro.diagnostics.common.data.graph.node.AppMetricsData;
import com.melsaro.diagnostics.common.data.graph.node.FragmentData;
import com.melsaro.diagnostics.common.data.graph.node.GenericFragmentArcData;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.data.graph.node.IndexData;
import com.melsaro.diagnostics.common.data.graph.node.NIIKey;
import com.melsaro.diagnostics.common.data.graph.node.PortletData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeArcData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.util.StringHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class EntityKeyHelper
{
    /**
     * Private constructor prevents instantiation; every member is static.
     */
    private EntityKeyHelper()
    {
    }

    public static <T extends INodeData> T getDataOfType(Class<T> clazz, EntityKey entityKey)
    {
        return getDataOfType(clazz, entityKey.getNodeDataPath());
    }

    @SuppressWarnings("unchecked")
    public static <T extends INodeData> T getDataOfType(Class<T> clazz, List<INodeData> path)
    {
        for (INodeData nodeData : path)
        {
            if (clazz.isAssignableFrom(nodeData.getClass()))
            {
                return (T) nodeData;
            }
        }
        return null;
    }

    /**
     * Unlike getDataOfType this searches from the leaf upward: it returns entity itself or the
     * nearest ancestor key whose last element is clazz or a subtype. It returns null once it
     * reaches a key with no last element, and also for a null clazz.
     */
    public static <T extends INodeData> EntityKey getEntityKeyWithLastDataOfType(Class<T> clazz, EntityKey entity)
    {
        if (clazz == null)
        {
            return null;
        }

        EntityKey next = entity;
        while (next.getLast() != null)
        {
            INodeData last = next.getLast();
            if (clazz.isAssignableFrom(last.getClass()))
            {
                return next;
            } else
            {
                next = next.getParent();
            }
        }
        return null;
    }

    /**
     * Asks the schema which data types may appear as children under this path and reports whether
     * any of them is clazz or a subtype.
     */
    public static boolean canHaveChildrenOfType(Class<? extends INodeData> clazz, EntityKey key)
    {
        Set<? extends INodeData> possibleKids = DiagnosticsSchema.getPossibleChildDatas(key.getNodeDataPath());
        for (INodeData nodeData : possibleKids)
        {
            if (clazz.isAssignableFrom(nodeData.getClass()))
            {
                return true;
            }
        }
        return false;
    }

    public static String getDisplayName(EntityKey entityKey)
    {
        INodeData nodeData = entityKey.getLast();
        // app metrics take their display name from the owning application
        if (nodeData instanceof AppMetricsData)
        {
            nodeData = getDataOfType(AppData.class, entityKey);
        }
        return nodeData.getValueForKey(NIIKey.displayName.globalKey);
    }

    /**
     * Same app-metrics rule as the key form, but the caller passes the last element and its path
     * separately.
     */
    public static String getDisplayName(INodeData nodeData, List<INodeData> path)
    {
        INodeData nd = nodeData;
        if (nodeData instanceof AppMetricsData)
        {
            nd = getDataOfType(AppData.class, path);
        }
        return nd.getValueForKey(NIIKey.displayName.globalKey);
    }

    public static ProbeData getProbeData(EntityKey entityKey)
    {
        return getProbeData(entityKey.getNodeDataPath());
    }

    /**
     * Prefers a ProbeData found directly in the path and only otherwise uses the endpoint of the
     * first ProbeArcData, so a path holding both yields the direct probe. The cast requires that
     * endpoint to be a ProbeData; null comes back when neither is present.
     */
    public static ProbeData getProbeData(List<INodeData> path)
    {
        ProbeData probeData = getDataOfType(ProbeData.class, path);
        if (null == probeData)
        {
            ProbeArcData probeArcData = getDataOfType(ProbeArcData.class, path);
            if (null != probeArcData)
            {
                probeData = (ProbeData) probeArcData.getEndpoint();
            }
        }
        return probeData;
    }

    public static FragmentData getFragmentData(EntityKey entityKey)
    {
        return getFragmentData(entityKey.getNodeDataPath());
    }

    /**
     * Same direct-then-arc-endpoint fallback as getProbeData, using FragmentData and
     * GenericFragmentArcData.
     */
    public static FragmentData getFragmentData(List<INodeData> path)
    {
        FragmentData fragmentData = getDataOfType(FragmentData.class, path);
        if (null == fragmentData)
        {
            GenericFragmentArcData fragmentArcData = getDataOfType(GenericFragmentArcData.class, path);
            if (null != fragmentArcData)
            {
                fragmentData = (FragmentData) fragmentArcData.getEndpoint();
            }
        }
        return fragmentData;
    }

    /**
     * True only when the first IndexData in the path has the rollup fragment index's name; the
     * match is by name, not identity.
     */
    public static boolean isFragmentRollupIndexData(EntityKey entityKey)
    {
        List<INodeData> path = entityKey.getNodeDataPath();
        IndexData indexData = getDataOfType(IndexData.class, path);
        if (null != indexData && indexData.getName().equals(IndexData.ROLLUP_FRAGMENT_INDEX.getName()))
        {
            return true;
        }
        return false;
    }

    /**
     * Tests only the type of the first ProbeData found directly in the path. A probe reached
     * through a ProbeArcData is ignored, and a path with no probe gives false.
     */
    public static boolean isUnderEMSProbe(EntityKey entityKey)
    {
        List<INodeData> path = entityKey.getNodeDataPath();
        ProbeData data = getDataOfType(ProbeData.class, path);
        if (data != null)
        {
            return "EMS".equals(data.getType());
        }
        return false;
    }

    /**
     * Same first-ProbeData test as isUnderEMSProbe, for type "WM".
     */
    public static boolean isUnderWMProbe(EntityKey entityKey)
    {
        List<INodeData> path = entityKey.getNodeDataPath();
        ProbeData data = getDataOfType(ProbeData.class, path);
        if (data != null)
        {
            return "WM".equals(data.getType());
        }
        return false;
    }

    /**
     * Same first-ProbeData test as isUnderEMSProbe, for type "MQ".
     */
    public static boolean isUnderMQProbe(EntityKey entityKey)
    {
        List<INodeData> path = entityKey.getNodeDataPath();
        ProbeData data = getDataOfType(ProbeData.class, path);
        if (data != null)
        {
            return "MQ".equals(data.getType());
        }
        return false;
    }

    /**
     * These isUnder checks look only for a direct element of the class or a subclass; arc
     * endpoints are not followed.
     */
    public static boolean isUnderPortletData(EntityKey entityKey)
    {
        List<INodeData> path = entityKey.getNodeDataPath();
        return null != getDataOfType(PortletData.class, path);
    }

    public static boolean isUnderFragmentData(EntityKey entityKey)
    {
        List<INodeData> path = entityKey.getNodeDataPath();
        return null != getDataOfType(FragmentData.class, path);
    }

    public static boolean isUnderProbeArcData(EntityKey entityKey)
    {
        List<INodeData> path = entityKey.getNodeDataPath();
        return null != getDataOfType(ProbeArcData.class, path);
    }

    public static boolean isUnderProbeData(EntityKey entityKey)
    {
        List<INodeData> path = entityKey.getNodeDataPath();
        return null != getDataOfType(ProbeData.class, path);
    }

    /**
     * Integer.MAX_VALUE exceeds any list size, so the whole path is described, with no group-by
     * substitution.
     */
    public static String describe(EntityKey entityKey)
    {
        return describe(entityKey, Integer.MAX_VALUE, (GroupBy) null);
    }

    public static String describe(EntityKey entityKey, String groupByString)
    {
        return describe(entityKey, Integer.MAX_VALUE, groupByString);
    }

    public static String describe(EntityKey entityKey, GroupBy groupBy)
    {
        return describe(entityKey, Integer.MAX_VALUE, groupBy);
    }

    public static String describe(EntityKey entityKey, int n, String groupBy)
    {
        return describe(entityKey, n, convertStringToGroupBy(groupBy));
    }

    /**
     * When StringHelper.isEmpty reports the string empty there is no group-by; otherwise one is
     * built with GroupBy.createGroupBy.
     */
    private static GroupBy convertStringToGroupBy(String groupByString)
    {
        GroupBy gb;

        if (StringHelper.isEmpty(groupByString))
        {
            gb = (GroupBy) null;
        } else
        {
            gb = GroupBy.createGroupBy(groupByString);
        }
        return gb;
    }

    /**
     * A null key yields null rather than an empty string.
     */
    public static String describe(EntityKey entityKey, int n, GroupBy groupBy)
    {
        if (entityKey == null)
        {
            return null;
        }
        return describe(entityKey.getNodeDataPath(), n, groupBy);
    }

    public static String describe(ArrayList<INodeData> nodeDatas, int n, String groupBy)
    {
        return describe(nodeDatas, n, EntityKeyHelper.convertStringToGroupBy(groupBy));
    }

    /**
     * Joins the describe() text of the first min(size, n) elements with '/', with no trailing
     * slash. With a groupBy given, each element that is itself a GroupBy is replaced by
     * groupBy.describeWithRunId(), and other elements stay as they are. For example, elements A,
     * B, C with n=2 give "A/B"; an empty list or an n of zero or less gives "".
     */
    public static String describe(ArrayList<INodeData> nodeDatas, int n, GroupBy groupBy)
    {
        StringBuffer path = new StringBuffer();
        int cnt = nodeDatas.size() < n ? nodeDatas.size() : n;
        for (int i = 0; i < cnt; i++)
        {
            INodeData nodeData = nodeDatas.get(i);
            if (groupBy == null)
            {
                path.append((nodeDatas.get(i)).describe());
            } else if (nodeData instanceof GroupBy)
            {
                path.append(groupBy.describeWithRunId());
            } else
            {
                path.append((nodeDatas.get(i)).describe());
            }
            if (i < cnt - 1)
            {
                path.append('/');
            }
        }
        return path.toString();
    }

    /**
     * Describes the path up to and including the first element of class clazz, server suffix
     * included, and compares the result with id. For a path [A, P, F] with clazz matching P, n
     * ends at 2 and id must equal "A/P&server=..." for P's source. If nothing matches, n reaches
     * the full size and the whole path is described. withServer=false is rejected outright, and a
     * null key or an empty id returns false.
     */
    public static boolean matchesUpTo(Class clazz, String id, EntityKey ek, GroupBy groupBy, boolean withServer)
    {
        if (!withServer)
        {
            throw new IllegalArgumentException("matchesUpTo withServer=false is not implemented yet");
        }

        if (ek == null || StringHelper.isEmpty(id))
        {
            return false;
        }
        ArrayList<INodeData> nodeDatas = ek.getNodeDataPath();
        int n = 0;
        for (INodeData nodeData : nodeDatas)
        {
            n++;
            if (clazz.isAssignableFrom(nodeData.getClass()))
            {
                break;
            }

        }
        return id.equals(describeWithServer(nodeDatas, n, groupBy));
    }

    /**
     * The server comes from the probeData argument, not from any probe in the key's path.
     */
    public static String describeWithServer(EntityKey entityKey, ProbeData probeData, FragmentData fragData, GroupBy groupBy)
    {
        return attachServer(describe(entityKey, probeData, fragData, groupBy), probeData);
    }

    /**
     * A null or zero-length group-by string means no group-by.
     */
    public static String describeWithServer(EntityKey entityKey, ProbeData probeData, FragmentData fragData, String groupBy)
    {
        if (groupBy == null || groupBy.length() == 0)
        {
            return attachServer(describe(entityKey, probeData, fragData, (GroupBy) null), probeData);
        } else
        {
            return attachServer(describe(entityKey, probeData, fragData, GroupBy.createGroupBy(groupBy)), probeData);
        }
    }

    public static String describe(EntityKey entityKey, ProbeData probeData, FragmentData fragData)
    {
        return describe(entityKey, probeData, fragData, (GroupBy) null);
    }

    public static String describe(EntityKey entityKey, ProbeData probeData, FragmentData fragData, String groupBy)
    {
        if (groupBy == null || groupBy.length() == 0)
        {
            return describe(entityKey, probeData, fragData, (GroupBy) null);
        } else
        {
            return describe(entityKey, probeData, fragData, GroupBy.createGroupBy(groupBy));
        }
    }

    /**
     * Keeps only the first two elements of the key's path and then appends the given probe and
     * fragment, e.g. "A/B/P/F". All three of entityKey, probeData and fragData must be non-null,
     * or a NullPointerException results.
     */
    public static String describe(EntityKey entityKey, ProbeData probeData, FragmentData fragData, GroupBy groupBy)
    {
        StringBuffer path = new StringBuffer(describe(entityKey, 2, groupBy));
        path.append('/');
        path.append(probeData.describe());
        path.append('/');
        path.append(fragData.describe());
        return path.toString();
    }

    public static String describeWithServer(EntityKey entityKey, GroupBy groupBy)
    {

        return describeWithServer(entityKey, Integer.MAX_VALUE, groupBy);
    }

    public static String describeWithServer(EntityKey entityKey, int n, GroupBy groupBy)
    {
        if (entityKey == null)
        {
            return null;
        }
        return describeWithServer(entityKey.getNodeDataPath(), n, groupBy);
    }

    /**
     * The server is taken from the first ProbeData anywhere in the full list, even past the first
     * n elements being described; without a probe the plain description is returned.
     */
    public static String describeWithServer(ArrayList<INodeData> nodeDatas, int n, GroupBy groupBy)
    {
        String describe = EntityKeyHelper.describe(nodeDatas, n, groupBy);
        if (describe == null)
        {
            return null;
        }
        ProbeData probeData = EntityKeyHelper.getDataOfType(ProbeData.class, nodeDatas);
        if (probeData == null)
        {
            return describe;
        } else
        {
            return attachServer(describe, probeData);
        }
    }

    /**
     * Appends "&server=" plus the probe's distributed source; the path is not checked for an
     * existing server suffix.
     */
    public static String attachServer(String path, ProbeData probeData)
    {
        return path + "&server=" + probeData.getDistributedSource();
    }

    /**
     * Same suffix with an explicit server string; string concatenation turns a null server into
     * the text "null".
     */
    public static String attachServer(String path, String server)
    {
        return path + "&server=" + server;
    }

}
