package com.melsaro.diagnostics.client.gui.jide.datetime;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;
import com.jidesoft.combobox.DateChooserPanel;
import com.melsaro.diagnostics.client.resources.ColorsAndBorders;
import com.melsaro.diagnostics.client.resources.ResourceManagerKey;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * An extension to the JIDE DateChooserPanel fitted with time-frame choosers.
 */
public class DateAndTimeChooserPanel extends DateChooserPanel
{
	/**
	 * The resource manager for this class.
	 */
	private static final IResourceManager RESOURCES = ResourceManager
		.getResourceManager(ResourceManagerKey.class);

	/**
	 * The hour chooser.
	 */
	private JComboBox hourChooser;
	/**
	 * The minute chooser.
	 */
	private JComboBox minuteChooser;
	/**
	 * The a/m time chooser.
	 */
	private JComboBox amPmChooser;
	/**
	 * The listener for time changes.
	 */
	private final ActionListener timeChangeListener;
	/**
	 * Indicates that the action about to take place is caused by this class -- not actions by the user
	 */
	private boolean changeCausedByThis;

	/**
	 * Creates a new time-frame chooser.
	 */
	public DateAndTimeChooserPanel()
	{
		// Super constructor
		super(false, false, false);

		// Turn off resizing
		setResizable(false);

		// Make the panel border go away
		this.setBorder(new EmptyBorder(0, 0, 0, 0));

		// Create the time-change listener
		timeChangeListener = new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				// Get the selected time and update it with the selections from
				// the choosers
				final Calendar cal = getSelectedCalendar();
				// Hour index 0..11 shows "1".."12", but Calendar.HOUR runs 0..11 with 0 meaning 12
				// o'clock, so index 11 ("12") maps to 0 and the rest shift up by one: index 2
				// ("3") gives hour 3.
				int hour = hourChooser.getSelectedIndex();
				if (hour == 11) {
					hour = 0;
				} else {
					hour += 1;
				}
				cal.set(Calendar.HOUR, hour);
				// Minute entries step by five, so index 7 ("35") gives minute 35.
				cal.set(Calendar.MINUTE, minuteChooser.getSelectedIndex() * 5);
				// The am/pm entries are ordered AM then PM, matching Calendar.AM (0) and
				// Calendar.PM (1).
				cal.set(Calendar.AM_PM, amPmChooser.getSelectedIndex());

	            // Update the calendar without leaking to the parent
				removeAllListeners();
				// The flag keeps setSelectedCalendar from writing back into the choosers that
				// produced this change; listeners are also removed so that a write-back fires no
				// nested event.
				changeCausedByThis = true;
				setSelectedCalendar(cal);
				addAllListeners();
	            changeCausedByThis = false;
			}
		};

		// Listeners are attached only after the choosers exist; initComponents, run during the
		// super constructor, creates them.
		addAllListeners();
	}

	/**
	 * Disposes of this panel
	 */
	public void dispose() {
		// Detaches the choosers from the panel's listener so they hold no callback into it after
		// disposal.
		removeAllListeners();
	}

	/**
	 * Adds the day time chooser to the panel.
	 *
	 * @see DateChooserPanel#initComponents()
	 */
	protected void initComponents() {
		// These choosers must be created before super.initComponents, which calls
		// createButtonPanel and lays them out.
		hourChooser = new JComboBox(new Object[] { "1", "2", "3", "4", "5",
			"6", "7", "8", "9", "10", "11", "12" });
		minuteChooser = new JComboBox(new Object[] { "00", "05", "10", "15",
			"20", "25", "30", "35", "40", "45", "50", "55" });
		amPmChooser = new JComboBox(new Object[] {
			RESOURCES.getString("time_range.custom.am"),
			RESOURCES.getString("time_range.custom.pm") });
		// Keep this last: the parent builds its layout here and needs the choosers already
		// created.
		super.initComponents();
	}

	/**
	 * Generates the button panel for the calendar popup window
	 * @see com.jidesoft.combobox.DateChooserPanel#createButtonPanel()
	 */
	protected Component createButtonPanel() {
        // Starts with no columns; glue columns at both ends centre the hour, minute and am/pm
        // choosers.
        FormLayout layout = new FormLayout("");
        PanelBuilder builder = new PanelBuilder(layout);
        builder.appendRelatedComponentsGapRow();
        builder.appendRow("default");
        builder.nextLine();

		builder.appendGlueColumn();
		builder.appendColumn("default");
		builder.nextColumn();
        builder.add(hourChooser);
		builder.appendColumn("2dlu");
		builder.nextColumn();
		builder.appendColumn("default");
		builder.nextColumn();
        builder.add(minuteChooser);
		builder.appendColumn("2dlu");
		builder.nextColumn();
		builder.appendColumn("default");
		builder.nextColumn();
        builder.add(amPmChooser);
        builder.appendRow("default");
        builder.nextColumn();
		builder.appendGlueColumn();
        JPanel buttonPanel = builder.getPanel();
        buttonPanel.setOpaque(false);
        buttonPanel.setBackground(ColorsAndBorders.TRANSPARENT);
        return buttonPanel;
	}

	/**
	 * Keeps track of change-causes then invokes the parent method
	 */
	public Calendar changeSelection(final Date date, final boolean fireEvent,
		final boolean updateView) {
		// Save the cause of the change
		changeCausedByThis = true;
		// Call the super
		final Calendar result =
		    super.changeSelection(date, fireEvent, updateView);
		// Reset the cause of the change
		changeCausedByThis = false;

		return result;
	}

	/**
	 * Updates the time selectors when the selected calendar changes
	 */
	public void setSelectedCalendar(final Calendar calendar) {
		// Call the super
		super.setSelectedCalendar(calendar);

        // Only outside changes resync the choosers; changes made by this panel or changeSelection
        // already match them, and a null calendar leaves them as they are.
        if (!changeCausedByThis && (null != calendar)) {
        	// Update without endangering cross-notification loops
			removeAllListeners();
			// Time -- get the hour.  Hour is 0-11
			int hour = calendar.get(Calendar.HOUR);
			// Inverse of the listener's mapping: Calendar.HOUR 0 (12 o'clock) goes to index 11
			// ("12"), and hour 3 goes to index 2.
			if (0 == hour) {
				hour = 11;
			} else {
				hour -= 1;
			}
	        hourChooser.setSelectedIndex(hour);
	        // Minutes
	        final int minute = calendar.get(Calendar.MINUTE);
	        // Integer division rounds down to the five-minute step below, so 37 minutes selects
	        // "35".
	        minuteChooser.setSelectedIndex(minute / 5);
	        // A/M or P/M
	        final int amPm = calendar.get(Calendar.AM_PM);
	        amPmChooser.setSelectedIndex(amPm);
			addAllListeners();
        }
	}

	/**
	 * Gives the month label a hand cursor.
	 */
	protected JComponent createMonthLabel() {
		JComponent monthLabel = super.createMonthLabel();
		monthLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		return monthLabel;
	}

	/**
	 * Gives the year label a hand cursor.
	 */
	protected JComponent createYearLabel() {
		JComponent yearLabel = super.createYearLabel();
		yearLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		return yearLabel;
	}

	/**
	 * Sets up all listeners so that changes will be appropiately noticed.
	 */
	private void addAllListeners() {
		hourChooser.addActionListener(timeChangeListener);
		minuteChooser.addActionListener(timeChangeListener);
		amPmChooser.addActionListener(timeChangeListener);
	}

	/**
	 * Takes down all listeners so that changes made by this panel itself are not
	 * handled as user selections.
	 */
	private void removeAllListeners() {
		hourChooser.removeActionListener(timeChangeListener);
		minuteChooser.removeActionListener(timeChangeListener);
		amPmChooser.removeActionListener(timeChangeListener);
	}
}
