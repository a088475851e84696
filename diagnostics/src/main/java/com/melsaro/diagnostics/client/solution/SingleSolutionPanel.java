/*
 * Panel for one Solution that shows either an HTML message over a background image or other
 * content, both through the inherited displayContent. displayMessage leaves the panel untouched
 * when the same message text is already its only child. dispose clears the children and shows an
 * empty box.
 */
package com.melsaro.diagnostics.client.solution;

import com.melsaro.diagnostics.client.gui.swing.BackgroundImageMessagePanel;
import com.melsaro.diagnostics.client.gui.swing.MessageOrContentPanel;

import javax.swing.Box;
import javax.swing.ImageIcon;

import mercury.picocontainer.Disposable;

public class SingleSolutionPanel extends MessageOrContentPanel implements
        SolutionElement, Disposable {

    private final Solution solution;

    public SingleSolutionPanel(Solution solution) {
        this.solution = solution;
    }

    public void displayMessage(String html, ImageIcon backgroundImage,
                               ImageIcon headlineImage) {
        // the same message is already shown
        if (1 == panel.getComponentCount()
            && panel.getComponent(0) instanceof BackgroundImageMessagePanel) {
            BackgroundImageMessagePanel messageSubPanel =
                    (BackgroundImageMessagePanel) panel.getComponent(0);
            if (messageSubPanel.getText().equals(html))
                return;
        }

        BackgroundImageMessagePanel messageSubPanel =
                new BackgroundImageMessagePanel(html, 10, backgroundImage,
                                                headlineImage) {
            public void hrefClicked(String url) {
                // Link clicks in the message are handed to this panel's own hrefClicked.
                SingleSolutionPanel.this.hrefClicked(url);
            }
        };
        displayContent(messageSubPanel);
    }

    public synchronized Solution getSolution() {
        return solution;
    }

    public void dispose() {
        panel.removeAll();
        // An empty horizontal box takes the place of the removed content.
        displayContent(Box.createHorizontalBox());
    }

} // .. end of class SingleSolutionPanel
