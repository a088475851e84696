package com.melsaro.diagnostics.client.component.metadata;

import com.melsaro.diagnostics.client.application.navigation.ExternalEnvironment;
import com.melsaro.diagnostics.client.datasource.DataHandleListenerReferenceHolder;
import com.melsaro.diagnostics.client.datasource.SummarySetDataHandle;
import com.melsaro.diagnostics.client.feature.error.ErrorManager;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.meta.Alert;
import com.melsaro.diagnostics.common.data.graph.meta.INodeMetaDataItem;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import javax.swing.Action;

/**
 * Menu action that opens the alert dialog for one node. The menu text depends on whether an alert
 * exists and on the modify permission.
 */
class AlertDialogAction extends MetaDataDialogAction<Alert>
{
	AlertDialogAction(final DiagnosticsFeatureState state,
	                  final SummarySetDataHandle summarySetDataHandle,
	                  final EntityKey key,
	                  final ExternalEnvironment externalEnvironment,
	                  final ErrorManager errorManager,
	                  final IResourceManager resourceManager,
	                  final DataHandleListenerReferenceHolder referenceHolder,
	                  final boolean canModifyMetadata)
	{
		super(state,
		      summarySetDataHandle,
		      key,
		      externalEnvironment,
		      errorManager,
		      resourceManager,
		      referenceHolder,
		      canModifyMetadata);

		// update the name
		putValue(Action.NAME,
		         getMenuItemText());

		// update the icon
		putValue(Action.SMALL_ICON,
		         Icons.loadFromResource("metadata_alert_enabled.png"));
	}

	/**
	 * Gets the text that is to be shown on the popup menu. The text is determined by the following conditions--
	 * <table border = '1'>
	 * <tr>
	 * <td>Existing meta-data</td>
	 * <td>Can modify meta-data</td>
	 * <td>String Key</td>
	 * </tr>
	 * <tr>
	 * <td>Yes</td>
	 * <td>Yes</td>
	 * <td>metadata.alert.menu_text.edit</td>
	 * </tr>
	 * <tr>
	 * <td>Yes</td>
	 * <td>No</td>
	 * <td>metadata.alert.menu_text.view</td>
	 * </tr>
	 * <tr>
	 * <td>No</td>
	 * <td>Yes</td>
	 * <td>metadata.alert.menu_text.create</td>
	 * </tr>
	 * <tr>
	 * <td>No</td>
	 * <td>No</td>
	 * <td>metadata.alert.menu_text.create</td>
	 * </tr>
	 * </table>
	 */
	private String getMenuItemText()
	{
		String text;

		// When there is no existing alert, the text is always the create text, whatever the
		// permission.
		if (isExistingMetaData())
			if (canModifyMetadata)
				text = resourceManager.getString("metadata.alert.menu_text.edit");
			else
				text = resourceManager.getString("metadata.alert.menu_text.view");
		else
			text = resourceManager.getString("metadata.alert.menu_text.create");

		return text;
	}

	@Override
	INodeMetaDataItem.Type getType()
	{
		return INodeMetaDataItem.Type.ALERT;
	}

	/**
	 * The edit flag passed on tells the dialog whether it is editing an existing alert or creating
	 * a new one.
	 */
	MetaDataDialog<Alert> getDialog()
	{
		return new AlertDialog(externalEnvironment.getFrame(),
		                       isExistingMetaData(),
		                       resourceManager,
		                       uniqueKey,
		                       canModifyMetadata);
	}

	@Override
	Alert getInitialDisplay()
	{
		// A new alert starts out named after the node's display name.
		return new Alert(getDefaultAlertName());
	}

	// update the template with an alert name
	@Override
	void updateTemplateItem(final Alert alert)
	{
		// The template's name is replaced with the node-based default.
		alert.setName(getDefaultAlertName());
	}

	// gets the default alert name for the node
	private String getDefaultAlertName()
	{
		return resourceManager.getFormattedString("metadata.alert.name.default",
		                                          new String[]{uniqueKey.getLast()
		                                                                .getDisplayName()});
	}
}
