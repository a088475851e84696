package com.melsaro.diagnostics.client.component.metadata;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.meta.AbstractAlertAction;
import com.melsaro.diagnostics.common.data.graph.meta.Alert;
import com.melsaro.diagnostics.common.data.graph.meta.AlertTriggerType;
import com.melsaro.diagnostics.common.data.graph.meta.SmtpAlertAction;
import com.melsaro.diagnostics.common.data.graph.meta.SnmpAlertAction;
import com.melsaro.diagnostics.common.data.graph.node.DistributedNodeData;
import com.melsaro.diagnostics.common.util.JavaMailHelper;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Dialog for creating, viewing or editing an alert on a node whose key ends in a
 * DistributedNodeData. It offers two triggers and the SNMP and SMTP actions, and checks the email
 * address list as it is typed.
 */
class AlertDialog extends MetaDataDialog<Alert>
{
	// the server id
	private final String server;

	// alert name widget
	private JTextField nameField;
	// alert description widget
	private JTextField descriptionField;

	// -- BEGIN TRIGGER COMPONENTS --
	// alert red status trigger widget
	private JCheckBox redStatusTriggerCheckBox;
	// alert no recent status trigger widget
	private JCheckBox noRecentStatusTriggerCheckBox;
	// -- END TRIGGER COMPONENTS --

	// -- BEGIN OPTION COMPONENTS --
	// alert snmp check box widget
	private JCheckBox snmpCheckBox;
	// alert email check box widget
	private JCheckBox emailCheckBox;
	// listens to the email checkbox and changes the component availability based on its selection state accordingly
	private ChangeListener emailCheckBoxListener;
	// alert email address widget description
	private JLabel emailAddressDescriptionLabel;
	// alert email address widget
	private BorderedTextComponentPanel<JTextArea> emailAddressPanel;
	// listens to the email address text area document
	private DocumentListener emailAddressListener;
	// label to indicate that the email addresses are invalid.
	private JLabel invalidAddressListLabel;
	// -- END OPTION COMPONENTS --

	AlertDialog(final Frame parent,
	            final boolean isEdit,
	            final IResourceManager resourceManager,
	            final EntityKey uniqueKey,
	            final boolean canModifyMetadata)
	{
		// The server id read below fills the "disabled" texts in dataReceived. A key whose last
		// element is not a DistributedNodeData fails here, before any widget is built.
		super(parent,
		      isEdit,
		      resourceManager,
		      uniqueKey,
		      canModifyMetadata);

		// obtain the server id; only DistributedNodeData nodes are supported
		if (uniqueKey.getLast() instanceof DistributedNodeData)
			server = ((DistributedNodeData) uniqueKey.getLast()).getDistributedSource();
		else
			throw new IllegalStateException(uniqueKey.getLast().getDisplayName() + " is not a DistributedNodeData");
	}

	@Override
	public void initComponents()
	{
		// -- BEGIN BASIC COMPONENTS --
		// create the name and description widgets.
		nameField = new JTextField();
		descriptionField = new JTextField();
		// -- END BASIC COMPONENTS --

		// -- BEGIN TRIGGER COMPONENTS --
		// create the trigger widgets.
		redStatusTriggerCheckBox = new JCheckBox(resourceManager.getString("metaData.alert.trigger.red_status"));
		noRecentStatusTriggerCheckBox = new JCheckBox(resourceManager.getString("metaData.alert.trigger.no_recent_data"));
		// -- END TRIGGER COMPONENTS --

		// -- BEGIN OPTION COMPONENTS --
		// snmp check box
		snmpCheckBox = new JCheckBox(resourceManager.getString("metaData.alert.snmp"));
		snmpCheckBox.setToolTipText(resourceManager.getString("metaData.alert.snmp.toolTip"));

		// smtp check box
		emailCheckBox = new JCheckBox(resourceManager.getString("metaData.alert.smtp"));
		emailCheckBox.setToolTipText(resourceManager.getString("metaData.alert.smtp.toolTip"));

		// email addresses description label
		emailAddressDescriptionLabel = new JLabel(resourceManager.getString("metaData.alert.smtp.addresses"));

		// text area
		JTextArea emailAddresses = new JTextArea();
		// With four rows and line wrap on, a long address list wraps inside the panel instead of
		// widening the dialog.
		emailAddresses.setRows(4);
		emailAddresses.setLineWrap(true);

		// document listener and bordered panel
		emailAddressListener = new EmailAddressListener();
		// The listener is attached before any text is set, so the text set later by update() is
		// checked too, and the OK button follows that result.
		emailAddresses.getDocument()
		              .addDocumentListener(emailAddressListener);
		// The two colours are the background when editable and when not editable.
		emailAddressPanel = new BorderedTextComponentPanel<JTextArea>(emailAddresses,
		                                                              3,
		                                                              UIManager.getColor("TextArea.background"),
		                                                              UIManager.getColor("TextField.inactiveBackground"));

		// invalid address description label
		invalidAddressListLabel = new JLabel(" ");
		// font
		Font invalidAddressListFont = invalidAddressListLabel.getFont();
		invalidAddressListFont = invalidAddressListFont.deriveFont(Font.ITALIC);
		invalidAddressListLabel.setFont(invalidAddressListFont);
		// foreground colour
		invalidAddressListLabel.setForeground(Color.RED);
		// update the alert email address list label
		emailAddressListChanged(true);

		// listener
		emailCheckBoxListener = new EmailCheckBoxListener();
		// This listener is removed in dispose(). Keep the two in step if it is replaced.
		emailCheckBox.addChangeListener(emailCheckBoxListener);
		// -- END OPTION COMPONENTS --

		// give the first field the focus
		setInitFocusedComponent(nameField);
		// The caret is made visible so the name field shows its cursor when the dialog opens.
		nameField.getCaret()
		         .setVisible(true);

		// base class
		super.initComponents();
	}

	/**
	 * After the base class has handled the data, the template decides whether each action is
	 * offered. An action the template has disabled is greyed out, and its label and tooltip name
	 * the server. The template must hold both action types, or the calls below fail.
	 */
	@Override
	void dataReceived(final Alert existingItem,
	                  final Alert templateItem)
	{
		super.dataReceived(existingItem,
		                   templateItem);

		final String[] serverAsArray = {server};

		// disable snmp if the template has it disabled
		if (!templateItem.getAction(AbstractAlertAction.Type.SNMP)
		                 .isEnabled())
		{
			// setEditable also sets the enabled state of this check box. Which call runs last
			// decides whether it ends up enabled.
			snmpCheckBox.setEnabled(false);
			snmpCheckBox.setText(resourceManager.getFormattedString("metaData.alert.snmp.disabled", serverAsArray));
			snmpCheckBox.setToolTipText(resourceManager.getFormattedString("metaData.alert.snmp.toolTip.disabled",
			                                                               serverAsArray));
		}

		// disable smtp if the template has it disabled
		if (!templateItem.getAction(AbstractAlertAction.Type.SMTP)
		                 .isEnabled())
		{
			emailCheckBox.setEnabled(false);
			emailCheckBox.setText(resourceManager.getFormattedString("metaData.alert.smtp.disabled", serverAsArray));
			emailCheckBox.setToolTipText(resourceManager.getFormattedString("metaData.alert.smtp.toolTip.disabled",
			                                                                serverAsArray));
		}
	}

	/**
	 * Detaches both listeners before the base dispose. Either field may still be null if
	 * initComponents never ran, hence the null checks.
	 */
	@Override
	public void dispose()
	{
		// release JDK references
		if (emailCheckBox != null)
			emailCheckBox.removeChangeListener(emailCheckBoxListener);
		emailCheckBoxListener = null;
		if (emailAddressPanel != null)
			emailAddressPanel.getTextComponent()
			                 .getDocument()
			                 .removeDocumentListener(emailAddressListener);
		emailAddressListener = null;

		super.dispose();
	}

	/**
	 * All widgets must exist here, so this must run after initComponents.
	 */
	@Override
	void setEditable(final boolean editable)
	{
		super.setEditable(editable);

		// basic components
		nameField.setEditable(editable);
		descriptionField.setEditable(editable);

		// trigger components
		redStatusTriggerCheckBox.setEnabled(editable);
		noRecentStatusTriggerCheckBox.setEnabled(editable);

		// option components
		snmpCheckBox.setEnabled(editable);
		emailCheckBox.setEnabled(editable);

		// the email address list should only be enabled if editable is true
		// AND the smtp check box is selected
		final boolean emailEditable = editable && emailCheckBox.isSelected();
		emailAddressPanel.setEditable(emailEditable);
		emailAddressDescriptionLabel.setEnabled(emailEditable);
	}

	@Override
	public String getTitleKey()
	{
		return "metadata.alert.dialog.title";
	}

	@Override
	String getHeaderDescriptionKey()
	{
		return "metadata.alert.dialog.header.description";
	}

	@Override
	ImageIcon getHeaderImageIcon()
	{
		return Icons.ALERT_32;
	}

	@Override
	public JComponent createContentPanel()
	{
		// spec
		final FormLayout layout = new FormLayout("left:14dlu, left:32dlu, fill:200dlu:grow");

		// builder
		final PanelBuilder builder = new PanelBuilder(layout);
		final CellConstraints cc = new CellConstraints();

		builder.appendRow("pref");
		builder.addLabel(resourceManager.getString("metaData.alert.name"),
		                 cc.xyw(1,
		                        builder.getRow(),
		                        builder.getColumnCount() - 1));
		builder.add(nameField,
		            cc.xy(builder.getColumnCount(),
		                  builder.getRow()));

		builder.nextRow();
		// Each component row is followed by a gap row, and nextRow must be called past both before
		// the next appendRow.
		builder.appendRelatedComponentsGapRow();
		builder.nextRow();

		builder.appendRow("pref");
		builder.addLabel(resourceManager.getString("metaData.alert.description"),
		                 cc.xyw(1,
		                        builder.getRow(),
		                        builder.getColumnCount() - 1));
		builder.add(descriptionField,
		            cc.xy(builder.getColumnCount(),
		                  builder.getRow()));

		builder.nextRow();
		builder.appendUnrelatedComponentsGapRow();
		builder.nextRow();

		// -- BEGIN TRIGGERS --
		builder.appendRow("pref");
		JComponent triggerSep = builder.addSeparator(resourceManager.getString("metaData.alert.triggers"),
		                                             cc.xyw(1,
		                                                    builder.getRow(),
		                                                    builder.getColumnCount()));
		// set this separator to bold
		Font font = triggerSep.getComponent(0)
		                      .getFont();
		// This bold font is reused for the options separator below, so both headings match.
		font = font.deriveFont(Font.BOLD);
		triggerSep.getComponent(0)
		          .setFont(font);
		builder.nextRow();

		builder.appendRow("pref");
		builder.add(redStatusTriggerCheckBox,
		            cc.xyw(1,
		                   builder.getRow(),
		                   builder.getColumnCount()));
		builder.nextRow();

		builder.appendRow("pref");
		builder.add(noRecentStatusTriggerCheckBox,
		            cc.xyw(1,
		                   builder.getRow(),
		                   builder.getColumnCount()));
		builder.nextRow();
		builder.appendUnrelatedComponentsGapRow();
		builder.nextRow();
		// -- END TRIGGERS --

		// -- BEGIN OPTIONS --
		builder.appendRow("pref");
		JComponent optionSep = builder.addSeparator(resourceManager.getString("metaData.alert.options"),
		                                            cc.xyw(1,
		                                                   builder.getRow(),
		                                                   builder.getColumnCount()));
		// set this separator to bold
		optionSep.getComponent(0)
		         .setFont(font);
		builder.nextRow();

		builder.appendRow("pref");
		builder.add(snmpCheckBox,
		            cc.xyw(1,
		                   builder.getRow(),
		                   builder.getColumnCount()));
		builder.nextRow();

		builder.appendRow("pref");
		builder.add(emailCheckBox,
		            cc.xyw(1,
		                   builder.getRow(),
		                   builder.getColumnCount()));
		builder.nextRow();
		builder.appendRow("2dlu");
		builder.nextRow();

		builder.appendRow("pref");
		builder.add(emailAddressDescriptionLabel,
		            cc.xyw(2,
		                   builder.getRow(),
		                   builder.getColumnCount() - 1));
		builder.nextRow();

		builder.appendRow("pref");
		builder.add(emailAddressPanel,
		            cc.xyw(2,
		                   builder.getRow(),
		                   builder.getColumnCount() - 1));
		builder.nextRow();
		builder.appendRow("1dlu");
		builder.nextRow();

		builder.appendRow("pref");
		builder.add(invalidAddressListLabel,
		            cc.xyw(2,
		                   builder.getRow(),
		                   builder.getColumnCount() - 1));
		// -- END OPTIONS --

		// get the panel
		return builder.getPanel();
	}

	/**
	 * Copies an alert into the widgets. A null alert is rejected.
	 */
	@Override
	void update(final Alert alert)
	{
		if (alert == null)
			throw new IllegalArgumentException();

		// basic components
		nameField.setText(alert.getName());
		descriptionField.setText(alert.getDescription());

		// trigger components
		redStatusTriggerCheckBox.setSelected(alert.isTriggeredBy(AlertTriggerType.STATUS_CHANGE_TO_RED));
		noRecentStatusTriggerCheckBox.setSelected(alert.isTriggeredBy(AlertTriggerType.STATUS_CHANGE_TO_NO_RECENT_DATA));

		// option components
		for (AbstractAlertAction.Type type : AbstractAlertAction.Type.values())
		{
			final AbstractAlertAction alertAction = alert.getAction(type);

			// A missing action counts as not selected.
			final boolean enabled = (alertAction == null) ? false : alertAction.isEnabled();

			switch (type)
			{
				case SNMP:
					snmpCheckBox.setSelected(enabled);
				break;
				case SMTP:
					emailCheckBox.setSelected(enabled);

					// Only SMTP actions carry addresses. A missing SMTP action leaves the text
					// area empty, and that empty text still fires the document listener check.
					final String addresses = (alertAction == null) ? ""
					                                               : ((SmtpAlertAction) alertAction).getCommaSeparatedAddresses();
					emailAddressPanel.getTextComponent()
					                 .setText(addresses);
				break;
				// A new action type must get a case here, or loading any alert throws.
				default:
					throw new IllegalStateException("Unrecognized alert action type: " + type);
			}
		}
	}

	/**
	 * Builds a new Alert from the widgets, with name, description and addresses trimmed. Both
	 * actions are always set, even when unchecked, so the enabled flag alone records whether each
	 * one is on.
	 */
	@Override
	Alert getItem()
	{
		final Alert currentAlert = new Alert(nameField.getText()
		                                              .trim(),
		                                     descriptionField.getText()
		                                                     .trim());

		// setup the triggers
		if (redStatusTriggerCheckBox.isSelected())
			currentAlert.addTriggerType(AlertTriggerType.STATUS_CHANGE_TO_RED);
		if (noRecentStatusTriggerCheckBox.isSelected())
			currentAlert.addTriggerType(AlertTriggerType.STATUS_CHANGE_TO_NO_RECENT_DATA);

		// snmp setup
		final boolean snmpEnabled = snmpCheckBox.isSelected();
		final SnmpAlertAction snmpAlert = new SnmpAlertAction(snmpEnabled);
		currentAlert.setActionForType(AbstractAlertAction.Type.SNMP,
		                              snmpAlert);

		// smtp setup
		final boolean smtpEnabled = emailCheckBox.isSelected();
		final SmtpAlertAction smtpAlert = new SmtpAlertAction(smtpEnabled);
		final String addresses = emailAddressPanel.getTextComponent()
		                                          .getText()
		                                          .trim();
		// The addresses are stored even when email is unchecked.
		smtpAlert.addAddresses(addresses);
		currentAlert.setActionForType(AbstractAlertAction.Type.SMTP,
		                              smtpAlert);
		return currentAlert;
	}

	// update the email address list description label NOTE. this label comes into play when
	// an email address is invalid
	private void emailAddressListChanged(final boolean valid)
	{
		// the label text
		final String text;

		// change the text based on the valid state
		if (valid)
			text = " ";
		else
			text = resourceManager.getString("metaData.alerts.smtp.invalid_address_list");

		invalidAddressListLabel.setText(text);
	}

	/**
	 * Listens to the email check box and changes the availablity of the--
	 * <ol>
	 * <li>email addresses text component.
	 * <li>email addresses description label.
	 * </ol>
	 * ... based on its selection state.
	 */
	private class EmailCheckBoxListener implements ChangeListener
	{
		/**
		 * Unlike setEditable, this does not look at the dialog's overall editable state. It only
		 * reflects the check box.
		 */
		public void stateChanged(ChangeEvent e)
		{
			final boolean editable = emailCheckBox.isSelected();

			emailAddressPanel.setEditable(editable);
			emailAddressDescriptionLabel.setEnabled(editable);

			// if the editing of the email list component is allowed then give this
			// component the focus
			if (editable)
				emailAddressPanel.getTextComponent().requestFocusInWindow();
		}
	}

	/**
	 * Listens to the email addresses text area and changes the availablity of the ok button. NOTE. the ok button will only
	 * be enabled if the address list is valid.
	 */
	private class EmailAddressListener implements DocumentListener
	{
		public void insertUpdate(DocumentEvent e)
		{
			handleChange();
		}

		public void removeUpdate(DocumentEvent e)
		{
			handleChange();
		}

		public void changedUpdate(DocumentEvent e)
		{
			handleChange();
		}

		// called when any event is fired to this listener i.e. a change has occurred
		private void handleChange()
		{
			// get the current list of addresses
			final String addressList = emailAddressPanel.getTextComponent().getText()
			                                                                              .trim();
			// is this a valid list of email addresses?
			final boolean valid = JavaMailHelper.isValidAddressList(addressList);
			// This relies on the base dialog's button panel having a button named "OK".
			getButtonPanel().getButtonByName("OK")
			                .setEnabled(valid);

			// update the alert email address list label
			emailAddressListChanged(valid);
		}
	}
}
