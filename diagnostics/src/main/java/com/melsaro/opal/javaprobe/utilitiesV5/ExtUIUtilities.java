/*
 * Builds Swing building blocks for a diagnostics tool: grid-bag constraints, titled group panels,
 * right-aligned button rows, directory-browse fields, a splash window with timed progress, and a
 * filterable table with a header popup menu and a modal table dialog. Tables are built by
 * getTablePanel as a TableWrapper whose TableModelImpl keeps every added row in allTableList and
 * the rows currently shown in tableList. The header popup, click handlers and clearTable cast the
 * table model to TableModelImpl, so they only work on tables made this way. The splash window is
 * driven by a background thread and by static helpers that take it as an Object and cast it,
 * sharing its isDone flag. displayClassScanner assembles a results frame and hands its live
 * components back through the caller's list in a fixed order.
 */
package com.melsaro.opal.javaprobe.utilitiesV5;

import com.melsaro.opal.javaprobe.resource.IResourceManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class ExtUIUtilities extends UIUtilities
{	
	/**
	 * Protected, so only subclasses and same-package code can create one; displayClassScanner
	 * creates one because getCheckBoxGroup is called on an instance.
	 */
	protected ExtUIUtilities() {
	}
	
	/**
	 * Every cell gets a 5-pixel inset on all sides and full horizontal weight but no vertical
	 * weight, so extra width is shared among cells while extra height is not; fill stays at the
	 * default, so components keep their preferred size inside the cell.
	 */
	public static GridBagConstraints initGrid (int x, int y)
	{
		GridBagConstraints itemConstraints = new GridBagConstraints();
		itemConstraints.gridx = x;
		itemConstraints.gridy = y;
		itemConstraints.insets = new Insets (5,5,5,5);
		itemConstraints.weightx =1.0;
		itemConstraints.weighty =0.0;		
		return itemConstraints;
	}
	
	public static JPanel getMasterPanel ()
	{
		// The panel is given its grid layout by applyGrid, so children are expected to be added
		// with grid constraints.
		JPanel thePanel = new JPanel ();
		ExtUIUtilities.applyGrid (thePanel);
		return thePanel;
	}
	
	public static void changeGroupTitle (JPanel thePanel, String text)
	{
		// Throws ClassCastException if the panel carries any border other than a TitledBorder;
		// both getGroupPanel variants produce one.
		TitledBorder myBorder = (TitledBorder) thePanel.getBorder();
		if (myBorder == null) return;
		myBorder.setTitle (text);
		// Repaints the panel and its children at once with the panel's current Graphics instead of
		// queuing a repaint.
		thePanel.paintAll(thePanel.getGraphics());
	}
	
	/**
	 * Both branches give a TitledBorder, so changeGroupTitle works on either; without a border the
	 * title is drawn over a zero-width empty border, showing the text with no outline.
	 */
	public static JPanel getGroupPanel (String title, boolean hasBorder)
	{
		JPanel groupPanel = new JPanel ();
		ExtUIUtilities.applyGrid (groupPanel);
		Border theBorder;
		if (hasBorder)
			theBorder = BorderFactory.createTitledBorder (title);	
		else
			theBorder = BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0,0,0,0),
															title,
												   	TitledBorder.LEFT, 
												   	TitledBorder.DEFAULT_JUSTIFICATION);
		groupPanel.setBorder (theBorder);
		return groupPanel;
	}		
	
	public static JPanel getGroupPanel (String title)
	{
		// Bordered variant; most panels in displayClassScanner and displayTableDialog come from
		// here.
		return getGroupPanel (title, true);
	}	
	
	/**
	 * Builds a right-aligned row with one button per label and places it in parentPanel at (Col,
	 * Row), filling both directions. A button's text is also its action command, so the shared
	 * listener tells buttons apart by label, as displayTableDialog and displayClassScanner do with
	 * getIndexFromSelection.
	 */
	public static JPanel getExitPanel (JPanel parentPanel, ArrayList theButtons, int Col, int Row, String[] Buttons, 
								String[] theIcons, ActionListener Listener)
	{	
		FlowLayout layout = new FlowLayout ();
		layout.setAlignment(FlowLayout.RIGHT);
		JPanel exitPanel = new JPanel (layout);
		JButton thisButton;
		for (int i=0; i<Buttons.length; i++)
		{
			thisButton = (theIcons != null) ? 
						new JButton (Buttons[i]) : 
						new JButton (Buttons[i]);
						
			exitPanel.add (thisButton);
			thisButton.addActionListener(Listener);
			// Buttons are appended in label order, so index 0 is the first label; callers use that
			// entry as the dialog's default button.
			if (theButtons != null)
				theButtons.add (thisButton);
		}
		parentPanel.add (exitPanel,ExtUIUtilities.applyGridCoordFillHV (Col, Row));
		return exitPanel;
	}
	
	public static void insertFillerPanel (JPanel parentPanel)
	{
		JPanel filler = new JPanel ();
		GridBagConstraints itemConstraints = new GridBagConstraints();
		itemConstraints.insets = new Insets (0,0,0,0);
		itemConstraints.gridx = 0;
		// Uses the component count as the row, which puts the filler below existing children only
		// if they sit in rows 0 to n-1; with three children the filler goes to row 3.
		itemConstraints.gridy = parentPanel.getComponentCount();
		itemConstraints.weightx = 0.0;
		// All vertical weight goes to the filler, so spare height collects under the real content
		// and pushes it to the top.
		itemConstraints.weighty = 1.0;
		itemConstraints.fill = GridBagConstraints.BOTH;		
		parentPanel.add(filler, itemConstraints);	
	}
	
	public static JPanel getHeaderPanel(IResourceManager resourceManager)
	{		
		// The logo path is read from the resource manager, and getImageIcon loads it.
		JLabel logoLabel = new JLabel(getImageIcon(resourceManager.getString("header.image.hp_logo")));
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panel.setBackground(Color.decode("#003366"));
		panel.add(logoLabel);
		return panel;
	}
	
	public static JPanel getDirBrowsePanel(IResourceManager resourceManager, final JTextField textField)
	{
		// BorderLayout lets the text field stretch in the centre while the browse button keeps its
		// own size on the east side.
		JPanel panel = new JPanel(new BorderLayout());
		final JButton button = getDirBrowseButton(resourceManager, textField);
		panel.add(textField, BorderLayout.CENTER);
		panel.add(button, BorderLayout.EAST);
		return panel;
	}
	
	public static JButton getDirBrowseButton (IResourceManager resourceManager, final JTextField textField)
	{
		JButton button = new JButton("...");
		// Fixed 20 by 19 size keeps the "..." button small next to the text field.
		button.setPreferredSize(new Dimension(20, 19));
		button.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The field's current text is the starting directory; on a null result the field
				// is left as it was.
				String myDir = UIUtilities.chooseDirectoryName(textField.getText());
				if (myDir != null)
				{					
					textField.setText(myDir);
				}
			}
		});
		button.setToolTipText(resourceManager.getString("btn_dir_browse.tooltip"));
		return button;
	}
	
	/**
	 * The caller's arrays are filled in place and must be at least choices.length long; row idx
	 * gets the check box in column 0 and a 32-column field with its browse button in column 1.
	 */
	public static void  createCheckBoxWithBrowsePanel (IResourceManager resourceManager, JCheckBox[] checkBoxes, JTextField[] textFields, JPanel parentPanel, String[] choices)
	{
		for (int idx=0; idx<choices.length; idx++) 
		{
			checkBoxes[idx] = new JCheckBox (choices[idx]);
			textFields[idx] = new JTextField (32);
			parentPanel.add (checkBoxes[idx], applyGridCoordNoFill (0, idx));
			JPanel panel = getDirBrowsePanel(resourceManager, textFields[idx]);
			parentPanel.add (panel, applyGridCoordNoFill (1, idx));					
		}
	}
	
	/**
	 * Same layout with a caller-chosen field width; rows labelled "none" in any letter case get no
	 * browse panel, and their text field is created but never added.
	 */
	public static void  createCheckboxWithBrowsePanel (IResourceManager resourceManager, JCheckBox[] checkBoxes, JTextField[] textFields, JPanel parentPanel, String[] choices, int size)
	{
		ButtonGroup btnGroup = new ButtonGroup ();
		for (int idx=0; idx<choices.length; idx++) 
		{
			checkBoxes[idx] = new JCheckBox (choices[idx]);
			textFields[idx] = new JTextField (size);
			parentPanel.add (checkBoxes[idx],applyGridCoordNoFill (0, idx));
			if (!checkBoxes[idx].getText().equalsIgnoreCase("none"))
			{
				JPanel panel = getDirBrowsePanel(resourceManager, textFields[idx]);
				parentPanel.add (panel, applyGridCoordNoFill (1, idx));
			}
		}
	}

	/**
	 * The radio buttons share one ButtonGroup, so at most one is selected; a "none" row again gets
	 * no browse panel.
	 */
	public static void  createRadioButtonWithBrowsePanel (IResourceManager resourceManager, JRadioButton[] radioButtons, JTextField[] textFields, JPanel parentPanel, String[] choices, int size)
	{
		ButtonGroup btnGroup = new ButtonGroup ();
		for (int idx=0; idx<choices.length; idx++) 
		{
			radioButtons[idx] = new JRadioButton (choices[idx]);
			btnGroup.add(radioButtons[idx]);
			textFields[idx] = new JTextField (size);
			parentPanel.add (radioButtons[idx],applyGridCoordNoFill (0, idx));
			if (!radioButtons[idx].getText().equalsIgnoreCase("none"))
			{
				JPanel panel = getDirBrowsePanel(resourceManager, textFields[idx]);
				parentPanel.add (panel, applyGridCoordNoFill (1, idx));
			}
		}
	}
	
	/**
	 * Builds an inner grid of radio buttons, each optionally with a text field, and places it at
	 * (0, 0) of parentPanel; hasText, radioButtons and textFields must be at least choices.length
	 * long.
	 */
	public static void  createRadioButtonPanelWithTextFields (IResourceManager resourceManager, boolean[] hasText, String[] fieldIndentLabel, JRadioButton[] radioButtons, JTextField[] textFields, JPanel parentPanel, String[] choices, int size)
	{
		ButtonGroup btnGroup = new ButtonGroup ();
		JPanel intPanel = new JPanel ();
		applyGrid (intPanel);
		// slack counts rows taken by indented field panels, so each later radio button moves down
		// one row per earlier indented field.
		int slack = 0;
		for (int idx=0; idx<choices.length; idx++) 
		{
			radioButtons[idx] = new JRadioButton (choices[idx]);
			btnGroup.add(radioButtons[idx]);
			intPanel.add (radioButtons[idx],applyGridCoordNoFill (0, idx+slack));
			radioButtons[idx].addActionListener(new ActionListener ()
			{
				// Disables every non-null field and then enables only the one at the clicked
				// button's index; the loop runs over textFields.length, so radioButtons must be at
				// least that long.
				public void actionPerformed (ActionEvent e)
				{
					int whichButton = -1;
					for (int i=0; i< textFields.length; i++)
					{
						if (textFields[i] != null) textFields[i].setEnabled (false);
						if (e.getSource() == radioButtons[i])
							whichButton = i;
					}
					if (textFields[whichButton] != null)
					{
						textFields[whichButton].setEnabled(true);
					}
				}
			});
			// When hasText is false the textFields entry is not touched, keeping the caller's
			// value, which is why the listener checks for null.
			if (hasText[idx])
			{
				textFields[idx] = new JTextField (size);
				// With indent labels the field sits on its own row under its button, like this:
				// for two labelled choices A is row 0, A's field row 1, B row 2, B's field row 3;
				// without labels the field shares its button's row in column 1.
				if (fieldIndentLabel != null)
				{
					slack++;
					JPanel myPanel = new JPanel ();
					myPanel.add (new JLabel ("    "+fieldIndentLabel[idx]));					
					myPanel.add (textFields [idx]);
					intPanel.add (myPanel, applyGridCoordNoFill (0, idx+slack));					
				}
				else
				 	intPanel.add (textFields[idx], applyGridCoordNoFill (1, idx+slack));					
			}
		}
		parentPanel.add (intPanel, applyGridCoordFillHV (0,0));			
	}	
	
	// Methods for attaching scrollbars
	public static JScrollPane attachScrollPane (JComponent ToWrap, int MaxW, int MaxH)
	{
		// Scroll bars appear only when the wrapped component is larger than the viewport.
		JScrollPane scrollPane = new JScrollPane (ToWrap,
								  JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
								  JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setBorder(BorderFactory.createLoweredBevelBorder()); 
		scrollPane.getViewport().setView (ToWrap);								  
		// changePrefSize receives MaxW and MaxH, which callers such as displayClassScanner use to
		// size the visible area.
		ExtUIUtilities.changePrefSize(scrollPane, MaxW, MaxH);
		return scrollPane;
	}
	
	public static JPanel getNotesPanel(final IResourceManager resourceManager, final String[] notesText)
	{
		// description text
		final StringBuffer stringBuilder = new StringBuffer();
		// Notes are joined with no separator, so callers must include any spaces or line breaks
		// inside the strings.
		for (int idx=0; idx<notesText.length; idx++)
		{
			stringBuilder.append(notesText[idx]);
		}
	
		// Word wrapping is on, the area is read-only and has no border, so the text reads like a
		// wrapped label.
		JTextArea textArea = new JTextArea(stringBuilder.toString());
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		textArea.setEditable(false);
		textArea.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
	
		// description / notes panel
		JPanel descripGroupPanel = new JPanel(new BorderLayout());
		descripGroupPanel.setBorder(BorderFactory.createTitledBorder(
												   BorderFactory.createEmptyBorder(0,0,0,0),
												   resourceManager.getString("notes.title"), 
												   TitledBorder.LEFT, 
												   TitledBorder.DEFAULT_JUSTIFICATION));
		descripGroupPanel.add(textArea, BorderLayout.CENTER);
		// Set after the panel is built so the area takes on the panel's background colour.
		textArea.setBackground(descripGroupPanel.getBackground());
		return descripGroupPanel;
	}

	/**
	 * The name aside, nothing here is put off until later: the frame is laid out, packed and
	 * centred on the calling thread, and this method does not call setVisible.
	 */
	public static void displayFrameLater (JFrame MyFrame, JComponent MasterPanel)
	{
		MyFrame.getContentPane().setLayout (new BorderLayout ());
		MyFrame.getContentPane().add (MasterPanel, BorderLayout.CENTER);
		// Packing first gives the frame its final size, which centring needs.
		MyFrame.pack();
		centerWindowInScreenInScreen (MyFrame);
	}
	
    /**
     * Splash window that becomes visible as soon as it is constructed; startProgress advances its
     * bar on a separate thread, and closeMonitor or the end of that thread sets isDone and closes
     * it.
     */
    public static class CustomSplashMonitor extends JWindow {        
		private JProgressBar progressBar; // current progress
		private JLabel note = new JLabel(""); // note concerning the current progress
		private JLabel imageLabel;
		/**
		 * Written by the progress thread and closeMonitor and read by waitOnMonitor, so it links
		 * the timer to anyone waiting on the window.
		 */
		private boolean isDone = false;		
	
		public CustomSplashMonitor(IResourceManager resourceManager, String title, String initialString, int min, int max, boolean isSaaS)
		{
			// A new hidden Frame is passed as the window's owner.
			super (new Frame ());
			initComponent(resourceManager, initialString, min, max, isSaaS);
			setNote (initialString);
		}
			
		private void initComponent(IResourceManager resourceManager, String initialString, int min, int max, boolean isSaaS)
		{
			// Image in the centre, note and progress bar stacked in a two-row footer, and a glass
			// pane drawing text over the image.
			super.setLayout (new BorderLayout ());
			ImageIcon imageIcon = getImageIcon(resourceManager.getString("splash_screen.image"));
			
			// Range comes from the caller; createProgressDialog uses 0 to 100, which matches the
			// 100 steps in startProgress.
			progressBar = new JProgressBar(min, max);
	        progressBar.setValue(0);
			progressBar.setStringPainted(true);	
			
			imageLabel = new JLabel (imageIcon);

			note.setOpaque(true);
			note.setBackground(Color.WHITE);			
			
			JPanel mainPanel = new JPanel (new BorderLayout ());
		    mainPanel.setBorder(BorderFactory.createLineBorder(Color.WHITE, 5));
			
			JPanel footer = new JPanel(new GridLayout(2,1));
			footer.add(note);
			footer.add(progressBar);
			
			mainPanel.add (imageLabel, BorderLayout.CENTER);
			mainPanel.add (footer, BorderLayout.SOUTH);
			add(mainPanel, BorderLayout.CENTER);
			
			// create transparent label panel to be placed on the splash image
			LabelGlassPane glass = new LabelGlassPane(resourceManager, imageIcon.getIconWidth(), isSaaS);
			// setGlassPane gives the new pane the old pane's visibility, hidden by default, so it
			// has to be shown after being set.
			setGlassPane(glass);
			glass.setVisible(true);		
			
			// pack runs right after this and resizes the window from preferred sizes, so the final
			// size comes from pack.
			setSize (new Dimension (imageIcon.getIconWidth(), imageIcon.getIconHeight ()+30));			 
			pack ();

			//Put the splash screen in the middle of the screen.
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			Dimension labelSize = getPreferredSize();
			// Centres from the preferred size; for a 1920 by 1080 screen and a 600 by 430 window
			// the corner lands at (660, 325).
			setLocation(screenSize.width/2 - labelSize.width/2,
							 screenSize.height/2 - labelSize.height/2); 
			setVisible (true);
		}

		public void setNote(String note) {
			this.note.setText(note);
		}
	
		/**
		 * Starts a thread that sets the bar to 0 through 99, sleeping seconds*1000/100
		 * milliseconds per step, so 5 seconds gives 50 ms steps; with integer division, 0 seconds
		 * means no pause at all.
		 */
		public void startProgress (int seconds)
		{
			new Thread ()
			{
				public void run ()
				{
					int sleepTime = seconds*1000/100; // 100 steps
					// Checks isDone each step, so closeMonitor stops the loop at its next check.
					for ( int i = 0; i < 100 && !isCanceled() && !isDone; i++) 
					{
						progressBar.setValue(i);	
						try
						{
							// Exceptions from sleep are swallowed, so an interrupt only shortens
							// one step and the loop goes on.
							Thread.sleep (sleepTime);
						}
						catch (Exception e) {}
					}
					// Set before close so waitOnMonitor, polling once a second, sees completion;
					// close runs here even if closeMonitor already closed the window.
					isDone = true;
					close();
				}
			}.start();
		}

		public boolean isCanceled() 
		{
			// Always false in this class, so waitOnMonitor only ends through isDone; it is public
			// and not final, so a subclass can override it.
			return false;
		}
	
    	/**
    	 * Private, yet the static helpers of the outer class can call it because nested classes
    	 * share private access.
    	 */
    	private void close ()
		{
			this.setVisible (false);
			this.dispose();
		}
		
		/**
		 * Transparent layer that draws three text lines right-aligned against the image width;
		 * isSaaS only chooses the resource keys for the first two lines.
		 */
		private class LabelGlassPane extends JComponent {
		    private final IResourceManager resourceManager;
		    private final int windowWidth;
		    private final boolean isSaaS;
		    
		    public LabelGlassPane(IResourceManager resourceManager, int windowWidth, boolean isSaaS) {
		    	this.resourceManager = resourceManager;
		    	this.windowWidth = windowWidth;
		    	this.isSaaS = isSaaS;
		    }
		    
		    
			public void paint(Graphics g) {
				Graphics2D g2 = (Graphics2D) g;
		        // Antialiasing is turned on through Graphics2D before any text is drawn.
		        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
		                            RenderingHints.VALUE_ANTIALIAS_ON);

		        Font font = new Font("lucida",Font.BOLD,16);
		        g.setFont (font);
				g.setColor (Color.WHITE);
				
				String str = isSaaS ? resourceManager.getString("saas.splash.title.1")
						: resourceManager.getString("splash.title.1");
				
		        // Right edge ends 10 pixels from the image's right side: with a width of 600 and a
		        // text 200 pixels wide, x is 390; the y positions 325, 350 and 375 are fixed pixel
		        // rows.
		        g.drawString(str, windowWidth-g.getFontMetrics().stringWidth(str)-10, 325);
		        
				str = isSaaS ? resourceManager.getString("saas.splash.title.2")
						: resourceManager.getString("splash.title.2");
				
		        g.drawString(str, windowWidth-g.getFontMetrics().stringWidth(str)-10, 350);

		        // The version line uses a smaller bold font.
		        font = new Font("lucida",Font.BOLD,12);
		        g.setFont (font);
		        
		        str = resourceManager.getString("splash.version");
		        g.drawString(str, windowWidth-g.getFontMetrics().stringWidth(str)-10,375);
			}
	     }		
	}		
	
	public static CustomSplashMonitor createProgressDialog (IResourceManager resourceManager, int seconds, boolean doWait, String initialString, boolean isSaaS)
	{
		// The window is already visible when this returns; the progress thread starts right after.
		CustomSplashMonitor progressMonitor = new CustomSplashMonitor (resourceManager, "test", initialString, 0, 100, isSaaS);
		progressMonitor.startProgress (seconds);
		// When doWait is true the calling thread blocks until the progress thread finishes or
		// closeMonitor sets isDone.
		if (doWait) waitOnMonitor (progressMonitor);
		return progressMonitor;
	}
	
	/**
	 * Polls once a second, so it returns up to a second after completion; the argument must be a
	 * CustomSplashMonitor or the cast throws ClassCastException.
	 */
	public static boolean waitOnMonitor (Object customMonitor)
	{
		do
		{
			try
			{
				Thread.sleep (1000);
			}
			catch (Exception e) {}	
			// Returns true as soon as the flag is seen; false is reached only if isCanceled
			// returns true.
			if (((CustomSplashMonitor) customMonitor).isDone) return true;
		}
		while (!((CustomSplashMonitor) customMonitor).isCanceled());
			return false;
	}
	
	/**
	 * Hides and disposes the window, then sets isDone so the progress thread leaves its loop at
	 * the next step and any waitOnMonitor call returns.
	 */
	public static void closeMonitor (Object customMonitor)
	{
		((CustomSplashMonitor) customMonitor).close();
		((CustomSplashMonitor) customMonitor).isDone = true;
	}
	
	/**
	 * Replaces the text shown above the progress bar.
	 */
	public static void setMonitorNote (Object customMonitor, String note)
	{
		((CustomSplashMonitor) customMonitor).setNote (note);
	}
	
	public static TableColumn getColumn (JTable myTable, int col)
	{
		// Looks up by view column index through the header's column model.
		TableColumnModel MyModel = myTable.getTableHeader().getColumnModel();
		return MyModel.getColumn (col);
	}
	
	/**
	 * Bundles a table, its model, the optional scroll pane, the click callback and the owning
	 * window; getPopupMenu uses the owner to retitle a JDialog after filtering.
	 */
	public static class TableWrapper
	{
		public String[] theColumns = null;
		public TableModelImpl myModel;
		public JTable myTable;
		public JScrollPane myScroll;
		public ITableMouseCallback tableCallback;
		public Object dialogOrFrame;
		
		public TableWrapper (Object inDialogOrFrame, ITableMouseCallback inCallback, JFrame parentFrame, final String[] inColumns, boolean canSelect)
		{
			theColumns = inColumns;
			// The model is created before the table so the table's tooltip code can read it.
			myModel = new TableModelImpl (this, inColumns);
			tableCallback = inCallback;
			dialogOrFrame = inDialogOrFrame;

			myTable = new JTable (myModel) 
			{
				// Outside any cell the tooltip is an empty string; cell values are cast to String,
				// so a non-String value throws ClassCastException here.
				public String getToolTipText( MouseEvent e) 
				{
					String tip = null;
					Point p = e.getPoint();
							
					int rowIndex = rowAtPoint(p);
					if ( rowIndex < 0 ) return "";
					int colIndex = columnAtPoint(p);
					if (colIndex < 0) return "";
					
					String myValue = (String) myModel.getValueAt (rowIndex, colIndex);							
				 	if (myValue == null) return "";
					// Wrapping in html and turning line breaks into br tags lets a multi-line
					// value show as several tooltip lines.
					return "<html>" + myValue.toString().replaceAll("\n", "<br>")+"</html>";								
				}								
			};						
			// Back-link that setColumnWidths needs; it must be set before that method is called.
			myModel.setTable (myTable);
			// A null callback is allowed; the listener then only runs handleMouseClick.
			addTableMouseListener (tableCallback, myTable, canSelect);
		}
		
		public JTable getTable ()
		{
			return myTable;
		}
		
		public TableModelImpl getTableModel ()
		{
			return myModel;
		}
		
		/**
		 * Table model with two row lists: allTableList holds every row ever added and tableList
		 * the rows that passed the last filter; both hold the same row arrays, so editing a cell
		 * changes it in both.
		 */
		public class TableModelImpl extends AbstractTableModel 
		{
			/**
			 * Per-column visibility, with column widths saved in columnWidth while a column is
			 * hidden.
			 */
			private boolean[] columnDisplay = null;
			private String[] columnNames = null;
			/**
			 * A null entry means no filter on that column; otherwise it holds the pattern typed in
			 * the Filter menu.
			 */
			private String[] columnFilters = null;
			private int[] columnWidth = null;
			private JTable myTable = null;
			ArrayList tableList = new ArrayList ();
			ArrayList allTableList = new ArrayList ();
			public TableWrapper parentWrapper;
			
			public TableModelImpl (TableWrapper inParent, String[] inColumnNames)
			{
				parentWrapper = inParent;
				columnNames = inColumnNames;
				columnFilters = new String[columnNames.length];
				columnDisplay = new boolean[columnNames.length];
				columnWidth = new int[columnNames.length];
				// Every column starts visible, with no filter and a saved width of 0.
				for (int i=0; i<columnNames.length; i++)
					columnDisplay[i] = true;
			}
			
			public void setTable (JTable inTable)
			{
				myTable = inTable;
			}
			
			public ArrayList getData()
			{
				return tableList;
			}
			
			public void setColumnWidths (int[] colWidths)
			{
				TableColumn column = null;
				// colWidths needs at least as many entries as there are columns, and setTable must
				// have been called first.
				for (int i = 0; i< columnNames.length; i++) 
				{
					column = myTable.getColumnModel().getColumn(i);
					column.setPreferredWidth(colWidths[i]);
				}
			}
			
			public int getColumnCount() 
			{
				return columnNames.length;
			}
		
			public int getRowCount() 
			{
				return tableList.size();
			}
		
			public String getColumnName(int col) 
			{
				return columnNames[col];
			}
		
			public Object getValueAt(int row, int col) 
			{
				// Reads visible rows only; each row is an Object array indexed by model column.
				Object[] myData = (Object[]) tableList.get(row);
				return myData [col];
			}
		
			public void setValueAt(Object value, int row, int col)
			{
				// Any row index at or past the end appends one new row at the end rather than at
				// that index: with 3 rows, setValueAt(v, 7, 0) creates row 3.
				Object[] myData = (row < tableList.size()) ? (Object[]) tableList.get(row) : null;
				if (myData == null)
				{
					myData = new Object[columnNames.length]; 			
					tableList.add (myData);											
					allTableList.add (myData);											
				}
				myData [col] = value;
			}
			
			public Class getColumnClass(int c) 
			{
				// The column type comes from the first visible row's value; an empty table or a
				// null value gives Object.
				if (getRowCount () == 0)
					return Object.class;
				Object val = getValueAt(0, c);	  
				return (val != null) ? val.getClass() : Object.class;
			}
			
			public boolean isCellEditable(int row, int col)
			{
				return true;
			}
			
			/**
			 * Adds to both lists without firing an event or applying filters; callers call
			 * updateTable afterwards, and the row is filtered only at the next reFilter.
			 */
			public void updateDataRow (Object[] myObj)
			{
				tableList.add (myObj);
				allTableList.add (myObj);
			}
			
			public void clearTable ()
			{
				tableList.clear ();
				allTableList.clear ();
				// Fires a change event so the table drops its rows right away.
				updateTable ();
			}
			
			public void updateDataRows (ArrayList newData)
			{
				for (int i=0; i<newData.size(); i++)
				{
					updateDataRow ((Object[]) newData.get(i));
				}
			}
			
			public void updateTable ()
			{
				// Tells the table all rows may have changed, so it rereads counts and values.
				fireTableDataChanged ();
			}
			
			/**
			 * Rebuilds the visible list from allTableList in insertion order, keeping a row only
			 * when every non-null column filter matches its value as judged by doesMatch; values
			 * are cast to String.
			 */
			public void reFilter ()
			{
				ArrayList newList = new ArrayList ();
				for (int i=0; i<allTableList.size(); i++)
				{
					Object[] myObj = (Object[]) allTableList.get(i);							
					boolean isGood = true;
					for (int l=0; l<columnNames.length; l++)
    				{
    					if (columnFilters[l] != null)
						{
    						if (!SetupUtilities.doesMatch ((String) myObj[l], columnFilters[l]))
    						{
    							isGood = false;
    						}
						}
    				}
					if (isGood)
						newList.add (myObj);					
				}
				// Replaces the list object, so a list obtained earlier from getData no longer
				// tracks the table, and any earlier sort of the visible rows is lost.
				tableList = newList;
				updateTable ();
			}
		}
	}
	
	/**
	 * Body clicks run handleMouseClick and then the callback with the model's column names, the
	 * visible rows, and the row and column under the pointer, each -1 when outside the grid.
	 */
	public static void addTableMouseListener (final ITableMouseCallback tCallback, final JTable myTable, final boolean canSelect)
	{
		myTable.addMouseListener (new MouseAdapter ()
		{
			public void mouseClicked (MouseEvent e)
			{
				JTable table = (JTable) e.getSource ();
				handleMouseClick (false, canSelect, table, e);
				if (tCallback != null)
				{
					int row = myTable.rowAtPoint(new Point(e.getX(), e.getY()));
					int col = myTable.columnAtPoint(new Point(e.getX(), e.getY()));
					tCallback.tableCallback (false, ((TableWrapper.TableModelImpl) myTable.getModel()).columnNames, 
										((TableWrapper.TableModelImpl) myTable.getModel()).getData(),
										null, row, col);					
				}
			}
		});
		myTable.getTableHeader ().addMouseListener (new MouseAdapter ()
		{
			public void mouseClicked (MouseEvent e) 
			{
			}
			public void mouseReleased (MouseEvent e) 
			{
				// The header popup opens only when the release event is the platform's popup
				// trigger.
				if (e.isPopupTrigger()) 
				{
					int col = myTable.columnAtPoint(new Point(e.getX(), e.getY()));
					int row = myTable.rowAtPoint(new Point(e.getX(), e.getY()));
					getPopupMenu (col, row, myTable).show(e.getComponent(), e.getX(), e.getY());
				}
			}					
		});
	}
	
	/**
	 * With canSelect true, left clicks return at once so rows can be selected without dialogs;
	 * right clicks, and every click when canSelect is false, open a dialog; header clicks do
	 * nothing.
	 */
	public static void handleMouseClick (boolean isHeader, boolean canSelect, JTable table, MouseEvent e)
	{									   
		if (e == null) return;
		if (canSelect && !SwingUtilities.isRightMouseButton(e)) return;
		
		int row = table.rowAtPoint (new Point (e.getX(), e.getY()));
		int col = table.columnAtPoint (new Point (e.getX(), e.getY()));
		if(!isHeader)
		{
			if (SwingUtilities.isRightMouseButton (e))
			{
				TableWrapper.TableModelImpl myImpl = (TableWrapper.TableModelImpl) table.getModel();
				StringBuffer myBuffer = new StringBuffer ();
				// Builds one name:value line per model column for the clicked row.
				for (int i=0; i<myImpl.columnNames.length; i++)
					myBuffer.append (myImpl.columnNames[i]+":"+myImpl.getValueAt (row, i)+"\n");
				if (myBuffer.toString().length() > 0)
					displayEditorDialog ("Current Row", myBuffer.toString(), 500,300);
			}
			else
			{
				// Shows the clicked cell's text only when the row is valid and the value is
				// neither null nor empty.
				String value = (row >= 0 && table.getModel().getValueAt (row, col) != null) ? table.getModel().getValueAt (row, col).toString() : null;
				if (value != null && value.length() > 0)
					displayEditorDialog ("Current Value", value, 500,300);
			}
		}
	}
		
	/**
	 * The popup switch acts on each label's position in this array, so inserting or reordering
	 * entries changes which action runs; a "-" entry would become a separator.
	 */
	public static final String[] headerOptions = {"Instances", "Filter", "Sort", "Columns", "Export"};
	public static JPopupMenu getPopupMenu (final int col, final int row, final JTable myTable)
	{
		JPopupMenu myPopup = new JPopupMenu ();
		ActionListener menuListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// Looks up the index of the chosen label in headerOptions.
				int Index = SetupUtilities.getIndexFromSelection (ae.getActionCommand(), headerOptions);				
				switch (Index)
				{
					case 0: // look for unique instances
					{
						// Counts each distinct value of the clicked column across the visible
						// rows, then shows rows of value and count, sorted by doSort on the count
						// column, in a new table dialog.
						ArrayList myList = ((TableWrapper.TableModelImpl) myTable.getModel()).getData ();
						HashMap myMap = new HashMap ();
						String keyObject = null;
						for (int i=0; i<myList.size(); i++)
						{
							keyObject = (String) myTable.getModel().getValueAt(i,col);
							SetupUtilities.incrementMap (myMap, keyObject);							
						}		
						ArrayList newList = new ArrayList ();
						String colName = ((TableWrapper.TableModelImpl) myTable.getModel()).columnNames[col];
						Object[] myObject = null;
						for (Iterator iterator = myMap.keySet().iterator(); iterator.hasNext();)
						{
							myObject = new Object[2];
							String theKey = (String) iterator.next();
							myObject[0] = theKey;
							myObject[1] = myMap.get(theKey).toString();
							newList.add (myObject);
						}
						SetupUtilities.doSort (true, newList, 1);
						displayTableDialog(defaultFrame, 
										null,
	                               		null,
	                               		newList.size()+" Unique Instances of "+colName,
										newList,
	     								new String[]{"Instance", "Count"},
	     								500,
	     								400);
						break;
					}
					case 1: // filter
					{
						TableWrapper.TableModelImpl myImpl = (TableWrapper.TableModelImpl) myTable.getModel();
						// The current filter is offered as the default text; null input leaves
						// everything unchanged.
						String myInput = getInputDialog ("Please type in filter expression (regex)", 
														"Filter Column Data",
														null,
														myImpl.columnFilters[col]); 
						if (myInput == null) return;
						TableColumn myColumn = ExtUIUtilities.getColumn (myTable, col);	
						// Empty input clears the column's filter and restores its plain header;
						// other input is stored and the header name is coloured blue to flag an
						// active filter.
						if (myInput.length() == 0)
						{
							myColumn.setHeaderValue (myImpl.columnNames[col]);
							myImpl.columnFilters[col] = null;
							myImpl.reFilter();
						}
						else
						{
							myImpl.columnFilters[col] = myInput;	
							myColumn.setHeaderValue (createHtmlColorString (myImpl.columnNames[col], "blue"));
							myImpl.reFilter();
						}
						
						// The header is repainted as well because its value changed, not just the
						// rows.
						myTable.repaint ();
						myTable.getTableHeader().repaint ();
						
						// Only a JDialog owner gets the new row count in its title; a JFrame owner
						// keeps its title.
						if (myImpl.parentWrapper.dialogOrFrame instanceof JDialog)
							((JDialog) myImpl.parentWrapper.dialogOrFrame).setTitle ("Items ("+myImpl.getRowCount()+" rows)");						
				   		break;								
					}
					case 2: // sort - use ascending only
					{
						TableWrapper.TableModelImpl myImpl = (TableWrapper.TableModelImpl) myTable.getModel();
						ArrayList myList = myImpl.getData();	
						String colName = myImpl.columnNames[col];
						// Sorts the visible rows in place, ascending; allTableList keeps insertion
						// order, so the next reFilter undoes the sort.
						SetupUtilities.doSort (true, myList, col);
						myImpl.updateTable();
						break;
					}
					case 3: // choose visible columns
					{
						TableWrapper.TableModelImpl myImpl = (TableWrapper.TableModelImpl) myTable.getModel();
						boolean[] theResults = UIUtilities.getCheckBoxDialog ("Please select columns to display", 
														"Column Selections",
														myImpl.columnNames,
														myImpl.columnDisplay);
						// A null result from the check box dialog leaves column visibility
						// unchanged.
						if (theResults == null) return;
						myImpl.columnDisplay = theResults;
						for (int i=0; i<theResults.length; i++)
						{
							TableColumn myColumn = ExtUIUtilities.getColumn (myTable, i);	
							if (theResults[i])
							{
								// Only a column currently collapsed to width 0 is restored: a
								// saved width of 80 gives min 80, preferred 80 and max 800.
								if (myColumn.getPreferredWidth() == 0)
								{
									myColumn.setMaxWidth (10*myImpl.columnWidth[i]);
									myColumn.setMinWidth (myImpl.columnWidth[i]);
									myColumn.setPreferredWidth(myImpl.columnWidth[i]);
								}
							}
							else
							{
								if (myColumn.getPreferredWidth() != 0)
								{
									// Saves the current width for later restoring; the minimum is
									// lowered before the maximum because TableColumn does not let
									// the maximum go below the minimum.
									myImpl.columnWidth [i] = myColumn.getPreferredWidth();									
									myColumn.setMinWidth (0);
									myColumn.setMaxWidth (0);
									myColumn.setPreferredWidth (0);
								}
							}
						}
				   		myTable.repaint ();
						myTable.getTableHeader().repaint ();
						break;
					}
					case 4: // export
					{
						// Starts in the user's home directory; a null result cancels the export.
						String toSave = UIUtilities.fileSelection ("Export CSV File", System.getProperty("user.home"), 
													null, true);
						if (toSave == null) break;
						TableWrapper.TableModelImpl myImpl = (TableWrapper.TableModelImpl) myTable.getModel();
						ArrayList myList = myImpl.getData ();
						StringBuffer myBuffer = new StringBuffer ();
						// The header and every visible row, in their current order, are joined
						// with the "$$$" delimiter, one line each.
						myBuffer.append (SetupUtilities.makeDelimitString (myImpl.columnNames, "$$$")+"\n");
						for (int i=0; i< myList.size(); i++)
							myBuffer.append (SetupUtilities.makeDelimitString (SetupUtilities.convertToString ((Object[]) myList.get (i)), "$$$")+"\n");
						try
						{
							// Write failures are reported in an error dialog rather than thrown.
							SetupUtilities.writeToFile (toSave, myBuffer.toString());
							UIUtilities.getMessageDialog ("Created Export File", "Done", JOptionPane.INFORMATION_MESSAGE);
						}
						catch (Exception e)
						{
							UIUtilities.getMessageDialog (e.toString(), "Error Exporting to "+toSave, JOptionPane.ERROR_MESSAGE);
						}							
						break;
					}
				}
			}
		}; 
		// Lets the popup be drawn inside the window instead of in its own heavyweight window.
		myPopup.setLightWeightPopupEnabled (true);		
		for (int i=0; i<headerOptions.length; i++)
		{
			if (!headerOptions[i].equals ("-"))
			{
				JMenuItem theItem = new JMenuItem (headerOptions[i]);
				theItem.addActionListener (menuListener);
				myPopup.add (theItem);
			}
			else
			{
				myPopup.addSeparator ();
			}
		}
		
        
        return myPopup;		
	}	
	
	public static void clearTable (JTable myTable)
	{
		((TableWrapper.TableModelImpl) myTable.getModel()).clearTable();
	}

	/**
	 * SelectType decides selection: null disables row selection and makes left clicks open value
	 * dialogs, "M" or "MULTI" allow several intervals, any other value a single row. A scroll pane
	 * is made only when width is at least 0; otherwise myScroll stays null.
	 */
	public static TableWrapper getTablePanel (Object dialogOrFrame, ITableMouseCallback tableCallback, JFrame parentFrame, String [] columns, ArrayList theData, 
													int cellHeight, String SelectType, int[] Selected, int width, int height) 
	{		
		TableWrapper myTableUtil = new TableWrapper (dialogOrFrame, tableCallback, parentFrame, columns, !(SelectType == null));
		JTable myTable = myTableUtil.getTable();
		
		if (cellHeight != 0)
			myTable.setRowHeight (cellHeight);
			
		myTable.setRowSelectionAllowed ((SelectType == null ? false : true));
		boolean multiSelect = false;
		if (SelectType != null)
		{
			// The assignment records the multi-select choice while testing it.
			if(multiSelect = (SelectType.equals ("M") || SelectType.equals ("MULTI")))
			{
				myTable.setSelectionMode (ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			}
			else
			{
				myTable.setSelectionMode (ListSelectionModel.SINGLE_INTERVAL_SELECTION);
				// The second call overrides the first, so any value other than "M" or "MULTI"
				// gives single-row selection.
				myTable.setSelectionMode (ListSelectionModel.SINGLE_SELECTION);
			}			
		}
		JScrollPane contentScrollPane = null;
		if (width >= 0)
		{
			// Uses the UIUtilities version of attachScrollPane, with width and height passed
			// through.
			contentScrollPane = UIUtilities.attachScrollPane (myTable, width, height);
			myTableUtil.myScroll = contentScrollPane;
		}
		
		// All rows are loaded and then one change event is fired.
		if (theData != null && theData.size() > 0)
		{
			myTableUtil.getTableModel().updateDataRows (theData);	
			myTableUtil.getTableModel().updateTable ();
		}
		
		// Runs after loading because the data-change event clears any selection made before it.
		if (SelectType != null && Selected != null)
		{
			for (int i=0;i<Selected.length;i++)
			myTable.addRowSelectionInterval(Selected[i],Selected[i]);		
		}
		return myTableUtil;
	}
	
	public static int[] displayTableDialog (JFrame ParentFrame, 
										String SelectType,
	                               		int[]  Selected,
	                               		String Title,
										ArrayList theData,
	     								String [] columns,
	     								int width,
	     								int height)
 	{
		// Passes 0 as cellHeight, which keeps the table's default row height.
		return displayTableDialog (ParentFrame, SelectType,	Selected, Title, theData, columns, width, height, 0);
	}
	
	public static int[] displayTableDialog (String SelectType,
		 								int[]  Selected,
		 								String Title,
		 								ArrayList theData,
		  							    String [] columns,
		  							 	int width,
		  							 	int height)
  	{
		// No parent frame and default row height.
		return displayTableDialog (null, SelectType,	Selected, Title, theData, columns, width, height, 0);
	}
	
	public static int[] displayTableDialog (final String SelectType,
	 								 final int[]  Selected,
	 								 final String Title,
	 								 final ArrayList theData,
	  							     final String [] columns,
	  							 	 final int width,
	  							 	 final int height,
	  							 	 final int cellHeight)
  	{
		// No parent frame, with a caller-chosen row height.
		return displayTableDialog (null, SelectType,	Selected, Title, theData, columns, width, height, cellHeight);
	}

	/**
	 * Shows the rows in a dialog titled with the row count and returns the selected view row
	 * indices after Ok; Cancel or closing the window leaves the result null, and Ok with nothing
	 * selected gives an empty array.
	 */
	public static int[] displayTableDialog (final JFrame ParentFrame, 
										final String SelectType,
	                               		final int[]  Selected,
	 									final String Title,
										final ArrayList theData,
	                   					final String [] columns,
	                   					final int width,
	                   					final int height,
	                   					final int cellHeight)
	{
	 	// One-element array so the anonymous listener can store the result in a captured final
	 	// variable.
	 	final Object[] returnObject = new Object[1];
		final JDialog EditDialog = UIUtilities.getDialog (ParentFrame, Title+" ("+theData.size()+" rows)", true);

		JPanel MasterPanel = UIUtilities.getGroupPanel("");
		
		
		final TableWrapper myTableUtil = getTablePanel (EditDialog, null, ParentFrame, columns, theData, cellHeight,
												SelectType, Selected, width, height);
		final JTable myTable = myTableUtil.getTable ();
		
		// Adds myScroll, which exists only because callers pass a width of at least 0.
		MasterPanel.add (myTableUtil.myScroll,
								UIUtilities.applyGridCoordFillHV (0, 0));
		
		
		// The extra select buttons appear only for SelectType "MULTI"; getTablePanel enables
		// multiple selection for both "M" and "MULTI".
		String[] ExitButtons = (SelectType != null && SelectType.equals ("MULTI") ?
								new String [] {"Ok", "Cancel", "Print", "SelectAll", "ClearAll"} :
								new String [] {"Ok", "Cancel", "Print"}
							);
		ActionListener ExitListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{		
				int Index = SetupUtilities.getIndexFromSelection (ae.getActionCommand(), ExitButtons);							
				
				switch (Index)
				{
					case 0: 
						// The selection is read before the dialog is disposed.
						int[] selections = myTable.getSelectedRows();
						EditDialog.dispose ();	
						returnObject[0] = selections;
						return;
					case 1:
						EditDialog.dispose ();		
						return;
					case 2:
						try
						{
							// Printing errors are reported in a dialog and leave the table dialog
							// open.
							myTable.print();
						}
						catch (Exception e)
						{
							UIUtilities.getMessageDialog (e.toString(),
														  "Error Printing",
														  JOptionPane.ERROR_MESSAGE);	 		
						}
						break;
					case 3:
						myTable.selectAll();
						return;
					case 4:
						myTable.clearSelection();
						return;
					default:
						break;
				}
			}
		};
		
		ArrayList exitButtonList = new ArrayList ();
		getExitPanel (MasterPanel, exitButtonList, 0, 1, ExitButtons, null, ExitListener);
		// Ok, the first button, becomes the default button so Enter confirms.
		setDefaultButton (EditDialog, (JButton) exitButtonList.get (0));
		
		UIUtilities.displayDialog (EditDialog, MasterPanel);
		// The result is read right after displayDialog returns, so it reflects Ok only if that
		// call waits until the dialog closes.
		return (int[]) returnObject[0];
	}
	
	/*
		JACS Public Methods - table
	*/

	public static interface ITableMouseCallback
	{
		/**
		 * Called after each body click with column names, the visible row list, a null selected
		 * value, and the clicked row and column; the shown callers always pass false for isHeader.
		 */
		public void tableCallback (boolean isHeader, String[] columnNames, 
										ArrayList data, String selected, 
											int row, int col);
	}
	
	/**
	 * Reacts only to clicks in the column named "Code": it takes that row's "Source" value, builds
	 * a path under WrittenClasses with the platform separator, substitutes it for $CLASS$ in the
	 * command template and launches the result.
	 */
	public static class Callback implements ITableMouseCallback
	{
		/**
		 * Command template in which $CLASS$ is replaced by the class file path.
		 */
		String decompileCommand = null;
		
		public Callback (String inDecompileCommand)
		{
			decompileCommand = inDecompileCommand;
		}
		
		public void tableCallback (boolean isHeader, String[] columnNames, ArrayList data, String selected, int row, int col)
		{
			if (columnNames [col].equals ("Code"))
			{
				int index = SetupUtilities.getIndexFromSelection ("Source", columnNames);							
				Object[] myData = (Object[]) data.get (row);
				String theClass = "WrittenClasses/"+myData[index];
				theClass = theClass.replace ("/", File.separator);
				String theCommand = SetupUtilities.replaceString (decompileCommand, "$CLASS$", theClass);
				// The path is relative to the working directory; if the file is missing an error
				// dialog explains how to have it written, and nothing is launched.
				if (!(new File (theClass)).exists())
				{
					UIUtilities.getMessageDialog ("Error Launching Decompiler - class "+theClass+" does not exist, please add \"write\" to the Dissassembler options to have this file written out",
														  "Error launching Decompiler",
														  JOptionPane.ERROR_MESSAGE);	 		
					return;
				}
				// launchProcess reports failure through its return value, which is shown in an
				// error dialog.
				if (!SetupUtilities.launchProcess (theCommand, false, null))
				{
					UIUtilities.getMessageDialog ("Error Launching Decompiler using command=> "+theCommand,
														  "Error launching Decompiler",
														  JOptionPane.ERROR_MESSAGE);	 		
					return;
				}
			}
		}
	}
	
	/**
	 * Builds the results frame and appends to myList, in order, the operations area, the error
	 * area, the table panel, the JTable and the status label, so callers find them by position.
	 * JACSStatus[0] is the shared run flag that Abort clears; the frame is returned packed and
	 * centred but not shown here.
	 */
	public static JFrame displayClassScanner (final String decompileCommand, 
											final ArrayList myList, 
											final boolean[] JACSStatus,
											String Title, 
											String HTMLText, 
											int width, 
											int height,
											IResourceManager resourceManager)
	{
		final JFrame displayFrame = UIUtilities.getFrame (false, Title,"logo.gif");
		
		JPanel MasterPanel = getGroupPanel("");
		
		// Scan Results Display Panel
		JPanel textPanel = getGroupPanel ("Operations");
		final JTextArea MyOpPane = new JTextArea ();
		// The operations area is fixed at 150 pixels high and the error area at 100, with the
		// caller's width.
		JScrollPane opScrollPane = attachScrollPane (MyOpPane, width, 150);
		myList.add (MyOpPane);
		textPanel.add (opScrollPane, applyGridCoordFillHV (0, 0));
	
		// Error text panel
		JPanel errorPanel = getGroupPanel ("Errors");
		final JTextArea MyErrorPane = new JTextArea ();
		MyErrorPane.setForeground (Color.red);
		JScrollPane errorScrollPane = attachScrollPane (MyErrorPane, width, 100);
		myList.add (MyErrorPane);
		errorPanel.add (errorScrollPane, applyGridCoordFillHV (0, 0));
		
		JPanel postPanel = getGroupPanel ("Options");
		ExtUIUtilities theUtil = new ExtUIUtilities();
		// One check box labelled "Test2", in a panel that is then hidden, so users cannot change
		// it.
		JCheckBox[] myPost = theUtil.getCheckBoxGroup (postPanel, new String[] {"Test2"}, 0);
		postPanel.setVisible (false);
		
		JPanel tablePanel = getGroupPanel ("Results Table");
		myList.add (tablePanel);
		String[] columns = new String [] {"Package", "Class", "Attributes", "Jar", "Version", "Source", "Constructor",
										"SuperClass", "Annotations", "Interfaces", "Fields", "Methods", "Method Annotations",
										"Pool","Code"};
		// No selection type, so left clicks open cell value dialogs; the table starts empty and
		// gets the height left after 250 pixels for the other panels.
		TableWrapper myWrapper = getTablePanel (displayFrame, new Callback (decompileCommand), null,
										  columns, new ArrayList (), 0,null, new int[] {}, width, height-250);
		myList.add (myWrapper.getTable());
		tablePanel.add(myWrapper.myScroll, applyGridCoordFillHV(0, 0));	
		
		MasterPanel.add (textPanel, applyGridCoordFillHV (0,0));
		MasterPanel.add (errorPanel, applyGridCoordFillHV (0,1));
		MasterPanel.add (tablePanel, applyGridCoordFillHV (0,2));
		MasterPanel.add (postPanel, applyGridCoordFillHV (0,3));		
		
		String[] ExitButtons = new String [] {"Close", "Print", "Clear", "Abort"}; 
		
		ActionListener ExitListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{		
				int Index = SetupUtilities.getIndexFromSelection (ae.getActionCommand(), ExitButtons);							
				switch (Index)
				{
					case 0: 
						displayFrame.dispose();
						break;
					case 1:
						try
						{
							// Printing errors here are swallowed silently.
							myWrapper.getTable().print();
						}
						catch (Exception e){}
						break;		
					case 2:
						// Clear empties the table rows and both text areas.
						myWrapper.getTableModel().clearTable();
						MyOpPane.setText ("");
						MyErrorPane.setText ("");
						break;
					case 3: // Abort clears the run status and closes the frame
						JACSStatus[0] = false;		
						try
						{
							// After the flag is cleared this listener keeps the event thread
							// waiting five seconds before closing the frame.
							Thread.sleep (5000);
						}
						catch (Exception e) {}
						displayFrame.dispose();
						break;
					default:
						break;
				}
			}
		};
		
		// The status panel list holds the label at index 0 and the component to place at index 1;
		// its text starts as the current date and time.
		ArrayList statusComponentList = UIUtilities.getStatusPanel (new Date ().toString());		
		MasterPanel.add ((JComponent) statusComponentList.get(1),
								UIUtilities.applyGridCoordFillH (0, 4));
		
		ArrayList exitButtonList = new ArrayList ();
		// Buttons go on row 5, under the status row.
		getExitPanel (MasterPanel, exitButtonList, 0, 5, ExitButtons, null, ExitListener);		

		// Status label is handed back to the caller through myList
		JLabel statusLabel = (JLabel) statusComponentList.get(0);
		myList.add (statusLabel);
		
		// Close is the default button.
		UIUtilities.setDefaultButton (displayFrame, (JButton) exitButtonList.get (0));		
		// Puts the master panel in the frame, then packs and centres it.
		displayFrameLater (displayFrame, MasterPanel);		
		
		
		if (myPost[0].isSelected())
		{
			
		}
		return displayFrame;
	}
}
