/*
 * Builds Swing forms, dialogs and progress indicators from static helpers. Most builders create a
 * component, place it in a parent panel with GridBagConstraints from initGrid or its
 * applyGridCoord variants, and return it, so callers keep the reference to read values later. The
 * dialog helpers assemble a master panel and a button row whose listener fills a final array or
 * buffer before disposing; the modal display blocks until then, and the method returns what was
 * filled. Static state is shared across calls: defaultFrame owns the dialogs, defaultImageDir
 * prefixes icon paths and useExtLayout redirects constraint creation, so these must be set before
 * the builders that read them. Monitors, the splash screen and frame display wait through
 * background threads or one second polling loops.
 */
package com.melsaro.opal.javaprobe.utilitiesV5;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.ProgressMonitor;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.JTextComponent;
import javax.swing.text.html.HTMLEditorKit;

public class UIUtilities {
  /**
   * The protected constructor lets a subclass create an instance, which the instance methods need;
   * CustomMonitor and SplashScreen are inner classes and so can only be created through an
   * enclosing instance.
   */
  protected UIUtilities() {
  }

  /**
   * Owner passed to every dialog, option pane and file chooser that uses it; null until
   * setDefaultFrame or getFrame(true, ...) assigns it, and while null those windows are built with
   * a null owner.
   */
  public static JFrame defaultFrame = null;

  /**
   * Relative by default, so icon files resolve against the process working directory.
   */
  public static String defaultImageDir = ".";

  public static void setDefaultImageDir(String inImage) {
    defaultImageDir = inImage;
  }

  /**
   * The path is the directory, the platform separator and the name; with the default "." and
   * "logo.gif" on a system using "/", it is "./logo.gif".
   */
  public static ImageIcon getImageIcon(String inImage) {
    return new ImageIcon(defaultImageDir + File.separator + inImage);
  }

  public static String getImageIconName(String inImage) {
    return defaultImageDir + File.separator + inImage;
  }

  /**
   * When true, initGrid hands constraint creation to ExtUIUtilities.initGrid, which changes every
   * applyGridCoord helper and everything built on them.
   */
  public static boolean useExtLayout = false;

  /**
   * Catagory indicator for grouping text fields
   */
  public final static String CAT_IND = "::";

  // constants for fine tuned control of text field behavior
  public final static int TFD_ATTRIBUTE_PASSWORD = 0x0001;     // specify if this field is password
  /**
   * Each flag is its own bit so they can be combined with OR; PASSWORD | NOT_REQUIRED is 0x0003,
   * an optional password field. A field without NOT_REQUIRED is required: getTextFieldPanel
   * prefixes its label with an asterisk and the Ok handler in getTextFieldDialog rejects it when
   * empty.
   */
  public final static int TFD_ATTRIBUTE_NOT_REQUIRED = 0x0002; // specify if not required to have info
  public final static int TFD_ATTRIBUTE_BROWSE = 0x0004;       // specify if a browse dialog shoud be shown
  /**
   * With this bit the field name must carry its size as "Label:width:height", which
   * getTextFieldPanel splits and parses.
   */
  public final static int TFD_ATTRIBUTE_AREA = 0x0008;         // specify a Text Area (specified with fixed scroll sizes)
  public final static int TFD_ATTRIBUTE_DISABLED = 0x0010;     // specify if the field should be disabled


  /**
   * A one way switch: nothing here sets useExtLayout back to false, so it affects every form built
   * afterwards.
   */
  public static void useExtUILayout() {
    useExtLayout = true;
  }

  public static void applyGrid(JPanel MasterPanel) {
    applyGrid(MasterPanel, 0, 0);
  }

  /**
   * Replaces the panel's layout with a new GridBagLayout, so components added to it should be
   * given GridBagConstraints such as those from initGrid.
   */
  public static void applyGrid(JPanel MasterPanel, int GridXCells, int GridYCells) {
    MasterPanel.setLayout(new GridBagLayout());
  }

  /**
   * Only ipadx is set, which widens the component by howMuch pixels; gridx and gridy stay at their
   * RELATIVE defaults, so the cell follows the previously added component.
   */
  public static GridBagConstraints addGridSpace(int howMuch) {
    GridBagConstraints itemConstraints = new GridBagConstraints();
    itemConstraints.ipadx = howMuch;
    return itemConstraints;
  }

  /**
   * Base for the placement helpers: insets of 10 pixels on top, left and right and 0 at the bottom
   * space rows apart, and weights of 1 share any extra panel space among all cells.
   */
  public static GridBagConstraints initGrid(int x, int y) {
    // if marked to use the extreme layout
    if (useExtLayout == true) {
      return ExtUIUtilities.initGrid(x, y);
    }
    // proceed if the simple layout
    GridBagConstraints itemConstraints = new GridBagConstraints();
    itemConstraints.gridx = x;
    itemConstraints.gridy = y;
    itemConstraints.insets = new Insets(10, 10, 0, 10);
    itemConstraints.weightx = 1;
    itemConstraints.weighty = 1;
    return itemConstraints;
  }

  public static GridBagConstraints applyGridCoordFillH(int x, int y) {
    // Anchored west and stretched in both directions, so the result matches applyGridCoordFillHV.
    GridBagConstraints itemConstraints = initGrid(x, y);
    itemConstraints.anchor = GridBagConstraints.WEST;
    itemConstraints.fill = GridBagConstraints.BOTH;
    return itemConstraints;
  }

  public static GridBagConstraints applyGridCoordNoFill(int x, int y) {
    // NONE keeps the component at its preferred size; WEST pins it to the left edge of a wider
    // cell, which keeps labels and fields aligned in columns.
    GridBagConstraints itemConstraints = initGrid(x, y);
    itemConstraints.anchor = GridBagConstraints.WEST;
    itemConstraints.fill = GridBagConstraints.NONE;
    return itemConstraints;
  }

  public static GridBagConstraints applyGridCoordFillHV(int x, int y) {
    GridBagConstraints itemConstraints = initGrid(x, y);
    itemConstraints.anchor = GridBagConstraints.WEST;
    itemConstraints.fill = GridBagConstraints.BOTH;
    return itemConstraints;
  }

  /**
   *  Overrides the preferred width and/or height; values of 0 or less are left unchanged.
   */
  public static void changePrefSize(JComponent BasedOn, int MaxW, int MaxH) {
    // Example: a preferred size of 200x30 with changePrefSize(c, 0, 100) becomes 200x100, the
    // width being kept because MaxW is 0.
    Dimension MySize = BasedOn.getPreferredSize();
    if (MaxH > 0) {
      MySize.height = MaxH;
    }
    if (MaxW > 0) {
      MySize.width = MaxW;
    }
    BasedOn.setPreferredSize(MySize);
  }


  /**
   *  Overrides the width and/or height; values of 0 or less are left unchanged.
   */
  public static void changeSize(JComponent BasedOn, int MaxW, int MaxH) {
    // Starts from the current size, which is 0x0 before the component has been laid out; a
    // parent's layout manager can reset this size on its next layout pass.
    Dimension MySize = BasedOn.getSize();
    if (MaxH > 0) {
      MySize.height = MaxH;
    }
    if (MaxW > 0) {
      MySize.width = MaxW;
    }
    BasedOn.setSize(MySize);
  }


  /**
   *  Builds a panel of labelled fields. Field names prefixed with "group::" are placed in
   *  a titled sub panel per group; the created components are added to Fields.
   */
  public static JPanel getTextFieldPanel(int cols, ArrayList Fields, String Heading, String[] FieldNames, int[] attributes) {
    // Starts with a titled panel; the titled border shows Heading even when it is an empty string.
    JPanel FieldPanel = getGroupPanel(Heading);

    HashMap groupHash = new HashMap();
    // Only the first name decides whether categories are used, and an empty FieldNames array
    // throws ArrayIndexOutOfBoundsException here.
    boolean hasCat = FieldNames[0].indexOf(CAT_IND) >= 0;
    if (hasCat) {
      // With categories the outer panel has no border, so Heading is not shown; each group
      // supplies its own titled border instead.
      FieldPanel = getGroupPanel();
    }

    JPanel currentPanel = null;
    String groupName = null;

    for (int i = 0; i < FieldNames.length; i++) {
      // A name such as "Server::Host" gives group "Server" and label "Host"; the array entry is
      // rewritten in place, so the caller's FieldNames lose their group prefix.
      int grouped = FieldNames[i].indexOf(CAT_IND);
      if (grouped >= 0) {
        groupName = FieldNames[i].substring(0, grouped);
        FieldNames[i] = FieldNames[i].substring(grouped + CAT_IND.length());
        // Each group panel is created once and reused through groupHash, so fields of the same
        // group land together even when their names are not adjacent.
        currentPanel = (JPanel) groupHash.get(groupName);
        if (currentPanel == null) {
          currentPanel = getGroupPanel(groupName);
          groupHash.put(groupName, currentPanel);
          // New groups stack in column 0 in order of first appearance: the first group created
          // goes to row 0, the second to row 1.
          FieldPanel.add(currentPanel, applyGridCoordNoFill(0, groupHash.size() - 1));
        }
      } else {
        // Names without "::" go straight into the outer panel.
        currentPanel = FieldPanel;
      }


      // mark required fields with an asterisk
      if ((attributes != null) && ((attributes[i] & TFD_ATTRIBUTE_NOT_REQUIRED) == 0)) {
        FieldNames[i] = "*" + FieldNames[i];
      }

      JTextComponent myField = null;

      // translate to a password field
      if ((attributes != null) && ((attributes[i] & TFD_ATTRIBUTE_PASSWORD) != 0)) {
        // The row is the panel's current component count; each labelled helper adds a label and a
        // field, so successive fields get rows 0, 2, 4 and the odd rows stay empty and take no
        // height.
        Fields.add(myField = getPasswordField(cols, currentPanel, FieldNames[i], currentPanel.getComponents().length));
      }
      // translate to a text area
      else if ((attributes != null) && ((attributes[i] & TFD_ATTRIBUTE_AREA) != 0)) {
        // Example: "Notes:300:100" with the asterisk already added is "*Notes:300:100", giving
        // label "*Notes" and a 300x100 scroll pane; a missing or non-numeric size throws
        // ArrayIndexOutOfBoundsException or NumberFormatException.
        String args[] = FieldNames[i].split(":");
        Fields.add(myField = getTextArea(true, currentPanel, args[0], currentPanel.getComponents().length, Integer.parseInt(args[1]), Integer.parseInt(args[2])));
      }
      // translate to a text field
      else {
        // Each field is appended to Fields in the order of FieldNames, one entry per name, which
        // getTextFieldDialog relies on to pair fields with defaults and results.
        Fields.add(myField = getTextField(cols, currentPanel, FieldNames[i], currentPanel.getComponents().length));
      }

      // set a browse dialog attached the right mouse click
      if ((attributes != null) && ((attributes[i] & TFD_ATTRIBUTE_BROWSE) != 0)) {
        // setBrowseOnClick only acts on JTextField instances, so the browse bit has no effect on
        // password fields' mouse handling beyond that check and none on text areas.
        setBrowseOnClick(myField);
      }

      // set disabled if needed
      if ((attributes != null) && ((attributes[i] & TFD_ATTRIBUTE_DISABLED) != 0)) {
        // A disabled field is still added to Fields, so its text, such as a default, can be read
        // back.
        myField.setEnabled(false);
      }
    }
    return FieldPanel;
  }

  public static JPanel getMasterPanel() {
    // master panel
    JPanel ThePanel = new JPanel();
    // Same as getGridPanel and getGroupPanel(): a plain JPanel with GridBagLayout.
    applyGrid(ThePanel);
    return ThePanel;
  }

  public static JPanel getGridPanel() {
    JPanel ThePanel = new JPanel();
    applyGrid(ThePanel);
    return ThePanel;
  }

  public static JPanel getGridPanelTest(int rows, int cols) {
    JPanel ThePanel = new JPanel();
    // GridLayout fills its cells in the order components are added, so components for this panel
    // are added without constraints.
    ThePanel.setLayout(new java.awt.GridLayout(rows, cols));
    return ThePanel;
  }

  public static JScrollPane getPanelWithScroll() {
    // The empty panel keeps JPanel's default FlowLayout; callers reach it through
    // getViewport().getView().
    return attachScrollPane(new JPanel(), 0, 0);
  }

  public static JPanel getGroupPanel(String Title) {
    Border TheBorder = null;

    // changePanelTitleWithRepaint casts the border back to TitledBorder, which works for panels
    // built here.
    TheBorder = BorderFactory.createTitledBorder(Title);
    JPanel GroupPanel = new JPanel();
    applyGrid(GroupPanel);
    GroupPanel.setBorder(TheBorder);
    return GroupPanel;
  }

  public static JPanel getGroupPanel() {
    JPanel GroupPanel = new JPanel();
    applyGrid(GroupPanel);
    return GroupPanel;
  }

  public static JPanel getGroupPanel(String Title, JPanel parentPanel, int Col, int Row) {
    JPanel thePanel = getGroupPanel(Title);
    // The new group panel fills its whole cell in the parent, stretched both ways.
    parentPanel.add(thePanel, applyGridCoordFillHV(Col, Row));
    return thePanel;
  }

  /**
   *  Adds a row of buttons (with optional icons) to the parent panel; the created buttons
   *  are collected in theButtons when it is not null.
   */
  public static JPanel getExitPanel(JPanel parentPanel, ArrayList theButtons, int Col, int Row, String[] Buttons, String[] theIcons, ActionListener Listener) {
    // Buttons sit in row 0 of their own panel at columns 0, 1, 2 in array order; when theIcons is
    // not null it must be at least as long as Buttons. Each button's action command is its label,
    // which the shared Listener compares against.
    JPanel ExitPanel = new JPanel();
    applyGrid(ExitPanel);
    for (int i = 0; i < Buttons.length; i++) {
      JButton ThisButton = theIcons != null ? new JButton(Buttons[i], getImageIcon(theIcons[i])) : new JButton(Buttons[i]);
      ExitPanel.add(ThisButton, applyGridCoordFillHV(i, 0));
      ThisButton.addActionListener(Listener);
      if (theButtons != null) {
        theButtons.add(ThisButton);
      }
    }
    parentPanel.add(ExitPanel, applyGridCoordFillHV(Col, Row));
    return ExitPanel;
  }

  public static JComboBox getComboBox(JPanel parentPanel, String Label, int Row, String[] Choices, String Default) {
    // JComboBox selects the first choice when built from an array.
    JComboBox MyBox = new JComboBox(Choices);
    addComponentWithLabel(parentPanel, Label, MyBox, Row);
    return MyBox;
  }

  public static JPasswordField getPasswordField(int cols, JPanel parentPanel, int Row) {
    // No label is added; the field goes to column 0 of the given row.
    JPasswordField MyTextField = new JPasswordField(cols);
    parentPanel.add(MyTextField, applyGridCoordNoFill(0, Row));
    return MyTextField;
  }

  public static JPasswordField getPasswordField(int cols, JPanel parentPanel, String Label, int Row) {
    JPasswordField MyTextField = new JPasswordField(cols);
    addComponentWithLabel(parentPanel, Label, MyTextField, Row);
    return MyTextField;
  }

  /**
   * This method returns a password from a simple dialog
   * 
   * @return the password entered
   */
  public static char[] getPasswordDialog() {
    // Shown with a null parent; the char array is returned rather than a String, and Cancel or
    // closing the dialog gives null.
    JPasswordField pwd = new JPasswordField(20);
    int action = JOptionPane.showConfirmDialog(null, pwd, "Enter Password", JOptionPane.OK_CANCEL_OPTION);
    if (action == JOptionPane.OK_OPTION) {
      return pwd.getPassword();
    } else {
      return null;
    }
  }

  public static boolean isEmpty(JPasswordField myField) {
    // The text is not trimmed, so a field holding only spaces counts as not empty.
    return (myField.getText().length() == 0);
  }

  /**
   *  Enables each text field only while its matching button is selected.
   */
  public void addSyncTextListenerForButtons(final AbstractButton[] theButtons, final JTextField[] theTextFields) {
    // One listener serves all buttons and re-syncs every pair on each click, so a button
    // deselected by a group change also disables its field.
    ActionListener syncButtonListener = new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent ae) {
        syncTextFieldWithButtons(theButtons, theTextFields);
      }
    };
    for (int i = 0; i < theButtons.length; i++) {
      theButtons[i].addActionListener(syncButtonListener);
    }
  }


  public void syncTextFieldWithButtons(AbstractButton[] theButtons, JTextField[] theTextPath) {
    // The arrays are paired by index; theTextPath must be at least as long as theButtons.
    for (int i = 0; i < theButtons.length; i++) {
      theTextPath[i].setEnabled(theButtons[i].isSelected());
    }
  }


  public static JTextField[] getTextFieldGroup(int count, int cols, JPanel parentPanel, int col, int Row) {
    // Fields go in column col on consecutive rows; count 3 with Row 2 uses rows 2, 3 and 4.
    JTextField[] MyTextField = new JTextField[count];
    for (int i = 0; i < count; i++) {
      MyTextField[i] = new JTextField(cols);
      parentPanel.add(MyTextField[i], applyGridCoordNoFill(col, Row + i));
    }
    return MyTextField;
  }

  public static JTextField getTextField(int cols, JPanel parentPanel, int Row) {
    JTextField MyTextField = new JTextField(cols);
    parentPanel.add(MyTextField, applyGridCoordNoFill(0, Row));
    return MyTextField;
  }

  /**
   * Like the overload above but placed in column col instead of column 0.
   */
  public static JTextField getTextField(int cols, int col, JPanel parentPanel, int Row) {
    JTextField MyTextField = new JTextField(cols);
    parentPanel.add(MyTextField, applyGridCoordNoFill(col, Row));
    return MyTextField;
  }

  public static JTextField getTextField(int cols, JPanel parentPanel, String Label, int Row) {
    JTextField MyTextField = new JTextField(cols);
    addComponentWithLabel(parentPanel, Label, MyTextField, Row);
    return MyTextField;
  }

  /**
   *  Adds a right aligned label in column 0 and the component in column 1 of the given row.
   */
  public static void addComponentWithLabel(JPanel parentPanel, String Label, JComponent component, int Row) {
    // Both label and component use NONE fill and keep their preferred sizes, the label right
    // aligned in column 0 next to the component in column 1.
    JLabel MyLabel = new JLabel(Label, SwingConstants.RIGHT);
    parentPanel.add(MyLabel, applyGridCoordNoFill(0, Row));
    parentPanel.add(component, applyGridCoordNoFill(1, Row));

  }

  /**
   * Adds a label to the specified panel
   * 
   * @param parentPanel the panel to add to
   * @param label label
   * @param row specified row
   * @return a JLabel
   */
  public static JLabel getLabel(JPanel parentPanel, String label, int row) {
    JLabel myLabel = new JLabel(label, SwingConstants.RIGHT);
    parentPanel.add(myLabel, applyGridCoordNoFill(0, row));
    return myLabel;
  }

  public static boolean isEmpty(JTextField myField) {
    // The text is not trimmed, so whitespace counts as content.
    return (myField.getText().length() == 0);
  }

  /**
   *  Opens a directory chooser on enter or right click and puts the chosen path in the field.
   */
  public static void setBrowseOnClick(final JTextComponent myField) {
    // The field's current text is the chooser's start directory; a cancelled chooser returns null
    // and the text is kept.
    ActionListener browseListener = (new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent ae) {
        String myDir = chooseDirectoryName(myField.getText());
        if (myDir != null) {
          myField.setText(myDir);
        }
      }
    });

    // if not a textfield then abort
    if (!(myField instanceof JTextField)) {
      // Components that are not JTextField, such as text areas, get no browse behavior.
      return;
    }
    ((JTextField)myField).addActionListener(browseListener);
    // Only right clicks open the chooser, leaving left clicks for normal editing.
    addMouseListener(myField, browseListener, true, false);
    myField.setToolTipText("Right click to open directory browser");
  }

  public static void setBrowseOnClick(JTextField[] myFields) {
    // Applies the same per-field setup to each array element in order.
    for (int i = 0; i < myFields.length; i++) {
      setBrowseOnClick(myFields[i]);
    }
  }


  public static JCheckBox getCheckBox(JPanel parentPanel, String Label, int Row) {
    // Unselected by default; placed at column 0.
    return getCheckBox(parentPanel, Label, Row, false);
  }


  public static JCheckBox getCheckBox(JPanel parentPanel, String Label, int Row, boolean selected) {
    JCheckBox myCheckBox = new JCheckBox(Label, selected);
    // FillHV stretches the check box across its whole cell.
    parentPanel.add(myCheckBox, applyGridCoordFillHV(0, Row));
    return myCheckBox;
  }


  public static JCheckBox getCheckBox(JPanel parentPanel, String Label, int Col, int Row) {
    return getCheckBox(parentPanel, Label, Col, Row, false);
  }

  public static JCheckBox getCheckBox(JPanel parentPanel, String Label, int Col, int Row, boolean selected) {
    JCheckBox myCheckBox = new JCheckBox(Label, selected);
    parentPanel.add(myCheckBox, applyGridCoordFillHV(Col, Row));
    return myCheckBox;
  }

  public static JCheckBox[] getCheckBoxGroup(JPanel parentPanel, String[] Labels, int Row) {
    return getCheckBoxGroup(parentPanel, Labels, Row, null);
  }

  public static JCheckBox[] getCheckBoxGroup(JPanel parentPanel, String[] Labels, int Row, ActionListener myListener) {
    JCheckBox[] myCheckBoxs = new JCheckBox[Labels.length];
    // Boxes go in column 0 at rows 0 to n-1; the optional listener is shared by all of them.
    for (int i = 0; i < Labels.length; i++) {
      myCheckBoxs[i] = getCheckBox(parentPanel, Labels[i], i);
      if (myListener != null) {
        myCheckBoxs[i].addActionListener(myListener);
      }
    }
    return myCheckBoxs;
  }

  /**
   * Returns false for an empty array as well as when nothing is checked.
   */
  public static boolean anythingSelected(JCheckBox[] myGroup) {
    for (int i = 0; i < myGroup.length; i++) {
      if (myGroup[i].isSelected()) {
        return true;
      }
    }
    return false;
  }

  public static void setDefaultButton(JDialog theDialog, JButton myButton) {
    // The root pane's default button is pressed when Enter is hit inside the dialog.
    theDialog.getRootPane().setDefaultButton(myButton);
  }
  public static void setDefaultButton(JFrame theFrame, JButton myButton) {
    theFrame.getRootPane().setDefaultButton(myButton);
  }


  public static JButton getButton(JPanel parentPanel, String Label, int Row) {
    JButton myButton = new JButton(Label);
    parentPanel.add(myButton, applyGridCoordFillHV(0, Row));
    return myButton;
  }

  public static JButton getButton(JPanel parentPanel, String Label, int Col, int Row) {
    JButton myButton = new JButton(Label);
    parentPanel.add(myButton, applyGridCoordFillHV(Col, Row));
    return myButton;
  }

  public static JButton getButton(JPanel parentPanel, String Label, int Col, int Row, ActionListener myListener) {
    JButton myButton = new JButton(Label);
    parentPanel.add(myButton, applyGridCoordFillHV(Col, Row));
    myButton.addActionListener(myListener);
    return myButton;
  }

  /**
   * Adds a button to the panel using its current layout.
   */
  public static JButton getButtonFlow(JPanel parentPanel, String Label, ActionListener myListener) {
    // No constraints are passed, so this suits FlowLayout panels; on a GridBagLayout panel the
    // button gets default constraints.
    JButton myButton = new JButton(Label);
    parentPanel.add(myButton);
    myButton.addActionListener(myListener);
    return myButton;
  }

  public JButton[] getButtonGroup(JPanel parentPanel, String[] Labels, int Row) {
    // Each button goes in column 0 at row i, one per label.
    JButton[] myButtons = new JButton[Labels.length];
    for (int i = 0; i < Labels.length; i++) {
      myButtons[i] = getButton(parentPanel, Labels[i], i);
    }
    return myButtons;
  }

  public static JRadioButton getRadioButton(JPanel parentPanel, String Label, int Row, ActionListener myListener) {
    // Placed with FillHV, so it stretches across its cell; the listener is optional.
    JRadioButton myRadioButton = new JRadioButton(Label);
    parentPanel.add(myRadioButton, applyGridCoordFillHV(0, Row));
    if (myListener != null) {
      myRadioButton.addActionListener(myListener);
    }
    return myRadioButton;
  }

  public static JRadioButton getRadioButtonNoFill(JPanel parentPanel, String Label, int Row, ActionListener myListener) {
    // Also placed with FillHV, giving the same layout as getRadioButton.
    JRadioButton myRadioButton = new JRadioButton(Label);
    parentPanel.add(myRadioButton, applyGridCoordFillHV(0, Row));
    if (myListener != null) {
      myRadioButton.addActionListener(myListener);
    }
    return myRadioButton;
  }

  public JRadioButton[] getRadioButtonGroup(JPanel parentPanel, String[] Labels, int Row) {
    return getRadioButtonGroup(parentPanel, Labels, Row, null);
  }

  /**
   * Adds one radio button per label, all in a single mutually exclusive group.
   */
  public JRadioButton[] getRadioButtonGroup(JPanel parentPanel, String[] Labels, int Row, ActionListener myListener) {
    JRadioButton[] myRadioButtons = new JRadioButton[Labels.length];
    // Selecting one button clears the others in the group; none is selected at first, so
    // getSelectedButton returns -1 until a click.
    ButtonGroup bGroup = new ButtonGroup();
    for (int i = 0; i < Labels.length; i++) {
      myRadioButtons[i] = getRadioButtonNoFill(parentPanel, Labels[i], i, myListener);
      bGroup.add(myRadioButtons[i]);
    }
    return myRadioButtons;
  }

  /**
   * Returns false for an empty array as well as when nothing is selected.
   */
  public static boolean anythingSelected(JRadioButton[] myGroup) {
    for (int i = 0; i < myGroup.length; i++) {
      if (myGroup[i].isSelected()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the index of the first selected button, or -1 when none is selected or the array is
   * empty.
   */
  public static int getSelectedButton(JRadioButton[] myButton) {
    for (int i = 0; i < myButton.length; i++) {
      if (myButton[i].isSelected()) {
        return i;
      }
    }
    return -1;
  }

  /**
   * With doScroll the scroll pane, not the text area, is added to column 1, but the text area is
   * returned so callers read its text directly; MaxW and MaxH only apply when scrolling.
   */
  public static JTextArea getTextArea(boolean doScroll, JPanel parentPanel, String Label, int Row, int MaxW, int MaxH) {
    JLabel MyLabel = new JLabel(Label, SwingConstants.RIGHT);
    JTextArea MyTextField = new JTextArea(2, 20);
    parentPanel.add(MyLabel, applyGridCoordFillHV(0, Row));
    if (doScroll) {
      JScrollPane MyPane = attachScrollPane(MyTextField, MaxW, MaxH);
      parentPanel.add(MyPane, applyGridCoordFillHV(1, Row));
    } else {
      parentPanel.add(MyTextField, applyGridCoordFillHV(1, Row));
    }
    return MyTextField;
  }

  public static JTextArea getTextArea(boolean linewrap, JPanel parentPanel, int Row, int MaxW, int MaxH) {
    // No label here: the scroll pane sits in column 0 and is sized by MaxW and MaxH.
    JTextArea MyTextField = new JTextArea();
    JScrollPane MyPane = attachScrollPane(MyTextField, MaxW, MaxH);
    parentPanel.add(MyPane, applyGridCoordFillHV(0, Row));
    MyTextField.setLineWrap(linewrap);
    return MyTextField;
  }


  public static JTextArea getTextBox() {
    return new JTextArea();
  }


  public static void addText(JTextArea MyArea, String Message) {
    // Each message ends with "\r\n", so the area always ends with an empty line after the last
    // message.
    MyArea.append(Message + "\r\n");
  }

  public static void setScrollStart(JTextArea MyArea) {
    // Moving the caret to 0 brings the top of the text back into view.
    MyArea.setCaretPosition(0);
  }

  public static void setScrollEnd(JTextArea MyArea) {
    // Placing the caret after the last character scrolls the area to its end.
    MyArea.setCaretPosition(MyArea.getText().length());
  }

  /**
   *  Appends a line; when more than MaxLines lines are present (and MaxLines is not 0)
   *  the first line is dropped.
   */
  public static void addText(String Message, JTextArea MyArea, int MaxLines) {
    MyArea.append(Message + "\r\n");
    // Example with MaxLines 3: after messages "a", "b" and "c" the text has three line breaks, so
    // getLineCount is 4 and exceeds 3; the first line is cut, leaving "b" and "c". Only one line
    // is removed per call, and location errors are ignored.
    if (MaxLines != 0 && MyArea.getLineCount() > MaxLines) {
      try {
        int endOfLine1 = MyArea.getLineStartOffset(1);
        int Len = MyArea.getText().length();
        MyArea.setText(MyArea.getText(endOfLine1, Len - endOfLine1));
      } catch (Exception e) {
      }
    }
    // Also restores the end position after setText, which resets the caret.
    setScrollEnd(MyArea);
  }

  public static JScrollPane attachScrollPane(JComponent ToWrap, int MaxW, int MaxH) {
    // Scroll bars appear only when the view is larger than the viewport.
    JScrollPane scrollPane = new JScrollPane(ToWrap, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

    scrollPane.setBorder(BorderFactory.createLoweredBevelBorder());
    scrollPane.getViewport().setView(ToWrap);
    // A MaxW or MaxH of 0 keeps that dimension of the scroll pane's own preferred size.
    changePrefSize(scrollPane, MaxW, MaxH);
    return scrollPane;
  }

  public static JList getJList(int MaxRows, String[] Items) {
    // A DefaultListModel is used because getItemList and getSelectedItemList cast the model to it.
    DefaultListModel model = new DefaultListModel();
    JList CurrentList = new JList(model);
    if (Items != null) {
      for (int i = 0; i < Items.length; i++) {
        model.add(i, Items[i]);
      }
    }
    // A MaxRows of 0 or less keeps the JList default visible row count.
    if (MaxRows > 0) {
      CurrentList.setVisibleRowCount(MaxRows);
    }

    return CurrentList;
  }


  public static String[] getItemList(JList ItemList) {
    // Precondition: the list's model must be a DefaultListModel holding Strings, as built by
    // getJList, or the casts throw ClassCastException.
    int size = ItemList.getModel().getSize();
    String[] Selected = new String[size];
    for (int i = 0; i < size; i++) {
      Selected[i] = (String) ((DefaultListModel) ItemList.getModel()).getElementAt(i);
    }
    return Selected;
  }


  public static String[] getSelectedItemList(JList ItemList) {
    // Indices come back in ascending order, so the names follow list order, not click order.
    int[] Selected = ItemList.getSelectedIndices();
    String[] SelectedNames = new String[Selected.length];

    for (int i = 0; i < Selected.length; i++) {
      SelectedNames[i] = (String) ((DefaultListModel) ItemList.getModel()).getElementAt(Selected[i]);
    }
    return SelectedNames;
  }

  public static boolean isSelectedItemListEmpty(JList ItemList) {
    // Builds the array only to test its length; true when nothing is selected.
    return (getSelectedItemList(ItemList).length == 0);
  }

  public static boolean isItemListEmpty(JList ItemList) {
    return (getItemList(ItemList).length == 0);
  }

  public static String chooseDirectoryName(String startPoint) {
    // Returns an absolute path, or null when the chooser is cancelled.
    return chooseFileName(startPoint, JFileChooser.DIRECTORIES_ONLY);
  }

  public static String chooseFileName(String startPoint) {
    return chooseFileName(startPoint, JFileChooser.FILES_ONLY);
  }

  public static String chooseFileName(String startPoint, int mode) {
    // Converts the chosen File to its absolute path; null passes through as null.
    File myFile = chooseFile(startPoint, mode);

    if (myFile != null) {
      return myFile.getAbsolutePath();
    }
    return null;
  }

  public static File chooseDirectory(String startPoint) {
    return chooseFile(startPoint, JFileChooser.DIRECTORIES_ONLY);
  }

  public static File chooseFile(String startPoint) {
    return chooseFile(startPoint, JFileChooser.FILES_ONLY);
  }

  public static File chooseFile(String startPoint, int mode) {
    JFileChooser jfc = null;
    File startFile = null;

    // set the initial file system.
    if (startPoint != null) {
      startFile = new File(startPoint);
    }

    // A missing or null start point opens the chooser in its default directory. The result is
    // the selected file, or null when the chooser is cancelled or closed.
    jfc = (startFile == null) || (startFile.exists() == false) ? new JFileChooser() : new JFileChooser(startFile);

    // mode is one of JFileChooser's selection modes, such as FILES_ONLY or DIRECTORIES_ONLY.
    jfc.setFileSelectionMode(mode);
    // show the dialog
    if (jfc.showDialog(null, null) != JFileChooser.APPROVE_OPTION) {
      return null;
    }
    return jfc.getSelectedFile();
  }

  /**
   *  Returns a list holding the status label followed by the panel containing it.
   */
  public static ArrayList getStatusPanel(String StartText) {
    // Index 0 holds the JLabel to update with writeStatusLabel and index 1 the panel to place in a
    // layout.
    ArrayList StatusArray = new ArrayList();
    JLabel StatusLabel = new JLabel(StartText);
    JPanel StatusPanel = new JPanel();
    StatusPanel.setBorder(BorderFactory.createEtchedBorder());

    StatusPanel.setBorder(BorderFactory.createLoweredBevelBorder());
    StatusPanel.setLayout(new BorderLayout());
    // BorderLayout puts a component added without constraints in its CENTER, so the label fills
    // the panel.
    StatusPanel.add(StatusLabel);
    StatusLabel.setHorizontalAlignment(SwingConstants.LEFT);
    StatusArray.add(StatusLabel);
    StatusArray.add(StatusPanel);
    return StatusArray;
  }

  public static void writeStatusLabel(boolean normal, String Text, JLabel theLabel) {
    // Black for normal messages, red otherwise; the text is prefixed with the current Date in its
    // toString form and ": ".
    theLabel.setForeground(normal ? Color.black : Color.red);
    theLabel.setText(new Date() + ": " + Text);
  }


  public static void attachMasterPanel(JPanel MasterPanel, JComponent[] Components) {
    for (int i = 0; i < Components.length; i++) {
      // Components are stacked in column 0 in array order, one row each, stretched in both
      // directions.
      MasterPanel.add(Components[i], applyGridCoordFillHV(0, i));
    }
  }

  public static JDialog getDialog(JFrame parentFrame, String Title, boolean isModal) {
    // A null parent frame is accepted; the dialog then has no owner frame of this class.
    JDialog MyDialog = new JDialog(parentFrame);
    MyDialog.setTitle(Title);
    MyDialog.setModal(isModal);
    return MyDialog;
  }

  public static JDialog getDialog(JDialog parentDialog, String Title, boolean isModal) {
    JDialog MyDialog = new JDialog(parentDialog);
    MyDialog.setTitle(Title);
    MyDialog.setModal(isModal);
    return MyDialog;
  }

  /**
   * The frame is never shown here; it serves as owner for the dialogs built later and supplies
   * their icon.
   */
  public static void setDefaultFrame(String IconName) {
    defaultFrame = new JFrame();
    defaultFrame.setIconImage(getImageIcon(IconName).getImage());
  }

  public static JFrame getFrame(boolean setDefault, String Title, String IconName) {
    JFrame MyFrame = new JFrame();
    MyFrame.setIconImage(getImageIcon(IconName).getImage());
    MyFrame.setTitle(Title);
    // With setDefault the new frame becomes the owner for later dialogs built here.
    if (setDefault) {
      defaultFrame = MyFrame;
    }
    return MyFrame;
  }

  public static void displayDialog(JDialog MyDialog, JComponent MasterPanel) {
    MyDialog.getContentPane().add(MasterPanel);
    // pack must come first: centering needs the dialog's final size, and a modal dialog's
    // setVisible(true) blocks until it is disposed or hidden.
    MyDialog.pack();
    centerWindowInScreenInScreen(MyDialog);
    MyDialog.setVisible(true);
  }

  /**
   *  Packs and centers the dialog without making it visible.
   */
  public static void displayDialogLater(JDialog MyDialog, JComponent MasterPanel) {
    // The dialog is packed and centered but not shown; the caller makes it visible later, as
    // showProgressDialog does.
    MyDialog.getContentPane().add(MasterPanel);
    MyDialog.pack();
    centerWindowInScreenInScreen(MyDialog);
  }

  public static void displayFrame(JFrame MyFrame, JComponent MasterPanel) {
    MyFrame.getContentPane().add(MasterPanel);
    // Packing before centering gives the frame its size; makeFrameVisible then blocks the caller
    // until the frame is hidden.
    MyFrame.pack();
    centerWindowInScreenInScreen(MyFrame);
    makeFrameVisible(MyFrame);
  }

  /**
   *  Packs and centers the frame without making it visible.
   */
  public static void displayFrameLater(JFrame MyFrame, JComponent MasterPanel) {
    // The frame stays hidden; call setVisible or makeFrameVisible when ready.
    MyFrame.getContentPane().add(MasterPanel);
    MyFrame.pack();
    centerWindowInScreenInScreen(MyFrame);
  }

  public static void makeFrameVisible(JFrame MyFrame) {
    // Frames are not modal, so this polls once a second and returns only after the frame is hidden
    // or disposed; interruptions are ignored and polling goes on.
    MyFrame.setVisible(true);

    // wait for the window to finish
    while (MyFrame.isVisible()) {
      try {
        Thread.sleep(1000);
      } catch (Exception e) {}
    }
  }

  public static boolean isSmall() {

    Dimension theSize = Toolkit.getDefaultToolkit().getScreenSize();

    // True when either dimension is at or below 1024x768; a 1280x768 screen counts as small
    // because its height is 768.
    return ((theSize.width <= 1024) || (theSize.height <= 768));
  }

  public static void centerWindowInScreenInScreen(Window TheWindow) {

    // Example: a 400x300 window on a 1920x1080 screen goes to (760, 390); a window not yet packed
    // has size 0x0 and would put its corner at the screen center.
    Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
    int w = TheWindow.getSize().width;
    int h = TheWindow.getSize().height;
    int x = (dim.width - w) / 2;
    int y = (dim.height - h) / 2;

    TheWindow.setLocation(x, y);
  }


  public static String[] getTextFieldDialog(String dTitle, String pTitle, int cols, String[] fields, String[] defaults) {
    // Plain required text fields with no file buttons and default button labels.
    return getTextFieldDialog(dTitle, pTitle, cols, fields, defaults, null, null, null);
  }

  public static String[] getTextFieldDialog(String dTitle, String pTitle, int cols, String[] fields, String[] defaults, int[] attributes) {
    // Adds per-field attribute flags; there are still no Open or Save buttons.
    return getTextFieldDialog(dTitle, pTitle, cols, fields, defaults, attributes, null, null);
  }


  /**
   *  Shows a modal dialog of text fields and returns the entered values; on cancel the
   *  entries are null. With a file filter, Open and Save buttons load and store the
   *  values as a "&&&" delimited file.
   */
  public static String[] getTextFieldDialog(String dTitle, String pTitle, int cols, String[] fields, String[] defaults, int[] attributes, final FileFilter myFilter, final String[] buttons) {
    // Modal, so displayDialog at the end blocks until a handler disposes the dialog or the window
    // is closed.
    final JDialog editDialog = getDialog(defaultFrame, dTitle, true);

    JPanel masterPanel = getGroupPanel();

    ArrayList fieldList = new ArrayList();

    // getTextFieldPanel rewrites the fields array in place, stripping group prefixes and adding
    // asterisks.
    JPanel editPanel = getTextFieldPanel(cols, fieldList, pTitle, fields, attributes);

    // Entries start as null and stay null if the dialog is closed from its title bar.
    final String[] outText = new String[fields.length];
    final JTextComponent[] myFields = new JTextComponent[fields.length];
    for (int i = 0; i < fields.length; i++) {
      // Relies on getTextFieldPanel adding exactly one component per field name, in order;
      // defaults, when given, must be at least as long as fields.
      myFields[i] = (JTextComponent) fieldList.get(i);
      if ((defaults != null) && (defaults[i] != null)) {
        myFields[i].setText(defaults[i]);
      }
    }

    masterPanel.add(editPanel, applyGridCoordFillHV(0, 0));

    // Open and Save are offered only when a file filter is supplied.
    final String[] exitButtons = myFilter != null ? new String[] {
          "Ok", "Cancel", "Open", "Save"} : new String[] {
          "Ok", "Cancel"};
    // buttons relabels the defaults position by position and must be no longer than exitButtons,
    // two or four entries; the handler still treats position 0 as Ok, 1 as Cancel, 2 as Open and 3
    // as Save.
    if (buttons != null) {
      for (int i = 0; i < buttons.length; i++) {
        exitButtons[i] = buttons[i];
      }
    }

    ActionListener exitListener = new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent ae) {
        // The action command is the pressed button's label, and the cases below follow the order
        // of exitButtons.
        int Index = SetupUtilities.getIndexFromSelection(ae.getActionCommand(), exitButtons);
        switch (Index) {
          case 0:
            // Values are copied as they are read, so on a validation failure the earlier entries
            // are already filled while the dialog stays open.
            for (int i = 0; i < myFields.length; i++) {
              outText[i] = myFields[i].getText();
              if ((outText[i].length() == 0) && ((attributes == null) || ((attributes[i] & TFD_ATTRIBUTE_NOT_REQUIRED) == 0))) {
                // fields[i] was rewritten by getTextFieldPanel, so the message shows the asterisk
                // and lacks any group prefix.
                getMessageDialog("Incomplete Information for field: " + fields[i], "Incomplete Information", JOptionPane.ERROR_MESSAGE);
                return;
              }
            }
            editDialog.dispose();
            break;

          case 1:
            // Cancel clears every value to null so callers can tell it apart from Ok, which fills
            // them all.
            for (int m = 0; m < outText.length; m++) {
              outText[m] = null;
            }
            editDialog.dispose();
            break;


          // open button pressed
          case 2:
            // The chooser opens in the user's home directory with the given filter; cancelling
            // leaves the fields as they are.
            String theFile = fileSelection("Open Configuration", System.getProperty("user.home"), myFilter, false);
            if (theFile == null) {
              break;
            }
            try {
              String myText = SetupUtilities.readFromFile(theFile);
              // The file is read as one string of values separated by "&&&"; an error, including a
              // file with too few parts, is ignored, leaving the fields set so far.
              String args[] = myText.split("&&&");
              for (int i = 0; i < myFields.length; i++) {
                myFields[i].setText(args[i]);
              }
            } catch (Exception e) {
            }
            break;

            // save button pressed
          case 3:
            // Save uses the save dialog; the chosen path may be a new file.
            theFile = fileSaveSelection("Save Configuration", System.getProperty("user.home"), myFilter, true);
            if (theFile == null) {
              break;
            }
            String[] args = new String[myFields.length];

            // Disabled fields are saved too; a value that itself contains "&&&" would split into
            // extra parts when reopened.
            for (int i = 0; i < args.length; i++) {
              args[i] = myFields[i].getText();
            }
            try {
              // Writes the values joined with the same "&&&" separator that Open splits on; a
              // failure is reported in an error dialog.
              SetupUtilities.writeToFile(theFile, SetupUtilities.makeDelimitString(args, "&&&"));
            } catch (Exception e) {
              getMessageDialog(e.toString(), "Error Saving to " + theFile, JOptionPane.ERROR_MESSAGE);
            }
            break;
        }
      }
    };
    ArrayList exitButtonList = new ArrayList();
    // The button row goes in row 1 of the master panel, below the fields in row 0.
    ExtUIUtilities.getExitPanel(masterPanel, exitButtonList, 0, 1, exitButtons, null, exitListener);
    // The first entry ExtUIUtilities.getExitPanel puts in exitButtonList becomes the default
    // button, so Enter acts as Ok.
    setDefaultButton(editDialog, (JButton) exitButtonList.get(0));
    displayDialog(editDialog, masterPanel);

    // Reached only after the modal dialog closes, so outText holds the values set by the handler.
    return outText;
  }


  /**
   *  Shows a modal dialog of check boxes; returns their states on Ok, or null on cancel.
   */
  public static boolean[] getCheckBoxDialog(String dTitle, String pTitle, String[] items, boolean[] defaults) {

    // Modal, so the method waits in displayDialog for the handler to dispose it.
    final JDialog editDialog = getDialog(defaultFrame, dTitle, true);
    JPanel masterPanel = getGroupPanel();
    JPanel checkPanel = getGroupPanel(pTitle);

    final JCheckBox[] myChecks = ExtUIUtilities.getCheckBoxGroup(checkPanel, items, 0);
    for (int i = 0; i < myChecks.length; i++) {
      // defaults must be non-null and at least as long as items.
      myChecks[i].setSelected(defaults[i]);
    }
    // A one-slot array lets the anonymous listener hand back a result, since it can only read
    // final locals.
    final Object[] outData = new Object[1];
    final boolean[] outBool = new boolean[items.length];
    masterPanel.add(checkPanel, applyGridCoordFillHV(0, 0));



    // The cases below follow this order: Ok, Cancel, Select All, Clear All.
    final String[] exitButtons = new String[] {
          "Ok", "Cancel", "Select All", "Clear All"};
    ActionListener exitListener = new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent ae) {
        int Index = SetupUtilities.getIndexFromSelection(ae.getActionCommand(), exitButtons);
        switch (Index) {
          case 0:
            for (int i = 0; i < myChecks.length; i++) {
              outBool[i] = myChecks[i].isSelected();
            }
            // outBool is published only on Ok, so Cancel or closing the window returns null.
            outData[0] = outBool;
            editDialog.dispose();
            break;

          case 1:
            outData[0] = null;
            editDialog.dispose();
            break;

          case 2:
          case 3:
            for (int i = 0; i < myChecks.length; i++) {
              // Select All (index 2) checks every box and Clear All (index 3) clears them; the
              // dialog stays open.
              myChecks[i].setSelected(Index == 2);
            }
            break;

        }
      }

    };
    ArrayList exitButtonList = new ArrayList();

    ExtUIUtilities.getExitPanel(masterPanel, exitButtonList, 0, 1, exitButtons, null, exitListener);
    setDefaultButton(editDialog, (JButton) exitButtonList.get(0));
    displayDialog(editDialog, masterPanel);


    // Null when the dialog was cancelled or closed from its title bar.
    return (boolean[]) outData[0];
  }


  public static void displayHTMLDialog(String Title, String HTMLText, int width, int height, String[] ExitButtons) {
    // Modal, so the call returns only after the dialog closes.
    JDialog EditDialog = getDialog(defaultFrame, Title, true);
    JPanel MasterPanel = getGroupPanel("");
    JEditorPane MyEditorPane = new JEditorPane();
    // HTMLEditorKit makes the pane render HTMLText as HTML rather than plain text.
    HTMLEditorKit kit = new HTMLEditorKit();

    MyEditorPane.setEditorKit(kit);
    MyEditorPane.setText(HTMLText);

    // width and height set the scroll pane's preferred size; 0 keeps its natural size in that
    // dimension.
    JScrollPane contentScrollPane = attachScrollPane(MyEditorPane, width, height);

    MasterPanel.add(contentScrollPane, applyGridCoordFillHV(0, 0));

    // This listener closes the dialog only for buttons labelled Ok or Close, matched without
    // regard to case.
    ActionListener ExitListener = getCloseListener(EditDialog, ExitButtons);
    ArrayList exitButtonList = new ArrayList();
    ExtUIUtilities.getExitPanel(MasterPanel, exitButtonList, 0, 1, ExitButtons, null, ExitListener);
    // ExitButtons must be non-empty so there is a first button to make the default.
    setDefaultButton(EditDialog, (JButton) exitButtonList.get(0));
    displayDialog(EditDialog, MasterPanel);
  }

  /**
   *  Shows a modal editor; returns the edited text on Ok, or null on cancel or empty text.
   */
  public static String displayEditorDialog(String Title, String rawText, int width, int height) {
    // A final buffer lets the Ok handler pass text out of the anonymous listener.
    final StringBuffer DisplayText = new StringBuffer();


    JDialog EditDialog = getDialog(defaultFrame, Title, true);
    JPanel MasterPanel = getGroupPanel("");
    final JEditorPane MyEditorPane = new JEditorPane();

    // A null rawText leaves the editor empty.
    if (rawText != null) {
      MyEditorPane.setText(rawText);
    }

    JScrollPane contentScrollPane = attachScrollPane(MyEditorPane, width, height);

    MasterPanel.add(contentScrollPane, applyGridCoordFillHV(0, 0));

    final String[] ExitButtons = new String[] {
          "Ok", "Cancel"};
    ActionListener ExitListener = new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent ae) {
        int Index = SetupUtilities.getIndexFromSelection(ae.getActionCommand(), ExitButtons);
        switch (Index) {
          case 0:
            // Only Ok fills the buffer; Cancel or closing the window leaves it empty.
            DisplayText.append(MyEditorPane.getText());
            EditDialog.dispose();
            break;

          case 1:
            EditDialog.dispose();
            break;
        }
      }
    };
    ArrayList exitButtonList = new ArrayList();
    ExtUIUtilities.getExitPanel(MasterPanel, exitButtonList, 0, 1, ExitButtons, null, ExitListener);
    setDefaultButton(EditDialog, (JButton) exitButtonList.get(0));
    displayDialog(EditDialog, MasterPanel);

    // An empty result is returned as null, so an empty text confirmed with Ok is indistinguishable
    // from a cancel.
    return DisplayText.length() == 0 ? null : DisplayText.toString();
  }



  public static ActionListener getCloseListener(final JFrame TheDialog, final String theOK) {

    ActionListener CloseListener = new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent ae) {
        // Only the command matching theOK, compared without regard to case, closes the frame;
        // other buttons are ignored.
        if (ae.getActionCommand().equalsIgnoreCase(theOK)) {
          TheDialog.dispose();
        }
      }
    };
    return CloseListener;

  }


  /**
   *  Disposes the dialog when "Ok" or "Close" is pressed.
   */
  public static ActionListener getCloseListener(final JDialog TheDialog, final String[] ExitButtons) {

    ActionListener CloseListener = new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent ae) {
        // The comparison ignores case, so "OK" and "close" also dispose; any other command leaves
        // the dialog open.
        if (ae.getActionCommand().equalsIgnoreCase("Ok")) {
          TheDialog.dispose();
        } else if (ae.getActionCommand().equalsIgnoreCase("Close")) {
          TheDialog.dispose();
        }
      }
    };
    return CloseListener;

  }

  /**
   *  Disposes the frame when "Ok" or "Close" is pressed.
   */
  public static ActionListener getCloseListener(final JFrame TheDialog, final String[] ExitButtons) {

    ActionListener CloseListener = new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent ae) {
        // The comparison ignores case, so "OK" and "close" also dispose the frame; other commands
        // are ignored.
        if (ae.getActionCommand().equalsIgnoreCase("Ok")) {
          TheDialog.dispose();
        } else if (ae.getActionCommand().equalsIgnoreCase("Close")) {
          TheDialog.dispose();
        }
      }
    };
    return CloseListener;

  }

  public static String getInputDialog(String Message, String Prompt, Icon TheIcon, String Default) {
    // Returns the typed text, or null when the user cancels or closes the dialog.
    return (String) JOptionPane.showInputDialog(defaultFrame, Message, Prompt, JOptionPane.PLAIN_MESSAGE, TheIcon, null, Default);
  }

  /**
   *  Shows a message dialog; error messages are shown in red.
   */
  public static void getMessageDialog(String Message, String Title, int MessageType) {
    if (MessageType == JOptionPane.ERROR_MESSAGE) {
      // createHtmlColorString also turns line breaks into <br>, so multi-line errors keep their
      // lines in the option pane.
      Message = createHtmlColorString(Message, "red");
    }
    JOptionPane.showMessageDialog(defaultFrame, Message, Title, MessageType);
  }


  public static String getChoicesDialog(String Message, String Prompt, Icon TheIcon, String[] Choices, String Default) {
    // The choices are offered for selection, starting at Default; the result is the chosen string,
    // or null on cancel.
    return (String) JOptionPane.showInputDialog(defaultFrame, Message, Prompt, JOptionPane.PLAIN_MESSAGE, TheIcon, Choices, Default);
  }


  public static int getErrorConfirmDialog(String Message, String Title) {
    // Returns JOptionPane's YES_OPTION, NO_OPTION, CANCEL_OPTION or CLOSED_OPTION; the message is
    // shown in red.
    return JOptionPane.showConfirmDialog(defaultFrame, createHtmlColorString(Message, "red"), Title, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null);
  }

  public static int getConfirmDialog(String Message, String Title) {
    return JOptionPane.showConfirmDialog(defaultFrame, Message, Title, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null);
  }

  public static int getMultiButtonDialog(String Message, String Title, Icon TheIcon, String[] buttons, String Default) {
    // Returns the index of the chosen button in buttons, or JOptionPane.CLOSED_OPTION (-1) when
    // the dialog is closed.
    return JOptionPane.showOptionDialog(defaultFrame, Message, Title, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, buttons, Default);
  }

  public static String wrapInHtml(String InString) {
    // Swing labels and option panes render text as HTML when it starts with "<html>".
    return "<html>" + InString + "</html>";
  }

  public static String wrapInHtml(String[] lines) {
    StringBuffer myBuf = new StringBuffer();
    myBuf.append("<html>");
    // Every line, the last one included, is followed by <br>; ["a", "b"] gives
    // "<html>a<br>b<br></html>".
    for (int i = 0; i < lines.length; i++) {
      myBuf.append(lines[i] + "<br>");
    }
    myBuf.append("</html>");
    return myBuf.toString();
  }


  public static String createFontColorString(String Text, String TheColor) {
    StringBuffer MyBuf = new StringBuffer();

    // No <html> wrapper is added, so the result is meant to be embedded in a larger HTML string.
    MyBuf.append("<font color=" + TheColor + ">");
    MyBuf.append(Text);
    MyBuf.append("</font>");
    return MyBuf.toString();
  }

  public static String createHtmlColorString(String Text, String TheColor) {
    StringBuffer MyBuf = new StringBuffer();

    // Example: ("x\ny", "red") gives "<html><font color=red>x<br>y</font></html>".
    MyBuf.append("<font color=" + TheColor + ">");
    MyBuf.append(convertLF(Text));
    MyBuf.append("</font>");
    return wrapInHtml(MyBuf.toString());
  }


  public static String convertLF(String text) {
    // Only "\n" is replaced; a "\r" before it is kept in the text.
    text = text.replaceAll("\n", "<br>");
    return text;
  }


  /**
   *  Forwards right clicks (when right is set) or other clicks (when click is set)
   *  to the action listener.
   */
  public static void addMouseListener(final JComponent comp, final ActionListener actionHandle, final boolean right, final boolean click) {
    comp.addMouseListener
    (
      new MouseAdapter() {
        public void mouseClicked(MouseEvent e) {
          if (e == null) {
            return;
          }
          // Right clicks go to the handler only when right is true; any other button goes only
          // when click is true.
          if (SwingUtilities.isRightMouseButton(e)) {
            if (right) {
              actionHandle.actionPerformed(new ActionEvent(comp, ActionEvent.ACTION_PERFORMED, "RightClick"));
            }
          } else if (click) {
            // The command is "DoubleClick" whatever the click count, so the handler cannot tell a
            // single click from a double one by its command.
            actionHandle.actionPerformed(new ActionEvent(comp, ActionEvent.ACTION_PERFORMED, "DoubleClick"));
          }
        }
      }
    );
  }


  /**
   *  Holds a progress dialog and its progress bar.
   */
  public static class ProgDialogObject {
    /**
     * Package-visible so the static progress helpers can reach the dialog and bar after callers
     * pass the holder back as an Object.
     */
    JDialog theDialog;
    JProgressBar theBar;

    public ProgDialogObject(JDialog theDialog, JProgressBar theBar) {
      this.theDialog = theDialog;
      this.theBar = theBar;
    }

  }


  /**
   * Accepts only a ProgDialogObject from createProgressDialog; any other object throws
   * ClassCastException. A modal progress dialog blocks this call until it is hidden.
   */
  public static void showProgressDialog(Object progDialogObject) {
    ((ProgDialogObject) progDialogObject).theDialog.setVisible(true);
  }

  public static void closeProgressDialog(Object progDialogObject) {
    ((ProgDialogObject) progDialogObject).theDialog.setVisible(false);
  }

  /**
   * The bar paints its string, so this replaces the text shown over the bar.
   */
  public static void setProgressDialogText(Object progDialogObject, String text) {
    ((ProgDialogObject) progDialogObject).theBar.setString(text);
  }

  public static boolean isCancelled(Object progDialogObject) {
    // True whenever the dialog is not visible: before it is shown, after closeProgressDialog, and
    // after the button named by operation disposes it.
    return !((ProgDialogObject) progDialogObject).theDialog.isVisible();
  }

  /**
   *  Builds an indeterminate progress dialog without showing it; pressing the button
   *  named by operation disposes the dialog.
   */
  public static Object createProgressDialog(final String title, final boolean doWait, final String operation, String[] ExitButtons) {
    // doWait sets modality, so a modal progress dialog blocks the thread that later shows it.
    final JDialog myDialog = getDialog(defaultFrame, title, doWait);
    myDialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    JPanel masterPanel = getGroupPanel("");
    // A fixed 350x80 preferred size keeps the dialog compact whatever the title length.
    masterPanel.setPreferredSize(new Dimension(350, 80));

    JProgressBar progressBar = new JProgressBar(0, 100);
    progressBar.setString(title);
    progressBar.setStringPainted(true);

    // Indeterminate mode animates without progress values, so the 0 to 100 range is not used for
    // display.
    progressBar.setIndeterminate(true);

    masterPanel.add(progressBar, applyGridCoordFillHV(0, 0));
    ActionListener exitListener = new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent ae) {
        // The match ignores case; other buttons leave the dialog open.
        if (ae.getActionCommand().equalsIgnoreCase(operation)) {
          myDialog.dispose();
        }
      }
    };
    // Buttons are not collected, so no default button is set.
    getExitPanel(masterPanel, null, 0, 1, ExitButtons, null, exitListener);
    displayDialogLater(myDialog, masterPanel);
    return new ProgDialogObject(myDialog, progressBar);
  }

  /**
   *  Starts a progress monitor that advances over the given number of seconds,
   *  optionally waiting until it finishes or is cancelled.
   */
  public ProgressMonitor createProgressDialog(Component theParent, final int seconds, final boolean doWait, String initialString) {
    if (theParent == null) {
      // Falls back to defaultFrame; with both null no cursor is changed.
      theParent = defaultFrame;
    }
    final CustomMonitor progressMonitor = new CustomMonitor(theParent, initialString, "Please wait...", 0, 100);
    if (theParent != null) {
      theParent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }
    // Progress advances on a background thread over the given seconds.
    progressMonitor.startProgress(seconds);
    if (doWait) {
      // Blocks the caller until the monitor finishes or is cancelled; the wait cursor stays on
      // until then.
      waitOnMonitor(progressMonitor);
    }
    if (theParent != null) {
      // Restores the parent's default cursor; without doWait this happens right after the monitor
      // starts.
      theParent.setCursor(null);
    }
    return progressMonitor;
  }

  /**
   *  Blocks until the monitor is done (true) or cancelled (false).
   */
  public static boolean waitOnMonitor(Object customMonitor) {
    // Checks only after a one second sleep, so the call always takes at least a second;
    // interruptions are ignored.
    do {
      try {
        Thread.sleep(1000);
      } catch (Exception e) {
      }

      // isDone is checked before cancellation, so a monitor that finished is reported as done even
      // if it is also cancelled.
      if (((CustomMonitor) customMonitor).isDone) {
        return true;
      }
    } while (!((CustomMonitor) customMonitor).isCanceled());
    return false;
  }

  public static void closeMonitor(Object customMonitor) {
    ((CustomMonitor) customMonitor).close();
    ((CustomMonitor) customMonitor).isDone = true;
  }

  public static void setMonitorNote(Object customMonitor, String note) {
    ((ProgressMonitor) customMonitor).setNote(note);
  }

  /**
   *  A progress monitor that advances itself over a fixed time.
   */
  public class CustomMonitor extends ProgressMonitor {
    /**
     * Set by the progress thread when it ends or by closeMonitor; the thread loop and
     * waitOnMonitor both read it.
     */
    boolean isDone = false;

    public CustomMonitor(Component myComp, Object theObj, String theNote, int min, int max) {
      super(myComp, theObj, theNote, min, max);
    }

    public void startProgress(final int seconds) {
      new Thread() {
        public void run() {
          // Each of the 100 steps sleeps seconds*10 ms: 5 seconds gives 50 ms per step; 0 seconds
          // gives no delay.
          final int slice = (seconds * 1000) / 100;
          // Progress runs from 0 to 99 and stops early on cancel or when closeMonitor sets isDone.
          for (int i = 0; i < 100 && !isCanceled() && !isDone; i++) {
            setProgress(i);
            try {
              Thread.sleep(slice);
            } catch (Exception e) {
            }
          }
          // Marks completion before closing, so a waiter that checks after this sees the monitor
          // as done.
          isDone = true;
          close();
        }
      }.start();
    }
  }


  public JWindow createSplashScreen(String filename, final int Seconds, final boolean doWait) {

    // The splash window is shown by its constructor; with doWait this call blocks until the window
    // closes.
    return new SplashScreen(filename, Seconds, doWait);

  }

  /**
   * An inner class to show a window containing an image.
   *
   */
  class SplashScreen extends JWindow {

    public SplashScreen(String filename, final int Seconds, boolean doWait) {
      // Owned by a new hidden Frame so the window needs no visible parent.
      super(new Frame());
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      JLabel l = new JLabel(getImageIcon(filename));
      getContentPane().add(l, BorderLayout.CENTER);

      // Packing gives the window its size before it is placed.
      pack();
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      Dimension labelSize = l.getPreferredSize();
      // Centers on the screen using the image label's preferred size; with a 400x200 image on a
      // 1920x1080 screen the corner goes to (760, 440).
      setLocation(screenSize.width / 2 - (labelSize.width / 2),
          screenSize.height / 2 - (labelSize.height / 2));
      new Thread() {
        public void run() {
          try {
            // After Seconds, the window is hidden and disposed from this thread.
            Thread.sleep(Seconds * 1000);
          } catch (Exception e) {
          }
          setVisible(false);
          dispose();
        }
      }.start();

      setVisible(true);

      // wait for the window to finish
      if (doWait) {
        // With doWait, polls once a second until the timer thread hides the window.
        while (isVisible()) {
          try {
            Thread.sleep(1000);
          } catch (Exception e) {
          }
        }
      }
      // Restores the default cursor; without doWait this happens right after the window appears.
      setCursor(null);

    }


  }
  
  public static void changePanelTitleWithRepaint(JPanel ThePanel,String NewText)
  {
    // The cast throws ClassCastException for a panel whose border is not a TitledBorder; a panel
    // without a border is left alone.
    TitledBorder MyBorder = (TitledBorder)ThePanel.getBorder();
    if (MyBorder == null) return;
    // repaint makes the new title appear without waiting for another layout.
    MyBorder.setTitle(NewText);
    ThePanel.repaint();
  }
  
  public static void disableEnableContainer(Component StartComponent, boolean trueFalse) {
        // The starting component is collected with all its descendants, so it is enabled or
        // disabled along with them.
        Vector <Component> MyVector = new Vector<Component>();
        MyVector = getChildComponents(MyVector, StartComponent);
        disableEnableComponents(MyVector, trueFalse);
    }

    public static void disableEnableComponents(Vector ComponentsVector, boolean trueFalse) {
        for (int i = 0; i < ComponentsVector.size(); i++)
        {
            // Every element must be a Component, or the cast throws ClassCastException.
            Object MyObject = ComponentsVector.elementAt (i);
            ((Component)MyObject).setEnabled(trueFalse);
        }
    }

    /**
     *  Collects the component and, recursively, all of its children into MyVector.
     */
    public static Vector getChildComponents(Vector MyVector, Component StartComponent)
    {
        // Every Swing JComponent is a Container, so the walk also enters the children of ordinary
        // Swing components; parents are added before their children.
        if (StartComponent instanceof Container)
        {
            MyVector.addElement(StartComponent);
            Component[] components = ((Container)StartComponent).getComponents();
            for (int i = 0; i < components.length; i++){
                getChildComponents(MyVector,components[i]);
            }
        }
        else
        {
            // Non-container AWT components are leaf entries with no children to walk.
            MyVector.addElement(StartComponent);
        }
        
        return MyVector;
    }
    
    public static String fileSelection(String Title, String startPoint, FileFilter myFilter, boolean save)
    {
        JFileChooser jfc = null;
        File startFile = null;
        
        // set the initial file system.
        if (startPoint != null)
        {
            startFile = new File(startPoint);
        }

        
        // A missing or null start point opens the chooser in its default directory.
        jfc = (startFile == null) || (startFile.exists() == false) ? new JFileChooser() : new JFileChooser(startFile);

        jfc.setDialogTitle(Title);
        // Only files can be picked; the filter, when given, limits which files are listed.
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        if (myFilter != null)
        {
            jfc.setFileFilter(myFilter);
        }
        
        // show the dialog
        if (jfc.showDialog(defaultFrame, null) != JFileChooser.APPROVE_OPTION)
        {
            return null;
        }
        
        File myFile = jfc.getSelectedFile();

        if (myFile != null)
        {            
            return myFile.getAbsolutePath();
        }
        else
            return null;
    }
  
      public static String fileSaveSelection(String Title, String startPoint, FileFilter myFilter, boolean save)
    {
        JFileChooser jfc = null;
        File startFile = null;
        
        // set the initial file system.
        if (startPoint != null)
        {
            startFile = new File(startPoint);
        }

        
        // A missing or null start point opens the chooser in its default directory.
        jfc = (startFile == null) || (startFile.exists() == false) ? new JFileChooser() : new JFileChooser(startFile);

        jfc.setDialogTitle(Title);
        if (myFilter != null)
        {
            jfc.setFileFilter(myFilter);
        }
        
        // show the dialog
        if (jfc.showSaveDialog(defaultFrame) != JFileChooser.APPROVE_OPTION)
        {
            return null;
        }
        
        File myFile = jfc.getSelectedFile();

        if (myFile != null)
        {            
            return myFile.getAbsolutePath();
        }
        else
            return null;
    }

}
