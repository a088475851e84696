/*
 * Models an application node whose identity is a single uid slot and whose alias, path,
 * description, screens, deletion note and permissions live in info entries read through NIIKey.
 * Permission checks read an info value and split it with parsePermissions. Access is granted when
 * the user name, or one of the user's parsed roles, is listed. The uid decides the special cases:
 * ".all" is the everything app and a ".txn." prefix marks a transaction app, and these two settle
 * isUserCreated and userCanModifyApp. META, built with an empty uid, is the metadata template.
 */
package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeDataFactory;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Represents application
 *
 *
 */
public class AppData extends AbstractNodeData {
   public static final String QUERY_PATH_KEY = "app";

   private static final long serialVersionUID = -786358249082709795L;

   /**
    * Doubles as the key of the only identity slot: getUID reads
    * nodeIdentifier.getValue(identifier).
    */
   public static final long identifier = 0x2000000000l;
   /**
    * Shared mutable map returned by getQueryKeyMap; the static block below registers its one
    * entry, "uid".
    */
   public static Map<String, QueryField> queryKeys = new HashMap<String, QueryField>();

   public static final QueryField<AppData> UID_QK = new QueryField.IdentifyingQueryField<AppData>("uid", AppData.identifier, 0x01);
   static {
      queryKeys.put("uid", UID_QK);
   }

   /**
    * Metadata template built through the private constructor with an empty uid; its override adds
    * no identifying query properties.
    */
   public static final AppData META = new AppData() {
      protected void getIdentifyingQueryProperties(Properties p) {
      }

      protected boolean allowInspectionOfNII() {
         return true;
      }
   };

   public static final String EVERYTHING_APP_DEFAULT_NAME = "All components";
   public static final String UNKNOWN_APP_DEFAULT_NAME = "Unnamed";

   public static final String EVERYTHING_APP_UID = ".all";

   public static final String TXN_APP_UID_PREFIX = ".txn.";
   public static final String FAKE_APP_UID = ".fake";

   public static final String RULE_APP_UID_PREFIX = "r.";
   public static final String BT_RULE_APP_UID_PREFIX = ".b.";

   public static final String AUTOGROUP_VU_LOAD = "VU Load";

   /**
    * Policy names for hasDiscoveryPolicy, which looks for them as substrings of the stored policy
    * text.
    */
   public static final String POLICY_NO_TOPO_DISCO_FOR_PROBES = "noTopoDiscoForProbes";
   public static final String POLICY_APPLY_APP_FILTER_TO_PROBE_CONTENTS = "applyAppFilterToProbeContents";

   public AppData(IWritable.DataIn din) throws IOException {
      super(din);
   }

   private AppData() {
      super(identifier, new String[]{""});
   }

   public AppData(String uid) {
      super(identifier, new String[]{uid});
   }

   public AppData(IQueryPathElement element) {
      super(element);
   }

   /* (non-Javadoc)
    * @see com.melsaro.diagnostics.common.data.graph.node.AbstractNodeData#getQueryKeyMap()
    */
   public Map<String, QueryField> getQueryKeyMap() {
      return queryKeys;
   }


   private void writeObject(ObjectOutputStream out) throws IOException {
      out.defaultWriteObject();
   }




   public boolean checkChildrenForData() {
      return false;
   }

   /**
    * The key is just the alias from getName; StringBuffer.append turns a missing alias into the
    * text "null", so all unnamed apps share that key.
    */
   public Object getFactoryKey() {
      StringBuffer key = new StringBuffer();
      key.append(this.getName());

      return key.toString();
   }

   public void setPath(String path) {
      // Stored as an info entry under path key 0, which getPath reads back through NIIKey.
      setInfo(0l, NIIKey.app_path.toString(), path);
   }

   public String getPath() {
      return NIIKey.app_path.getValue(this);
   }

   public void setDescription(String path) {
      setInfo(0l, NIIKey.app_description.toString(), path);
   }

   public String getDescription() {
      return NIIKey.app_description.getValue(this);
   }

   public String getName() {
      return NIIKey.alias.getValue(this);
   }

   public String getUID() {
      return nodeIdentifier.getValue(identifier);
   }

   public String getDefaultScreenName() {
      return NIIKey.app_defaultScreen.getValue(this);
   }

   public String getVisibleScreenGroups() {
      return NIIKey.app_visibleScreenGroups.getValue(this);
   }

   /**
    * Appends the uid to the text of NIIKey.why_, giving each uid its own field name.
    */
   public String getWhyFieldName() {
      return NIIKey.why_.toString() + this.getUID();
   }

   protected boolean allowInspectionOfNII() {
      return true;
   }

   public String toString() {
      return getName() + " (" + getUID() + ")";
   }

   /**
    * True if this is the special app ".all"
    */
   public boolean isEverythingApp() {
      // Calling equals on the constant keeps a null uid from throwing; it just yields false.
      return EVERYTHING_APP_UID.equals(getUID());
   }

   /**
    * For non-user created apps, prevent any kind of modification
    */
   public boolean userCanModifyApp() {
      return !isEverythingApp();
   }

   /**
    * True if this app is a Transaction-based app
    */
   public boolean isTransactionApp() {
      String uid = getUID();
      return uid == null ? false : uid.startsWith(TXN_APP_UID_PREFIX);
   }

   /**
    * Determine if this is really a user created app
    */
   public boolean isUserCreated() {
      return !(isEverythingApp() || isTransactionApp());
   }

   public void writeXML(HierarchicalStreamWriter writer) {
      writeIdentifyingFields(writer);
      writeGlobalNiiFields(writer);
   }

   public long getIdentifier() {
      return identifier;
   }

   public String getQueryPathKey() {
      return QUERY_PATH_KEY;
   }

   public IQueryPathElement createQueryPathElement() {
      return super.createQueryPathElement();
   }

   protected NIIKey[] getTypeSpecificNIIKeys() {
      return new NIIKey[]{
             NIIKey.apps_permission_view,
             NIIKey.apps_permission_change,
             NIIKey.apps_permission_edit_screens
      };
   }

   public long getNodeDataType() {
      return APP_TYPE;
   }

   /**
    * Helper method for unit testing
    */
   public static AppData createUTData() {
      return new AppData("ut_appData");
   }

   public int getStatusNodeType() {
      return CONTENTS_STATUS_NODE;
   }

   public int getServerCacheRecordType() {
      return SERVER_CHILD_SUMMARY_RECORD;
   }

   public boolean isMetaCapable() {
      return true;
   }

   public boolean isScheduledForDeletion() {
      // Relies on getDeletionNote mapping an empty note to null, so an empty app_deleted value
      // does not mark the app.
      return getDeletionNote() != null;
   }

   public String getDeletionNote() {
      String deletionNotes = getInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY_STRING, NIIKey.app_deleted.toString());
      if (deletionNotes != null && deletionNotes.length() > 0) {
         return deletionNotes;
      }
      return null;
   }

   /**
    * The parameter NIIKey holds the info key text and hides the NIIKey type inside this method. No
    * stored value denies access. The user name is checked before roles, and roleString is parsed
    * only when the name is absent, so it must then be non-null. Brackets stay on role entries, so
    * a stored [ops] matches only a parsed [ops].
    */
   private boolean permissionsTest(String NIIKey, String userName, String roleString) {
      String permissions = getInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY_STRING, NIIKey);

      if (permissions == null) {
         return false;
      }

      List<String> permissionsList = parsePermissions(permissions);

      if (permissionsList.contains(userName)) {
         return true;
      }

      List<String> roles = parsePermissions(roleString);

      for (String userRole : roles) {
         if (permissionsList.contains(userRole)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Splits a comma-separated list whose entries may be quoted (quotes dropped) or bracketed
    * (brackets kept), with any commas inside either kept. Tracing alice,"bob, jr",[ops] gives
    * alice, then bob, jr, then [ops]. Entries are not trimmed and duplicates stay. An empty string
    * gives an empty list and a null string throws.
    */
   public static List<String> parsePermissions(String permissions) {
      List<String> permissionList = new ArrayList<String>();
      boolean quoteStart = false;
      boolean roleStart = false;
      int wordStart = 0;
      int wordEnd = 0;
      int permLen = permissions.length();
      int i;

      for (i = 0; i < permLen; i++) {
         switch (permissions.charAt(i)) {
            case '"':
               // A quote opens a quoted entry only at index 0 or right after a comma, and not
               // while a quote or bracket is open; anywhere else it is ordinary text.
               if (quoteStart || roleStart || i != 0 && permissions.charAt(i - 1) != ',')
                    break;
               wordStart = i+1;
               quoteStart = true;
               break;

            case '[':
               if (quoteStart || roleStart || roleStart || i != 0 && permissions.charAt(i - 1) != ',')
                  break;
               wordStart = i;
               roleStart = true;
               break;

            case ']':
               // A bracket group closes only when ']' is directly followed by a comma, so any
               // other ']' is text; at the very end roleStart stays set, but the tail step still
               // takes the entry.
               if (roleStart && i+1 < permLen && permissions.charAt(i+1) == ',') {
                  roleStart = false;
               }
               break;

            case ',':
               // A comma ends an entry only outside brackets, and inside quotes only when it
               // directly follows the closing quote.
               if (!roleStart && (!quoteStart || (i > 0 && permissions.charAt(i-1) == '"'))) {
                  if (quoteStart && (i > 0) && permissions.charAt(i - 1) == '"') {
                     wordEnd = i-1;
                     quoteStart = false;
                  }
                  else {
                     wordEnd = i;
                  }
                  if (wordStart < wordEnd) {
                     permissionList.add(permissions.substring(wordStart, wordEnd));
                  }
                  wordStart = i+1;
               }
               break;

            default:
               break;

         }
      }

      // catch the last one
      if (quoteStart && (i > 0) && permissions.charAt(i - 1) == '"') {
         wordEnd = i-1;
         quoteStart = false;
      }
      else {
         wordEnd = i;
      }

      if (wordStart < wordEnd) {
         permissionList.add(permissions.substring(wordStart, wordEnd));
      }

      return permissionList;
   }

   public boolean hasViewAppPermissions(String userName, String roles) {
      return permissionsTest(NIIKey.apps_permission_view.toString(), userName, roles);
   }

   public boolean hasEditAppPermissions(String userName, String roles) {
      return permissionsTest(NIIKey.apps_permission_change.toString(), userName, roles);
   }

   public boolean hasEditAppScreensPermissions(String userName, String roles) {
      return permissionsTest(NIIKey.apps_permission_edit_screens.toString(), userName, roles);
   }

   public boolean hasDiscoveryPolicy(String policy) {
      // A plain substring test on the stored policy text with no splitting; a missing value gives
      // false.
      String policies = getInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY, NIIKey.app_discovery_policies);
      if (policies != null && policies.contains(policy)) {
         return true;
      }

      return false;
   }

}
