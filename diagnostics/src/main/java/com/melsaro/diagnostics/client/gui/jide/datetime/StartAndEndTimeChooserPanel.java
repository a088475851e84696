package com.melsaro.diagnostics.client.gui.jide.datetime;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.melsaro.diagnostics.client.gui.swing.GradientJPanel;
import com.melsaro.diagnostics.client.resources.ColorsAndBorders;
import com.melsaro.diagnostics.client.resources.Icons;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

/**
 * Two of {@link com.melsaro.diagnostics.client.gui.jide.datetime.DateAndTimeChooserPanel}
 */
public class StartAndEndTimeChooserPanel extends GradientJPanel {
    /**
     * Midnight hour.
     */
    private static final int MIDNIGHT_HOUR = 0;
    /**
     * Midnight minute.
     */
    private static final int MIDNIGHT_MINUTE = 0;
    /**
     * Eleven PM hour.
     */
    private static final int ELEVEN_PM_HOUR = 23;
	/**
	 * Eleven PM minute.
	 */
	private static final int ELEVEN_PM_MINUTE = 55;

	/**
	 * Indicates OK was selected
	 */
	public static final int OK_SELECTED = 0;

	/**
	 * Indicates cancel was selected
	 */
	public static final int CANCEL_SELECTED = 1;

	/**
	 * The top panel for selecting the start time.
	 */
	private final DateAndTimeChooserPanel startDate;
	/**
	 * The top panel for selecting the end time.
	 */
	private final DateAndTimeChooserPanel endDate;

	/**
	 * Creates a new start/end time chooser with the specified titles for its various panels.
	 *
	 * @param startHeader The header for the start time panel.
	 * @param endHeader The header for the end time panel
	 */
	public StartAndEndTimeChooserPanel(final String startHeader,
	                                   final String endHeader) {
		// Super constructor
		super();
		// Save the date selectors
		startDate = new DateAndTimeChooserPanel();
		// Each side owns its own chooser; both are disposed together in dispose.
		endDate = new DateAndTimeChooserPanel();

		// Build the components
		build(startHeader, endHeader);

		// Transparent
		setOpaque(false);
		setBackground(ColorsAndBorders.TRANSPARENT);

		// Set the initial time
		configureInitialCalendars();
	}

    /**
     * Adds an action listener to be notified on OK/CANCEL events
     */
	public void addActionListener(final ActionListener listener) {
    	// Uses the component's own listener list, so OK/Cancel listeners are kept apart from other
    	// Swing listener types.
    	listenerList.add(ActionListener.class, listener);
	}

	/**
	 * Removes an action listener from receiving future OK/CANCEL events
	 */
	public void removeActionListener(final ActionListener listener) {
		listenerList.remove(ActionListener.class, listener);
	}

	/**
	 * Retuns the start date that will be displayed in the start calendar panel
	 */
	public Calendar getStartDate()
	{
		// Returns the chooser's calendar as given, including the time set through its hour, minute
		// and am/pm choosers.
		return startDate.getSelectedCalendar();
	}

	/**
	 * Sets the start date that will be displayed in the start calendar panel
	 */
	public void setStartDate(Calendar newStart)
	{
		startDate.setSelectedCalendar(newStart);
	}

	/**
	 * Retuns the end date that will be displayed in the end calendar panel
	 */
	public Calendar getEndDate()
	{
		return endDate.getSelectedCalendar();
	}

	/**
	 * Sets the end date that will be displayed in the end calendar panel
	 */
	public void setEndDate(Calendar newEnd)
	{
		endDate.setSelectedCalendar(newEnd);
	}

	/**
	 * Disposes of both date panels
	 */
	public void dispose()
	{
		startDate.dispose();
		endDate.dispose();
	}

	/**
	 * Builds this panel
	 *
	 * @param startHeader The start header
	 * @param endHeader The end text
	 */
	private void build(final String startHeader, final String endHeader) {
		// Create the layout
		final FormLayout layout = new FormLayout("pref, pref, pref");
        // Builds straight into this panel, so the rows below are added to it directly.
        final PanelBuilder builder = new PanelBuilder(layout, this);

		// Add a border
		final Border inner =
			BorderFactory.createCompoundBorder(
				BorderFactory.createBevelBorder(BevelBorder.RAISED),
				BorderFactory.createEmptyBorder(2, 2, 2, 2));
		final Border outer = BorderFactory.createLineBorder(Color.BLACK);
		final Border real = BorderFactory.createCompoundBorder(outer, inner);
		builder.setBorder(real);

		// Label the calendars
        builder.appendRow("pref");
        JLabel label = builder.addLabel(startHeader);
        Font font = label.getFont();
        font = font.deriveFont(Font.BOLD);
        label.setFont(font);
        // Skips the arrow column so the end header sits above the end chooser in column 3.
        builder.nextColumn(2);
        label = builder.addLabel(endHeader);
        font = label.getFont();
        font = font.deriveFont(Font.BOLD);
        label.setFont(font);

		// Add the calendar panel
		builder.appendRow("2dlu");
		builder.nextLine();
		builder.appendRow("pref");
		builder.nextLine();
		builder.add(startDate);
		builder.nextColumn();
		builder.add(new JLabel(Icons.RIGHT_ARROW));
		builder.nextColumn();
		builder.add(endDate);

		// Add the buttons
		builder.appendRelatedComponentsGapRow();
		builder.nextLine();
        builder.appendRow("pref");
        builder.nextLine();
        // The button bar spans every column so it sits under the full start/arrow/end row.
        final JPanel buttons = ButtonBarFactory.buildOKCancelBar(createOKButton(), createCancelButton());
        buttons.setOpaque(false);
        builder.add(buttons,
                new CellConstraints(builder.getColumn(),
                        builder.getRow(), builder.getColumnCount(), 1));
	}

	/**
	 * Generates the OK button
	 *
	 * @return the OK button
	 */
	private JButton createOKButton()
	{
	    AbstractAction action = new AbstractAction()
		{{
			putValue(Action.NAME, UIManager.getString("OptionPane.okButtonText"));
		}

	        public void actionPerformed(final ActionEvent e)
		{
			// Turning the button off and back on drops its pressed/focus look before listeners,
			// which may close the popup, are called.
			final JButton button = (JButton) e.getSource();
			button.setEnabled(false);
			button.setEnabled(true);
	            // The event id carries OK_SELECTED so listeners can tell OK from Cancel; the
	            // source is this panel, not the button.
	            ActionEvent okEvent = new ActionEvent(
				StartAndEndTimeChooserPanel.this, OK_SELECTED, "", e.getWhen(), e.getModifiers());
			fireActionPerformed(okEvent);
		}};
		return new JButton(action);
	}

	/**
	 * Generates the Cancel button
	 *
	 * @return cancel button
	 */
	private JButton createCancelButton() {
		AbstractAction action = new AbstractAction() {
			{
				putValue(Action.NAME, UIManager.getString("OptionPane.cancelButtonText"));
			}

		        public void actionPerformed(final ActionEvent e) {
			    // Same visual reset as the OK button before notifying.
			    final JButton button = (JButton) e.getSource();
			    button.setEnabled(false);
			    button.setEnabled(true);
		            // The id is CANCEL_SELECTED; listeners should look at getID, since the command
		            // string is always empty.
		            ActionEvent cancelEvent = new ActionEvent(
				StartAndEndTimeChooserPanel.this, CANCEL_SELECTED, "", e.getWhen(), e.getModifiers());
			    fireActionPerformed(cancelEvent);
		        }
		    };
		return new JButton(action);
	}

	/**
	 * Fires the specified action to all registered listeners.
	 *
	 * @param event The event to fire.
	 */
	private void fireActionPerformed(final ActionEvent event) {
    	// Takes a snapshot array, so listeners added or removed while firing do not affect this
    	// round.
    	final ActionListener[] listeners =
    		listenerList.getListeners(ActionListener.class);
    	for (final ActionListener listener : listeners) {
    		listener.actionPerformed(event);
		}
	}

	/**
	 * Set the initial date range to midnight to 11:55 PM
	 */
	private void configureInitialCalendars()
	{
		// Initial date
		final Calendar start = Calendar.getInstance();
		// HOUR_OF_DAY (0..23) is used instead of HOUR, so midnight needs no am/pm field; the day
		// is today's date.
		start.set(Calendar.HOUR_OF_DAY, MIDNIGHT_HOUR);
		start.set(Calendar.MINUTE, MIDNIGHT_MINUTE);
		// Seconds are cleared because the choosers have no seconds field and could never reset
		// them.
		start.set(Calendar.SECOND, 0);
        startDate.setSelectedCalendar(start);
		// Initial time
		final Calendar end = Calendar.getInstance();
		// 23:55 is the latest time the five-minute minute chooser can show, so the end chooser
		// shows it exactly.
		end.set(Calendar.HOUR_OF_DAY, ELEVEN_PM_HOUR);
		end.set(Calendar.MINUTE, ELEVEN_PM_MINUTE);
		end.set(Calendar.SECOND, 0);
        endDate.setSelectedCalendar(end);
	}
}
