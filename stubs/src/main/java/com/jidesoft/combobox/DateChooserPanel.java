/*
 * Stand-in for the JIDE type of the same name (commercial part of JIDE, not in jide-oss and not served by
 * any registry): a month calendar to pick a day, with month and year labels, previous and next buttons
 * and an optional button panel under the days.
 */
package com.jidesoft.combobox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class DateChooserPanel extends PopupPanel {

    private final boolean showWeekNumbers;
    private final boolean showTodayButton;
    private final boolean showNoneButton;
    private Calendar selected = Calendar.getInstance();
    private Calendar shownMonth = Calendar.getInstance();
    private JLabel monthLabel;
    private JLabel yearLabel;
    private JPanel dayGrid;

    public DateChooserPanel() {
        this(false, true, true);
    }

    public DateChooserPanel(boolean showWeekNumbers, boolean showTodayButton, boolean showNoneButton) {
        this.showWeekNumbers = showWeekNumbers;
        this.showTodayButton = showTodayButton;
        this.showNoneButton = showNoneButton;
        initComponents();
    }

    /** Builds the panel: a header (previous, month, year, next), the day grid and the button panel. */
    protected void initComponents() {
        removeAll();
        setLayout(new BorderLayout());
        JPanel header = new JPanel(new BorderLayout());
        JButton previous = new JButton("<");
        previous.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                shownMonth.add(Calendar.MONTH, -1);
                updateView();
            }
        });
        JButton next = new JButton(">");
        next.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                shownMonth.add(Calendar.MONTH, 1);
                updateView();
            }
        });
        JPanel title = new JPanel();
        title.setOpaque(false);
        title.add(createMonthLabel());
        title.add(createYearLabel());
        header.add(previous, BorderLayout.WEST);
        header.add(title, BorderLayout.CENTER);
        header.add(next, BorderLayout.EAST);
        add(header, BorderLayout.NORTH);
        dayGrid = new JPanel(new GridLayout(0, showWeekNumbers ? 8 : 7));
        add(dayGrid, BorderLayout.CENTER);
        Component buttons = createButtonPanel();
        if (buttons != null) {
            add(buttons, BorderLayout.SOUTH);
        }
        updateView();
    }

    protected JComponent createMonthLabel() {
        monthLabel = new JLabel();
        return monthLabel;
    }

    protected JComponent createYearLabel() {
        yearLabel = new JLabel();
        return yearLabel;
    }

    /** The panel under the days: "Today" and "None" buttons, as asked at construction. */
    protected Component createButtonPanel() {
        if (!showTodayButton && !showNoneButton) {
            return null;
        }
        JPanel panel = new JPanel();
        if (showTodayButton) {
            JButton today = new JButton("Today");
            today.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    changeSelection(new Date(), true, true);
                }
            });
            panel.add(today);
        }
        if (showNoneButton) {
            JButton none = new JButton("None");
            none.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    changeSelection(null, true, true);
                }
            });
            panel.add(none);
        }
        return panel;
    }

    /** A copy of the selected day and time, or null when none is selected. */
    public Calendar getSelectedCalendar() {
        return selected == null ? null : (Calendar) selected.clone();
    }

    public void setSelectedCalendar(Calendar calendar) {
        changeSelection(calendar == null ? null : calendar.getTime(), true, true);
    }

    public Date getSelectedDate() {
        return selected == null ? null : selected.getTime();
    }

    /**
     * Selects <code>date</code> (null clears the selection); with <code>fireEvent</code> listeners of the
     * "selectedDate" property hear of it, with <code>updateView</code> the shown month follows.
     */
    public Calendar changeSelection(Date date, boolean fireEvent, boolean updateView) {
        Date old = getSelectedDate();
        if (date == null) {
            selected = null;
        } else {
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            selected = c;
            if (updateView) {
                shownMonth = (Calendar) c.clone();
            }
        }
        if (updateView) {
            updateView();
        }
        if (fireEvent) {
            firePropertyChange("selectedDate", old, date);
        }
        return getSelectedCalendar();
    }

    private void updateView() {
        if (dayGrid == null) {
            return;
        }
        String[] months = new DateFormatSymbols().getMonths();
        if (monthLabel != null) {
            monthLabel.setText(months[shownMonth.get(Calendar.MONTH)]);
        }
        if (yearLabel != null) {
            yearLabel.setText(String.valueOf(shownMonth.get(Calendar.YEAR)));
        }
        dayGrid.removeAll();
        String[] days = new DateFormatSymbols().getShortWeekdays();
        if (showWeekNumbers) {
            dayGrid.add(new JLabel("#", SwingConstants.CENTER));
        }
        for (int d = Calendar.SUNDAY; d <= Calendar.SATURDAY; d++) {
            dayGrid.add(new JLabel(days[d], SwingConstants.CENTER));
        }
        Calendar c = (Calendar) shownMonth.clone();
        c.set(Calendar.DAY_OF_MONTH, 1);
        int lead = c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        c.add(Calendar.DAY_OF_MONTH, -lead);
        for (int week = 0; week < 6; week++) {
            if (showWeekNumbers) {
                dayGrid.add(new JLabel(String.valueOf(c.get(Calendar.WEEK_OF_YEAR)), SwingConstants.CENTER));
            }
            for (int d = 0; d < 7; d++) {
                final Calendar day = (Calendar) c.clone();
                JButton b = new JButton(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
                b.setMargin(new java.awt.Insets(0, 0, 0, 0));
                b.setEnabled(day.get(Calendar.MONTH) == shownMonth.get(Calendar.MONTH));
                if (selected != null && day.get(Calendar.YEAR) == selected.get(Calendar.YEAR)
                        && day.get(Calendar.DAY_OF_YEAR) == selected.get(Calendar.DAY_OF_YEAR)) {
                    b.setForeground(Color.blue);
                }
                b.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        Calendar pick = selected != null ? (Calendar) selected.clone() : Calendar.getInstance();
                        pick.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
                        changeSelection(pick.getTime(), true, true);
                    }
                });
                dayGrid.add(b);
                c.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
        dayGrid.revalidate();
        dayGrid.repaint();
    }
}
