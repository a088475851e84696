/*
 * Builds and caches the probe's identity objects (probe group, probe, and host data) and describes
 * the two fixed first-level nodes of the probe's online cache, trends and trees. Each first-level
 * node has its own context object, created once in the constructor and looked up by the node's
 * data through getContext. initialize adds both nodes under the root, canDelete keeps them from
 * being removed, and translatePath sends older clients' paths to the trends node. getProbeGroup
 * and getProbe build their objects on first call and return the same instance afterwards.
 */
package com.melsaro.diagnostics.probe.onlinecache;

import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.data.graph.node.HostData;
import com.melsaro.diagnostics.common.data.graph.node.NIIKey;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.loader.AbstractModuleObject;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.LocalHost;
import com.melsaro.diagnostics.common.net.mac.MacAddress;
import com.melsaro.diagnostics.common.net.mac.MacAddressFinder;
import com.melsaro.diagnostics.common.onlinecache.BaseCacheStructure;
import com.melsaro.diagnostics.common.util.Platform;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.StringHelper;
import com.melsaro.diagnostics.probe.IMonitoringProfileControl;
import com.melsaro.diagnostics.probe.ProbeId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Implement the cache structure of the probe within a given context.
 */
public class ProbeCacheStructure extends AbstractModuleObject implements ICacheStructure
{
    private static final String SERVER_HOST_NAME_LOOKUP = "server.host.name.lookup";
    private ProbeGroupData cachedProbeGroup = null;
    private ProbeData cachedProbe = null;
    /**
     * Maps first-level node data to its context; it holds only the trends and trees entries added
     * in the constructor, and initialize and getContext both depend on them being present.
     */
    protected final Map<INodeData, ProbeCacheContext> contextMap = new HashMap<INodeData, ProbeCacheContext>();
    private final LocalHost localHost;
    private final boolean LOCAL_HOST_NAME_LOOKUP;

    public ProbeCacheStructure(PropertiesUtil properties, LocalHost host, IMonitoringProfileControl profileControl)
    {
        this.localHost = host;

        // The flag is the inverse of the property: with "server.host.name.lookup" absent (default
        // false), the local host name is looked up; setting it to true skips the lookup.
        this.LOCAL_HOST_NAME_LOOKUP = !properties.getProperty(SERVER_HOST_NAME_LOOKUP, false);

        this.contextMap.put(BaseCacheStructure.TRENDS_PATH, new ProbeTrendsContext(profileControl, properties));
        this.contextMap.put(BaseCacheStructure.TREES_PATH, new ProbeTreesContext(profileControl, properties));
    }

    /**
     * Only the first call's probeId is used; later calls return the cached group whatever id they
     * pass.
     */
    public synchronized ProbeGroupData getProbeGroup(ProbeId probeId)
    {
        if(null == cachedProbeGroup) {
            cachedProbeGroup = createProbeGroup(probeId);
        }

        return cachedProbeGroup;
    }

    public synchronized ProbeGroupData createProbeGroup(ProbeId probeId)
    {
        return new ProbeGroupData(probeId.groupName);
    }

    public synchronized ProbeData createProbe(ProbeId probeId)
    {
        String hostName = null;

        // When lookup is disabled, hostName stays null and takes the empty-string branch below.
        if(LOCAL_HOST_NAME_LOOKUP)
            hostName = localHost.getHostNameAndWait();

        if(hostName == null) {
            LoggerManager.warning(getClass(), "Unable to resolve host name - creating HostData with empty string as hostname");

            hostName = "";
        }

        // May be null when the local host has no IP address; HostData is then built with a null
        // address.
        String ipAddress = getIpAddress(hostName);

        HostData hostData = new HostData(hostName, Platform.SELF.OS_NAME, ipAddress, probeId.systemGroupName);

        String trueName = localHost.getTrueHostName();
        // The host identity entry is recorded only when the reported name differs from the true
        // host name, including when the name fell back to "".
        if (!hostName.equals(trueName)) {
            hostData.setInfo(0L, NIIKey.host_identity, trueName);
        }

        // Adding all Mac address into the host information
        MacAddress[] addresses = MacAddressFinder.getSystemMacAddresses(false);
        // The list starts with a comma and puts one after every address, so addresses A and B give
        // ",A,B,".
        StringBuffer listMACAddress = new StringBuffer(",");
        // With no MAC addresses found, no mac entry is set on the host data.
        if (addresses.length > 0) {
            for (MacAddress address : addresses) {
                listMACAddress.append(address.toHexString()).append(",");
            }
            hostData.setInfo(0L, NIIKey.mac.toString(), listMACAddress.toString());
        }
        
        return new ProbeData(probeId.getId(), ProbeData.TYPE_STRING_BY_ID.get(probeId.type), hostData);
    }

    private final String getIpAddress(String hostName)
    {
        String ipAddress = localHost.getIPAddress();

        if(!StringHelper.isEmpty(ipAddress))
            return ipAddress;
        else {
            LoggerManager.warning(getClass(), "Unable to determine IP Address for host named, \"" + hostName + '"');

            return null;
        }
    }

    public synchronized ProbeData getProbe(ProbeId probeId)
    {
        // Built once, on the first call; later calls get the same probe and host data even if the
        // host name or addresses have changed.
        if(null == cachedProbe) {
            cachedProbe = createProbe(probeId);
        }

        return cachedProbe;
    }

    /**
     * Implementation of the base cache structure. We just need to handle the part specific
     * to the probe case.
     */
    public void initialize(ITreeNode rootNode)
    {
        // Each child node gets the context registered for its data, so getContext cannot throw
        // here.
        rootNode.createChildNode(BaseCacheStructure.TRENDS_PATH, getContext(BaseCacheStructure.TRENDS_PATH));
        rootNode.createChildNode(BaseCacheStructure.TREES_PATH, getContext(BaseCacheStructure.TREES_PATH));
    }

    public boolean canDelete(INode node)
    {
        // Only the trends and trees first-level nodes are protected; any other node may be
        // deleted.
        return !node.getData().equals(BaseCacheStructure.TRENDS_PATH) && !node.getData().equals(BaseCacheStructure.TREES_PATH);
    }

    /**
     * Get a pointer to the context for the given node in the cache structure
     *
     * @param data The data for a node in the cache structure
     * @return A pointer to the context handler.
     */
    public ProbeCacheContext getContext(INodeData data)
    {
        ProbeCacheContext context = contextMap.get(data);

        if(null == context) {
            // Any data other than the two registered first-level entries is rejected, so callers
            // must pass first-level node data only.
            throw new IllegalArgumentException("Cannot find the structure context for first-level data: " + data);
        } else {
            return context;
        }
    }

    /**
     * For clients older than release 7 the first path element is mapped to the TRENDS node path
     *
     * @param path The path on which to apply the mapping
     * @param clientRelease The version of the client requesting the mapping
     */
    public void translatePath(ArrayList path, byte clientRelease)
    {
        // Backward compatibility mode
        if(clientRelease < 7) {
            // For release 6, an empty path becomes [TRENDS] and [X, Y] becomes [TRENDS, Y]; paths
            // from release 7 or later are left unchanged.
            if(path.size() == 0) {
                path.add(BaseCacheStructure.TRENDS_PATH);
            } else {
                path.set(0, BaseCacheStructure.TRENDS_PATH);
            }
        }
    }
}
