package com.melsaro.diagnostics.client.screen.view;

import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Abstract base class for implementing wrapper to provide a uniform feature title.
 */
public abstract class AbstractFeatureTitle extends JLabel {

    /**
     * Default Constructor.
     *
     * @param  resourceManager Resource manager, must not be null.
     */
    public AbstractFeatureTitle(IResourceManager resourceManager) {
        super();

        this.resourceManager = resourceManager;

        // Titles are drawn bold and white with 3 pixels of side padding, so subclasses only need
        // to set their text in update().
        setFont(getFont().deriveFont(Font.BOLD));
        setForeground(Color.WHITE);
        setHorizontalAlignment(SwingConstants.CENTER);
        setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
    }

    /**
     * Update the title.
     */
    public abstract void update();

    /**
     * Kept for subclasses that look up localized title text.
     */
    protected final IResourceManager resourceManager;
}
