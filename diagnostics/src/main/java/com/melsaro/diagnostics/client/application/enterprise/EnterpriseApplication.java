package com.melsaro.diagnostics.client.application.enterprise;

import com.melsaro.diagnostics.client.application.Application;
import com.melsaro.diagnostics.client.application.navigation.ApplicationNavigator;
import com.melsaro.diagnostics.client.application.navigation.DefaultApplicationNavigator;
import com.melsaro.diagnostics.client.solution.enterprise.dnd.DragSource;

import java.awt.Container;

/**
 * The default Application implementation for the enterprise client.
 */
@SuppressWarnings({"ProhibitedExceptionDeclared"})
public class EnterpriseApplication extends Application {
    /**
     * Default constructor
     */
    public EnterpriseApplication() {
    }

    /**
     * Registers MerlinSolution as the Solution, DefaultApplicationNavigator as the
     * ApplicationNavigator and the side bar's DragSource where none is registered yet.
     */
    protected synchronized void registerEverythingElse() {
        // Registers these only where nothing is registered yet, so earlier registrations win, and
        // does so before the superclass registers its own defaults.
        registerIfNeeded(com.melsaro.diagnostics.client.solution.Solution.class, com.melsaro.diagnostics.client.solution.enterprise.MerlinSolution.class);
        registerIfNeeded(ApplicationNavigator.class, DefaultApplicationNavigator.class);
        registerIfNeeded(DragSource.class);
        super.registerEverythingElse();
    }

    public void buildLayout(Container contentPane) {
        super.buildLayout(contentPane);
    }
}
