package com.melsaro.diagnostics.client.gui.swing;

import com.melsaro.diagnostics.client.gui.swing.util.SwingRunnable;
import com.melsaro.diagnostics.client.gui.swing.util.SwingThreader;
import com.melsaro.diagnostics.client.util.BrowserLauncher;

import java.awt.BorderLayout;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * A container panel that can either display a centered message, or custom content.
 * The api and impl is thread safe
 */
public class MessageOrContentPanel
{
    /**
     * Holds exactly one child at a time, either a message panel or custom content.
     */
    public final JPanel panel = new JPanel( new BorderLayout());
    /**
     * Written on the caller's thread before the Swing work is queued, so it can reflect a
     * component that is not yet shown.
     */
    private boolean displayingContent;


    public MessageOrContentPanel()
    {
        panel.setOpaque(false);        
    }


    /**
     * Clears out the main content area and show the specified text. This method can be called
     * multiple times.   If the same text as the last time is specified, this is a no-op
     * (i.e. prevents flickering of buttons, etc)
     * 
     * It can be called multiple times.
     * This method is thread safe.
     */
    public void displayMessage(final String html, final Border border)
    {
        SwingThreader.callInSwingThread( new SwingRunnable() {
            protected void doSwingWork()
            {
                // Reuses the current message panel if it is the only child. The border is updated
                // even when the text has not changed.
                if ( panel.getComponentCount()==1 && panel.getComponent(0) instanceof PrettyCenteredMessageJPanel)
                {
                    PrettyCenteredMessageJPanel messageSubPanel = (PrettyCenteredMessageJPanel) panel.getComponent(0);
                    messageSubPanel.setBorder(border);
                    // Equal text returns early, so customizeMessagePanel is not called again and
                    // no new panel is built.
                    if ( messageSubPanel.getText().equals(html) )
                        return; // prevent flicker if same text is set as before
                }

                PlaceHolderPanel messageSubPanel = new PlaceHolderPanel(html) {
                    public void hrefClicked(String url)
                    {
                        MessageOrContentPanel.this.hrefClicked( url );
                    }
                };
                // Called before the border is set, so the border passed in overrides any border
                // applied in the customization.
                customizeMessagePanel(messageSubPanel);

                messageSubPanel.setBorder(border);
                displayContent(messageSubPanel);
            }
        });
    }

    /**
     * Allows subclasses to override / customize the background panel that will be used
     * to display the text in
     */
    protected void customizeMessagePanel(PrettyCenteredMessageJPanel messageSubPanel)
    {

    }

    /**
     * Clears out the main content area and show the specified text. This method can be called
     * multiple times.   If the same text as the last time is specified, this is a no-op
     * (i.e. prevents flickering of buttons, etc)
     * 
     * It can be called multiple times.
     * This method is thread safe.
     */
    public void displayMessage(String html)
    {
        displayMessage(html, BorderFactory.createEmptyBorder());
    }

    /**
     * Invoked when a link is clicked.   Subclasses of MessageOrContentPanel should
     * override this to perform whatever behavior is desired.
     */
    protected void hrefClicked(String url)
    {
        // the default behaviour is to launch a browser
        BrowserLauncher.launchBrowser(url);
    }

    /**
     * Displays the specified content in place of the message.
     * This method is thread safe.
     */
    public void displayContent(final JComponent mainComponent)
    {
        // Message panels implement PlaceHolder, so showing a message resets this flag to false.
        displayingContent = !(mainComponent instanceof PlaceHolder);

        SwingRunnable runnable = new SwingRunnable()
        {
            protected void doSwingWork()
            {
                // Adding the component that is already shown does nothing, which avoids a needless
                // relayout.
                if ( panel.getComponentCount()==1 && panel.getComponent(0) == mainComponent ) return;

                panel.removeAll();
                panel.add(mainComponent, BorderLayout.CENTER );
                panel.revalidate();
                panel.repaint();
            }
        };

        SwingThreader.callInSwingThread(runnable);
    }


    /**
     * Returns true only if the last call to #displayContent(mainComponent) specified
     * a content component that is NOT a subtype of PlaceHolder
     */
    public boolean isDisplayingContent()
    {
        return displayingContent;
    }


    // ------------------------   UTILITY METHODS --------------------------


    public String formatExceptionToHtml( Throwable t )
    {
        // The initial buffer size of 300 is only a capacity hint.
        StringWriter sw = new StringWriter( 300 );
        PrintWriter pw = new PrintWriter( sw );
        t.printStackTrace( pw );
        String stackTrace = sw.getBuffer().toString();
        // Only newlines become line breaks. Any '<' or '&' in the trace is left unescaped, and
        // "\r" from Windows line endings stays.
        stackTrace= stackTrace.replaceAll("\n", "<br>");
        return stackTrace;
    }

    // --------------------  MARKER CLASS --------------------------------
    //
    // Used by the MessageOrContentPanel to detect when we're rendering a message versus custom content.

    public interface PlaceHolder
    {
    }


    public static class PlaceHolderPanel extends PrettyCenteredMessageJPanel implements PlaceHolder
    {
        public PlaceHolderPanel(String htmlMessageWithHyperlinks, int border)
        {
            super(htmlMessageWithHyperlinks, border);
        }


        public PlaceHolderPanel(String htmlMessageWithHyperlinks)
        {
            super(htmlMessageWithHyperlinks);
        }
    }
}
