/*
 * Shows captured stack traces in a dialog where a thread combo and a capture-date combo pick what
 * to display. Each combo's first entry means all threads or all dates. A combo's selected index
 * minus one is the list position, and ALL_VALUES (-1) means no filter. Selecting a thread rebuilds
 * the date combo from that thread's history, or from the shared date list, and selecting a date
 * rebuilds the dump text. setThreads lets the owning ThreadTable refresh the data while keeping
 * the current selection, and closing by button or window removes the dialog from the table.
 */
package com.melsaro.diagnostics.client.feature.threads;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.FormLayout;
import com.melsaro.diagnostics.client.gui.swing.HyperlinkLabel;
import com.melsaro.diagnostics.client.gui.swing.PDialog;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

class ThreadDialog extends PDialog {
    private static final String KEY_PREFIX =
        "profiler.thread_tool_panel.dialog";

    private final JComboBox comboThreads = new JComboBox();
    private final JComboBox comboDates = new JComboBox();
    private final JTextArea txtThreadDump = new JTextArea(25, 50);

    private final String allThreads;
    private final String allDates;
    private final String noDump;

    private static final String NEWLINE = "\n";

    /**
     * Shared capture dates, oldest first; used for the date combo when all threads are selected.
     */
    private List<Date> dates;

    private static final int ALL_VALUES = -1;

    /**
     * Threads currently listed, in combo order after the leading all-threads entry; null until
     * setThreads runs.
     */
    private List<JavaThreadInfo> oldThreadsArray;

    /**
     * Null means all threads.
     */
    private JavaThreadInfo selectedThread;

    /**
     * Null means all dates.
     */
    private Date selectedDate;

    private final ThreadHelper staticInfo;

    private final Action closer;

    ThreadDialog(Frame owner, String title, List<JavaThreadInfo> threadsArray, LinkedList<Date> dates,
                  final IResourceManager resourceManager,
                  final ThreadTable table, JavaThreadInfo selectedThread, Date selectedDate,
                  ThreadHelper staticInfo) {
        super(owner, title, false);
        this.staticInfo = staticInfo;
        this.selectedDate = selectedDate;
        this.selectedThread = selectedThread;

        allThreads =
                resourceManager.getString(KEY_PREFIX + ".all_threads");
        allDates =
                resourceManager.getString(KEY_PREFIX + ".all_dates");
        noDump = resourceManager.
                        getString(KEY_PREFIX +
                                  ".no_information_available");
        // The instance initializer sets the button label from resources; the action both
        // unregisters the dialog from the table and disposes it.
        closer = new AbstractAction() {
            {
                putValue(NAME,
                    resourceManager.getString(KEY_PREFIX + ".close"));

            }
            public void actionPerformed(ActionEvent e) {
                table.removeDialog(ThreadDialog.this);
                ThreadDialog.this.dispose();
            }

        };


        // The combos and their listeners must exist before setThreads, whose final combo selection
        // fires the listener chain that fills the date combo and the dump.
        setupUI(resourceManager);
        setThreads(threadsArray, dates, selectedThread, selectedDate);

        addWindowListener(new WindowAdapter() {
            public void windowDeactivated(WindowEvent e) {
            }

            public void windowClosing(WindowEvent e) {
                table.removeDialog(ThreadDialog.this);
            }
        });
        pack();
        validate();
        show();
    }

    private void setupUI(IResourceManager resourceManager) {
        comboDates.
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Events that fire before setThreads has supplied the threads are ignored.
                if (oldThreadsArray == null) {return;}
                JComboBox cb = (JComboBox) e.getSource();
                int index = cb.getSelectedIndex();
                // No selection falls back to the first entry.
                if (index < 0) {
                    index = 0;
                }

                selectDate(index);
            }
        });

        comboThreads.
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (oldThreadsArray == null) {return;}
                JComboBox cb = (JComboBox) e.getSource();
                int index = cb.getSelectedIndex();
                // No selection falls back to the first entry.
                if (index < 0) {
                    index = 0;
                }

                selectThread(index);
            }
        });



        JScrollPane scroll = new JScrollPane(txtThreadDump);


        // Header row: threads label, gap, thread combo, glue, gap, captured-at label, gap, date
        // combo; each nextColumn moves the cursor onto the column just appended before add.
        PanelBuilder headerBuilder =
            new PanelBuilder(new FormLayout(""));


        headerBuilder.appendRow("default");
        headerBuilder.appendColumn("pref");

        HyperlinkLabel lblThreads =new HyperlinkLabel(resourceManager.getString(KEY_PREFIX + ".threads"));
        headerBuilder.add(lblThreads);

        headerBuilder.appendRelatedComponentsGapColumn();
        headerBuilder.nextColumn();

        headerBuilder.appendColumn("default");
        headerBuilder.nextColumn();
        headerBuilder.add(comboThreads);
        headerBuilder.appendGlueColumn();
        headerBuilder.nextColumn();
        headerBuilder.appendRelatedComponentsGapColumn();
        headerBuilder.nextColumn();
        HyperlinkLabel lblDates = new HyperlinkLabel(resourceManager.getString(KEY_PREFIX + ".captured_at"));
        headerBuilder.appendColumn("pref");
        headerBuilder.nextColumn();
        headerBuilder.add(lblDates);

        headerBuilder.appendRelatedComponentsGapColumn();
        headerBuilder.nextColumn();
        headerBuilder.appendColumn("default");
        headerBuilder.nextColumn();
        headerBuilder.add(comboDates);

        JButton btnClose = new JButton(closer);
        JPanel buttons = ButtonBarFactory.buildCloseBar(btnClose);

        PanelBuilder builder =
            new PanelBuilder(new FormLayout("fill:pref:grow"));
        builder.setDefaultDialogBorder();

        builder.appendRow("pref");
        builder.add(headerBuilder.getPanel());
        builder.appendUnrelatedComponentsGapRow();

        builder.nextLine();
        // The dump area takes the growing row, so resizing the dialog enlarges the text rather
        // than the header or buttons.
        builder.appendRow("fill:500dlu:grow");
        builder.nextLine();
        builder.add(scroll);

        builder.appendUnrelatedComponentsGapRow();
        builder.nextLine();
        builder.appendRow("pref");
        builder.nextLine();
        builder.add(buttons);
        setContentPane(builder.getPanel());
    }

    private void selectDate(int index) {
        // Subtracting one skips the all-dates entry, so combo index 0 becomes ALL_VALUES.
        setDate(index-1);
        updateDump();
    }


    private void selectThread(int index) {
        setThread(index -1);
        // Rebuilding the dates keeps the previous date selected when the new thread has a capture
        // at it; selecting the returned index fires the date listener, which refreshes the dump.
        index = updateDates(dates, selectedDate);
        comboDates.setSelectedIndex(index);
    }

    private void setThread(int threadIndex) {
        if (isAllValues(threadIndex)) {
            selectedThread = null;
        } else {
            selectedThread =
                oldThreadsArray.get(threadIndex);
        }

    }

    /**
     * Combo entries run newest first, so position k counts back from the end of the oldest-first
     * list. With dates [d0, d1, d2] the combo reads all, d2, d1, d0; choosing d1 (combo index 2)
     * gives dateIndex 1 and dates.get(3 - 1 - 1), which is d1.
     */
    private void setDate(int dateIndex) {
        if (isAllValues(dateIndex)) {
            selectedDate = null;
        } else {
            if (isAllValues(selectedThread)) {
                selectedDate =
                    dates.get(dates.size() - 1 - dateIndex);
            } else {
                selectedDate =
                    selectedThread.getThreadHistory().get(
                            selectedThread.getThreadHistory().size() - 1 -
                            dateIndex).getDate();
            }
        }
    }


    private void updateDump() {
        StringBuffer dump = new StringBuffer();

        // With all threads, each thread contributes only its trace at the selected date, or
        // nothing if it has none; with all dates, every capture is listed newest first.
        if (isAllValues(selectedThread)) {
            for (JavaThreadInfo jti : oldThreadsArray) {
                findTrace(dump, jti, selectedDate);
            }
        } else {
            findTrace(dump, selectedThread, selectedDate);
        }
        // An empty buffer means no listed thread had a capture matching the selection, so the
        // not-available text is shown.
        if (dump.length() == 0) {
            dump.append(noDump);
        }

        txtThreadDump.setText(dump.toString());
        // Moves the caret to the start so the view shows the top of the new dump.
        txtThreadDump.setCaretPosition(0);
        validate();
    }

    /**
     * adds the trace to the string buffer
     */
    private void findTrace(StringBuffer dump, JavaThreadInfo jti,
                            Date date) {
        if (date != null) {
            appendTrace(dump, jti.findHistory(date));
        } else {
            // Walks from the end so the newest capture is written first, matching the date combo
            // order.
            List list = jti.getThreadHistory();
            ListIterator iter = list.listIterator(list.size());
            while (iter.hasPrevious()) {
                appendTrace(dump, (ThreadHistory)iter.previous());
            }
        }
    }

    private void appendTrace(StringBuffer buffer, ThreadHistory history) {
        // findHistory returns null for a thread without a capture at the date; such threads add
        // nothing.
        if (history != null) {
            // Each entry is the formatted capture time on one line followed by the trace.
            buffer.append(staticInfo.getDateFormater().format(history.getDate()));
            buffer.append(NEWLINE);
            buffer.append(history.getTrace());
            buffer.append(NEWLINE);
        }
    }

    private static boolean isAllValues(Object obj) {
        return null == obj;
    }

    private static boolean isAllValues(int index) {
        return ALL_VALUES == index;
    }

    void setThreads(List<JavaThreadInfo> threadsArray, LinkedList<Date> dates) {
        // Reselects the current thread and date after the lists change; if that thread is no
        // longer listed the selection falls back to all threads.
        setThreads(threadsArray, dates, selectedThread, selectedDate);
    }


    private void setThreads(List<JavaThreadInfo> threadsArray, LinkedList<Date> dates,
                            JavaThreadInfo threadToSelect, Date dateToSelect) {
        this.dates = dates;

        oldThreadsArray = threadsArray;

        int threadIndexToSelect = 0;
        selectedThread = threadToSelect;

        comboThreads.removeAllItems();
        comboThreads.addItem(allThreads);

        for (JavaThreadInfo jti : oldThreadsArray) {
            // JavaThreadInfo does not override equals, so only the same object matches;
            // getItemCount before addItem is the index that item is about to take.
            if (threadToSelect != null && jti.equals(threadToSelect)) {
                threadIndexToSelect = comboThreads.getItemCount();
            }
            comboThreads.addItem(jti.getDisplayName());
        }
        // Setting the index fires the thread listener, which applies the selection and rebuilds
        // the date combo.
        comboThreads.setSelectedIndex(threadIndexToSelect);
    }

    private int updateDates(List<Date> dates, Date dateToSelect) {
        int dateIndexToSelect = 0;

        comboDates.removeAllItems();
        comboDates.addItem(allDates);

        ListIterator listIter;

        if (null == selectedThread) {
            // Both iterators start past the last element and are walked backwards, listing dates
            // newest first to match setDate's index arithmetic.
            listIter = dates.listIterator(dates.size());
        } else {
            listIter =
                selectedThread.getThreadHistory().listIterator(selectedThread.getThreadHistory().size());
        }

        // The field is cleared and restored only when dateToSelect appears in the new list. The
        // parameter keeps the old value, so a date missing from the chosen thread's history falls
        // back to index 0, all dates.
        selectedDate = null;

        while (listIter.hasPrevious()) {
            Date curDate;
            if (null == selectedThread) {
                curDate = (Date)listIter.previous();
            } else {
                curDate = ((ThreadHistory)listIter.previous()).getDate();
            }

            String str = staticInfo.getDateFormater().format(curDate);
            if (dateToSelect != null && curDate.equals(dateToSelect)) {
                dateIndexToSelect = comboDates.getItemCount();
                selectedDate = dateToSelect;
            }
            comboDates.addItem(str);
        }
        return dateIndexToSelect;
    }

}
