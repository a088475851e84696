package com.melsaro.diagnostics.client.gui.swing;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Document filter to make Document read-only.  "Read-only" is enforced via the "DocumentFilter" class.<br>
 * While the filter is enabled, all edits are blocked; when disabled, the Document is editable.  <br>
 * Keep a pointer to the filter, you can call "setEnabled(boolean)" at any time to adjust its settings.
 */
public class ReadOnlyDocumentFilter extends DocumentFilter
{
    private boolean mEnabled;

    public ReadOnlyDocumentFilter()
    {
        // By default the filter starts enabled, so the document is read-only.
        this(true);
    }

    public ReadOnlyDocumentFilter(boolean enabled)
    {
        setEnabled(enabled);
    }

    /**
     * This can be toggled at any time; each later edit checks the current flag.
     */
    public void setEnabled(boolean enabled)
    {
        mEnabled = enabled;
    }

    public boolean isEnabled()
    {
        return mEnabled;
    }

    public void remove(FilterBypass fb, int offset, int len)
            throws BadLocationException
    {
        // When enabled, the call returns without passing to the bypass, so the edit is dropped
        // silently and raises no exception.
        if (!isEnabled()) super.remove(fb, offset, len);
    }

    public void insertString(FilterBypass fb, int offset, String string, AttributeSet attrSet)
            throws BadLocationException
    {
        if (!isEnabled()) super.insertString(fb, offset, string, attrSet);
    }

    public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
            throws BadLocationException
    {
        // Replace is blocked as well, otherwise typing over a selection would still change the
        // document.
        if (!isEnabled()) super.replace(fb, offset, length, text, attrs);
    }
}
