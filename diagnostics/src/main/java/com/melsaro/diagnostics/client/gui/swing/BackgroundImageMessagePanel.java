/*
 * Lays an HTML message with hyperlinks, and an optional headline icon above it, over a scaled
 * background image. Link clicks in the inner HyperlinkLabel are forwarded to this panel's
 * hrefClicked, which does nothing until a subclass overrides it. getText reads the message back
 * from that label.
 */
package com.melsaro.diagnostics.client.gui.swing;

import com.jgoodies.forms.layout.CellConstraints;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class BackgroundImageMessagePanel extends ScaledBackgroundImagePanel
{
	private final JEditorPane pane;
    private Icon headlineImageIcon;

	
	public BackgroundImageMessagePanel(String htmlMessageWithHyperlinks, int border, ImageIcon image, Icon imageIcon)
	{
		super(image);
        setOpaque(false);
        headlineImageIcon = imageIcon;

        pane = new HyperlinkLabel(htmlMessageWithHyperlinks)
        {
            // Lets a subclass handle clicks by overriding the outer hrefClicked instead of the
            // label.
            public void hrefClicked(String url)
            {
                BackgroundImageMessagePanel.this.hrefClicked(url);
            }
        };

        pane.setBorder(BorderFactory.createEmptyBorder(border, border, border, border));
        JPanel hyperlinkLabelPanel = new JPanel();
        hyperlinkLabelPanel.setOpaque(false);
        hyperlinkLabelPanel.add(pane);

        // make a row of label and hyperlinks in the middle
        CellConstraints cc = new CellConstraints();
        // With a null icon nothing is placed in cell (2,1), and the message still sits in cell
        // (2,2).
        if (headlineImageIcon != null)
            add(new JLabel(headlineImageIcon), cc.xy(2,1));
        add(hyperlinkLabelPanel, cc.xy(2,2));	

	}


    public void hrefClicked(String url)
    {
    }


    public String getText()
    {
        return pane.getText();
    }

}
