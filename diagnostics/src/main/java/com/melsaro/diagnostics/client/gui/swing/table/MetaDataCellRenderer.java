/*
 * Renders a Long of metadata bit flags as a centered icon with a tooltip and no text. The alert
 * and comment helpers append suffixes to one shared buffer; the joined suffix names the icon file
 * and, with underscores turned into dots, the tooltip resource key. With no flag set, no icon is
 * shown and a fixed tooltip is used.
 */
package com.melsaro.diagnostics.client.gui.swing.table;

import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.client.resources.ResourceManagerKey;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A simple cell renderer for metadata flags stored as Long values.
 * Will display an icon and tooltip depending on whether there is an
 * alert (enabled or disabled), comments, both, or none.
 *
 */
public class MetaDataCellRenderer extends DefaultTableCellRenderer {
    /**
     * Must stay declared before NO_METADATA_TIP, whose static initializer calls lookupTooltip and
     * would otherwise find this field null.
     */
    private static IResourceManager RESOURCE_MANAGER =
            ResourceManager.getResourceManager(ResourceManagerKey.class);
    private static final String NO_METADATA_TIP = lookupTooltip("none");

    private static String lookupIconName(String suffix) {
        return "metadata" + suffix + ".png";
    }

    private static String lookupTooltip(String suffix) {
        return RESOURCE_MANAGER.getString("metaData.tip" + suffix);
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value,
                                            isSelected, hasFocus, row, column);
        setText("");
        setHorizontalAlignment(SwingConstants.CENTER);

        if (value instanceof Long) {
            Long flags = (Long) value;
            long metaDataFlags = flags;
            StringBuffer keyBuffer = new StringBuffer();
            boolean hasMetaData = addAlertsIfAvailable(metaDataFlags, keyBuffer);
            // addCommentsIfAvailable comes before the OR so it runs even when alerts were found;
            // writing hasMetaData first would skip the comments suffix.
            hasMetaData =
                    addCommentsIfAvailable(metaDataFlags, keyBuffer)
                    || hasMetaData;

            if (hasMetaData) {
                // Example: flags 7 give "_alert_enabled_comments", tooltip key
                // "metaData.tip.alert.enabled.comments" and icon
                // "metadata_alert_enabled_comments.png"; flags 4 give just "_comments".
                String baseKey = keyBuffer.toString();
                String tipKey = lookupTooltip(baseKey.replaceAll("_", "."));
                String iconKey = lookupIconName(baseKey);
                setIcon(Icons.loadFromResource(iconKey));
                setToolTipText(tipKey);
            } else {
                setIcon(null);
                setToolTipText(NO_METADATA_TIP);
            }
        }
        return this;
    }

    public boolean addAlertsIfAvailable(long metaDataFlags,
                                        StringBuffer iconKeyBuffer) {
        // Bit 0x01 marks an alert and bit 0x02 chooses enabled or disabled; 0x02 is ignored
        // without 0x01, so flags 2 alone count as no metadata.
        if ((metaDataFlags & 0x01L) > 0) {
            iconKeyBuffer.append("_alert");
            if ((metaDataFlags & 0x02L) > 0) {
                iconKeyBuffer.append("_enabled");
            } else {
                iconKeyBuffer.append("_disabled");
            }
            return true;
        }
        return false;
    }

    public boolean addCommentsIfAvailable(long metaDataFlags,
                                          StringBuffer iconKeyBuffer) {
        if ((metaDataFlags & 0x04L) > 0) {
            iconKeyBuffer.append("_comments");
            return true;
        }
        return false;
    }
}
