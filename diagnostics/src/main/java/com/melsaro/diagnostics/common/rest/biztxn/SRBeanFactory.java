/*
 * Builds SRBean values from a graph EntityKey. Probe, probe group and fragment details are read
 * through EntityKeyHelper and copied in with setters. Then the server and the grouped path are
 * set, and setAtomId() builds the atom id from the fields already filled in. One overload takes
 * probe and fragment data from the caller instead of looking them up.
 */
package com.melsaro.diagnostics.common.rest.biztxn;

import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.EntityKeyHelper;
import com.melsaro.diagnostics.common.data.graph.node.FragmentData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;

import org.apache.commons.lang.StringUtils;

public class SRBeanFactory
{
   public static SRBean createSRBean(EntityKey entityKey, String groupBy) throws Exception
   {
      // Passing a null server means this succeeds only when the key carries a distributed source;
      // otherwise the three-argument overload throws.
      return createSRBean(entityKey, groupBy, null);
   }

   /**
    * Create a SRBean from a given EntityKey for a given GroupBy
    * 
    * @param entityKey
    * @param groupBy
    * @param server
    * @return
    * @throws Exception
    */
   public static final SRBean createSRBean(EntityKey entityKey, String groupBy, String server) throws Exception
   {
      SRBean srBean = new SRBean();

      ProbeData probeData = EntityKeyHelper.getProbeData(entityKey);
      srBean.setProbe(probeData.getDisplayName());
      srBean.setProbeType(probeData.getType());

      ProbeGroupData probeGroupData = EntityKeyHelper.getDataOfType(ProbeGroupData.class, entityKey);
      srBean.setProbeGroup(probeGroupData.getDisplayName());

      FragmentData fragmentData = EntityKeyHelper.getFragmentData(entityKey);
      srBean.setType(fragmentData.getFragmentType());
      srBean.setDisplayName(fragmentData.getDisplayName());
      srBean.setClassAndMethodName(fragmentData.getClassAndMethodName());

      // The key's distributed source wins over the server argument. A blank server, or the text
      // "null" in any case, is rejected when no source exists.
      if (entityKey.getDistributedSource() == null)
      {
         if (StringUtils.isEmpty(server) || server.equalsIgnoreCase("null"))
         {
            throw new Exception("Server / Distributed source is a required SRBean attribute.");
         }
         else
         {
            srBean.setServer(server);
         }
      }
      else
      {
         srBean.setServer(entityKey.getDistributedSource());
      }

      // setPath URL-encodes the description, so getPath returns it decoded.
      srBean.setPath(EntityKeyHelper.describe(entityKey, probeData, fragmentData, groupBy));

      // Must come last, because the atom id joins probe group, probe, display name, server and
      // type set above.
      srBean.setAtomId();

      return srBean;
   }

   public static final SRBean createSRBean(EntityKey entityKey, ProbeData probeData, FragmentData fragData, String groupBy)
   {
      SRBean srBean = new SRBean();

      srBean.setProbe(probeData.getDisplayName());
      srBean.setProbeType(probeData.getType());

      ProbeGroupData probeGroupData = EntityKeyHelper.getDataOfType(ProbeGroupData.class, entityKey);
      srBean.setProbeGroup(probeGroupData.getDisplayName());

      srBean.setType(fragData.getFragmentType());
      srBean.setDisplayName(fragData.getDisplayName());
      srBean.setClassAndMethodName(fragData.getClassAndMethodName());

      // Unlike the lookup overload, no server argument is checked here, so the key's distributed
      // source is taken as is.
      srBean.setServer(entityKey.getDistributedSource());
      srBean.setPath(EntityKeyHelper.describe(entityKey, probeData, fragData, groupBy));

      srBean.setAtomId();

      return srBean;
   }

}
