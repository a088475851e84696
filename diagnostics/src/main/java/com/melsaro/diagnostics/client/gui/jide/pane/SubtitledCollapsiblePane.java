package com.melsaro.diagnostics.client.gui.jide.pane;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jidesoft.pane.CollapsiblePane;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.beans.PropertyChangeEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * An extension to the {@link com.jidesoft.pane.CollapsiblePane} that supports a subtitle
 * <p/>
 * <b>Property Events:</b>
 * <ul>
 * <li>{@link #SUBTITLE_PROPERTY} -- Fired when the subtitle changes</li>
 * </ul>
 */
public class SubtitledCollapsiblePane extends TransparentCollapsiblePane {
	/**
	 * The name of the sub-title property fired when it changes.
	 */
	public static final String SUBTITLE_PROPERTY = "subtitle";

	/**
	 * The subtitle of this panel
	 */
	private String subTitle;

	/**
	 * Creates a new Subtitled collapsible pane
	 *
	 * @param strText The title text
	 */
	public SubtitledCollapsiblePane(final String strText) {
		// Super constructor
		super(strText);
		// Sett the UI
		setUI(new UI());
	}

    /**
	 * Creates a new Subtitled collapsible pane
	 *
	 * @param strText The title text
	 * @param subTitle The subtitle.
	 */
	public SubtitledCollapsiblePane(final String strText, final String subTitle) {
		// Super constructor
		this(strText);
		// Save the subtitle
		setSubTitle(subTitle);
	}

	/**
	 * Returns the subtitle of this pane
	 *
	 * @return the subtitle of this pane
	 */
	public String getSubTitle() {
		return subTitle;
	}

	/**
	 * Sets the subtitle of this pane
	 *
	 * @param subTitle the subtitle of this pane
	 */
	public void setSubTitle(final String subTitle) {
		final String oldSubTitle = this.subTitle;
		this.subTitle = subTitle;
		firePropertyChange(SUBTITLE_PROPERTY, oldSubTitle, subTitle);
	}

	/**
	 * The UI for a subtitled collapsible pane
	 *
	 */
	private class UI extends TransparentCollapsiblePane.UI {

		/**
		 * The real layout manager that this UI delegates to
		 */
		private java.awt.LayoutManager realLayoutManager;
		/**
		 * The real property-change listener that this UI delegates to
		 */
		private java.beans.PropertyChangeListener realPropertyChangeListener;
		/**
		 * The new title panel to put the subtitle into
		 */
		private JPanel titlePanel;
		/**
		 * The label to use to draw the subtitle.
		 */
		private JTextArea subTitleLabel;


		/**
		 * Creates the property-change listener for this UI
		 *
		 * @see com.jidesoft.plaf.basic.BasicCollapsiblePaneUI#createPropertyChangeListener()
		 */
		protected PropertyChangeListener createPropertyChangeListener() {
			// Save the real listener and return ours
			realPropertyChangeListener = super.createPropertyChangeListener();
			return new PropertyChangeListener();
		}

		/**
		 * Creates a new title pane for this component.
		 *
		 * @param collapsiblePane  the CollapsiblePane which is ready to have this UI installed
		 * @return A new title pane for this component.
		 *
		 * @see com.jidesoft.plaf.vsnet.VsnetCollapsiblePaneUI#createTitlePane(com.jidesoft.pane.CollapsiblePane)
		 */
		protected JComponent createTitlePane(final CollapsiblePane
	        collapsiblePane) {
			// Special handling is needed only if this is a subtitled collapsible pane
			JComponent realTitlePane = super.createTitlePane(collapsiblePane);
			// Only the subtitled pane gets the wrapped title; any other pane using this UI keeps
			// the stock title pane.
			if (collapsiblePane instanceof SubtitledCollapsiblePane) {
				// The main panel
				final JPanel subtitlePanel = new Office2003GradientJPanel();
				// The layout for the panel
				final FormLayout layout = new FormLayout("6dlu, fill:20dlu:grow");
				final PanelBuilder builder = new PanelBuilder(layout, subtitlePanel);

				// The title pane, a blank and then the subtitle.
				builder.appendRow("default");
				// The original title pane spans both columns in row one; the subtitle goes in
				// column 2 below it, indented by the 6dlu column.
				builder.add(realTitlePane, new CellConstraints().xyw(1, 1, 2));
				builder.appendRow("default");
				builder.nextLine();
				builder.nextColumn();
				subTitleLabel = new JTextArea();
				// A disabled, unfocusable text area is used as a word-wrapping label; the disabled
				// text colour is set to the label colour so it does not look greyed out.
				subTitleLabel.setEnabled(false);
				subTitleLabel.setFocusable(false);
				subTitleLabel.setBorder(BorderFactory.createEmptyBorder());
				subTitleLabel.setBackground(UIManager.getColor("Label.background"));
				subTitleLabel.setForeground(UIManager.getColor("Label.foreground"));
				subTitleLabel.setDisabledTextColor(UIManager.getColor("Label.foreground"));

				subTitleLabel.setLineWrap(true);
				subTitleLabel.setWrapStyleWord(true);
				subTitleLabel.setOpaque(false);
				Font normalFont = UIManager.getFont("Label.font");
				// Italic and one point smaller than the normal label font, e.g. 11pt from a 12pt
				// label font.
				Font subTitleFont = normalFont.deriveFont(Font.ITALIC, normalFont.getSize() - 1);
				subTitleLabel.setFont(subTitleFont);

				builder.add(subTitleLabel);
				builder.appendRow("2dlu");

				// The new title pane is our panel
				titlePanel = builder.getPanel();
				return titlePanel;
			} else {
				return realTitlePane;
			}
		}

		/**
		 * Creates the title pane's layout manager
		 *
		 * @return A layout manager for the title pane
		 *
		 * @see com.jidesoft.plaf.vsnet.VsnetCollapsiblePaneUI#createLayoutManager()
		 */
		protected java.awt.LayoutManager createLayoutManager() {
			// Fetch the real layout manager to delegate to
			realLayoutManager = super.createLayoutManager();
			return new LayoutManager();
		}

		/**
		 * The layout manager for this UI
		 *
		 */
		private class LayoutManager implements java.awt.LayoutManager {
			/**
			 * Passes through to the real
			 *
			 * @see java.awt.LayoutManager#addLayoutComponent(java.lang.String, java.awt.Component)
			 */
			public void addLayoutComponent(final String name, final Component comp) {
				realLayoutManager.addLayoutComponent(name, comp);
			}

			/**
			 * Passes through to the real
			 *
			 * @see java.awt.LayoutManager#layoutContainer(java.awt.Container)
			 */
			public void layoutContainer(final Container parent) {
				realLayoutManager.layoutContainer(parent);
			}

			/**
			 * Passes through to the real
			 *
			 * @see java.awt.LayoutManager#minimumLayoutSize(java.awt.Container)
			 */
			public Dimension minimumLayoutSize(final Container parent) {
				return realLayoutManager.minimumLayoutSize(parent);
			}

			/**
			 * Calls the super to get the default preffered size.  If our sub-title panel has been created
			 * then its preferred height is also considered.
			 *
			 * @see java.awt.LayoutManager#preferredLayoutSize(java.awt.Container)
			 */
			public Dimension preferredLayoutSize(final Container parent) {
				final Dimension prefSize = realLayoutManager.preferredLayoutSize(parent);
				// If the panel has been created, then I am also the panel
				if (null != titlePanel) {
					final Dimension panelPrefSize = titlePanel.getPreferredSize();
					// The height grows to fit the wrapped subtitle; the width stays whatever the
					// delegate gives.
					prefSize.height = Math.max(prefSize.height, panelPrefSize.height);
				}
				return prefSize;
			}

			/**
			 * Passes through to the real.
			 *
			 * @see java.awt.LayoutManager#removeLayoutComponent(java.awt.Component)
			 */
			public void removeLayoutComponent(final Component comp) {
				realLayoutManager.removeLayoutComponent(comp);
			}
		}

	    /**
		 * A property-change listener for the collsible pane.  This is used to detect changes in the sub-title and
		 * update the label for that
		 *
		 */
		private class PropertyChangeListener implements java.beans.PropertyChangeListener {
			/**
			 * If the event is not changing the sub-title, passes through to the real property change listener.  Otherwise, updates
			 * the sub-title, and then emulates a change in the title (what the real uses to determine it needs to redraw the name)
			 *
			 * @param event The property-change.
			 *
			 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
			 */
			public void propertyChange(PropertyChangeEvent event) {
				// Make sure this is indeed the sub-title changing -- if not simply mimic and return
				if (!SUBTITLE_PROPERTY.equals(event.getPropertyName())) {
					realPropertyChangeListener.propertyChange(event);
					return;
				}

 				// Update the sub-title
				if (null != subTitleLabel) {
					String subTitle = (String)event.getNewValue();
					if (null == subTitle) {
						subTitle = "";
					}
					subTitleLabel.setText(subTitle);
					// Make the real change then mimic the title changing, which is what
					// causes the real to check the text
					event = new PropertyChangeEvent(event.getSource(), "title", "old", "new");
					realPropertyChangeListener.propertyChange(event);
				}
			}
		}
	}
}
