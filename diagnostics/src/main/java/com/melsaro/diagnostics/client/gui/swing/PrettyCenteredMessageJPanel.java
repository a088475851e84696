package com.melsaro.diagnostics.client.gui.swing;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;

/**
 * JPanel which displays a centered JEditorPane with a pretty gradient
 * background.
 * <p/>
 * Actually, it uses the GradientPanel.
 */
public class PrettyCenteredMessageJPanel extends GradientJPanel
{
    private final JEditorPane pane;
    private String text = null;

    public PrettyCenteredMessageJPanel(String htmlMessageWithHyperlinks, int border)
    {
        super();
        // The grow columns and rows on each side share the spare space, so the preferred-size cell
        // (2,2) stays centered.
        setLayout(new FormLayout("min:grow,pref,min:grow", "min:grow,pref,min:grow"));
        text = htmlMessageWithHyperlinks;
        // The anonymous subclass sends link clicks to this panel's hrefClicked, so subclasses
        // override that method and not the pane's.
        pane = new HyperlinkLabel(htmlMessageWithHyperlinks)
        {
            public void hrefClicked(String url)
            {
                PrettyCenteredMessageJPanel.this.hrefClicked(url);
            }
        };
        pane.setBorder(BorderFactory.createEmptyBorder(border, border, border, border));
        CellConstraints cc = new CellConstraints();
        add(pane, cc.xy(2, 2));
    }


    public PrettyCenteredMessageJPanel(String htmlMessageWithHyperlinks)
    {
        this(htmlMessageWithHyperlinks, 10);
    }


    /**
     * Hyperlink listener stub to be overridden.
     * Base method does nothing.
     * @param hrefValueClicked The value of the <a href="..."> reference that was clicked.
     */
    public void hrefClicked(String hrefValueClicked)
    {

    }

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        // The pane is updated before the cached copy, so getText returns the new value once
        // setText returns.
        pane.setText(text);
        this.text = text;
    }

}
