/*
 * Models an outbound web-service arc on top of ServiceArcData, with the target's display name kept
 * as a serviceTargetDisplay NII entry outside identity. Both building constructors pass a fixed
 * byte 0 to the superclass and store the display name. updateTargetInfo reads that name from a
 * captured arc, switches to the symbol manager's reference instance and copies the name across
 * only when it is non-null and differs, then signals the change with infoUpdated. META is a
 * template whose identifying query properties hold only the direction.
 */
package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.data.graph.ISymbolManager;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeDataFactory;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

public class OutboundWSServiceArcData
   extends ServiceArcData
{
   private static final long serialVersionUID = 8789142743629071071L;
   private static final NIIKey[] OUTBOUND_WS_NII_KEYS = {NIIKey.serviceTargetDisplay};

   public static final OutboundWSServiceArcData META = new OutboundWSServiceArcData(ServiceData.META, "", "", "", "") {
      @Override
      protected void getIdentifyingQueryProperties(Properties p) {
         addQueryFieldToProperties(DIRECTION_QK, p);
      }

      @Override
      public String describe() { return "servicearc (" + getDirectionString() + ")"; }
   };

   public OutboundWSServiceArcData(AbstractNodeData source, String targetName, String targetType, String targetDisplayName)
   {
      // Stores serviceTargetDisplay unconditionally, even when targetDisplayName is null.
      super(source, targetName, targetType, (byte) 0);
      setInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY, NIIKey.serviceTargetDisplay.toString(), targetDisplayName);
   }
   public OutboundWSServiceArcData(AbstractNodeData source, String sourceLocalKey, String targetName, String targetType, String targetDisplayName)
   {
      super(source, sourceLocalKey, targetName, targetType, (byte) 0);
      setInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY, NIIKey.serviceTargetDisplay.toString(), targetDisplayName);
   }
   public OutboundWSServiceArcData(IQueryPathElement element)
   {
      super(element);
   }

   public OutboundWSServiceArcData(IWritable.DataIn input) throws IOException
   {
      super(input);
   }

   @Override
   public String getTargetDisplayName()
   {
      String targetDisplayName = NIIKey.serviceTargetDisplay.getValue(this);
      // Falls back to the target name when no display entry is stored.
      if (null == targetDisplayName) return getTargetName();
      return targetDisplayName;
   }

   @Override
   public String getDirectionString() { return "outbound"; }

   /**
    * Checks if name value for targetDisplay NII attribute needs to be updated
    * @param data
    * @return Node data as a result of checking for/updating NII attribute
    */
    public static OutboundWSServiceArcData updateTargetInfo(OutboundWSServiceArcData data, ISymbolManager symbolManager)
    {
       // Read before the swap below, because afterwards data refers to the reference instance
       // rather than the captured arc.
       String targetDisplayName = NIIKey.serviceTargetDisplay.getValue(data);

       // use the symbol manager's reference instance of this arc.
       data = symbolManager.getReferenceNodeData(data);

       // check for matching, non-null targetDisplay values: if they don't match, set the
       //     reference node's targetDisplay (NII) to the new value and update.
       String existingTargetDisplayName = NIIKey.serviceTargetDisplay.getValue(data);
       // A null incoming name never overwrites the reference. For example, stored "svcA" and
       // incoming "svcB" triggers setInfo and infoUpdated; incoming null, or an equal name, leaves
       // the reference untouched.
       if (null != targetDisplayName &&
          (null == existingTargetDisplayName ||
          !existingTargetDisplayName.equals(targetDisplayName)))
       {
          data.setInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY, NIIKey.serviceTargetDisplay.toString(), targetDisplayName);
          symbolManager.infoUpdated(data);
       }

       return data;
    }

   @Override
   public INodeData discoveredEndpointKey()
   {
      AbstractNodeData endpoint = (AbstractNodeData) getEndpoint();
      // The endpoint's local key is taken afresh through the four-argument constructor rather than
      // copied from this arc.
      return new OutboundWSServiceArcData(endpoint, getTargetName(), getTargetType(), NIIKey.serviceTargetDisplay.getValue(this));
   }

   /**
    * Declares no query keys of its own and returns the inherited queryKeys map.
    */
   @Override
   public Map<String, QueryField> getQueryKeyMap() { return queryKeys; }

   /**
    * These three overrides enable NII entries for this arc type, which the display-name handling
    * depends on.
    */
   @Override
   public boolean hasInfoEntries() { return true; }

   @Override
   protected boolean allowInspectionOfNII() { return true; }

   @Override
   public boolean supportsNII()  { return true; }

   @Override
   protected NIIKey[] getTypeSpecificNIIKeys()
   {
      return OUTBOUND_WS_NII_KEYS;
   }
}
