package com.melsaro.diagnostics.client.application;

import com.melsaro.diagnostics.client.application.navigation.ExternalEnvironment;
import com.melsaro.diagnostics.client.datasource.DataSourceManager;
import com.melsaro.diagnostics.client.feature.error.ErrorManager;
import com.melsaro.diagnostics.client.feature.error.ErrorReporter;
import com.melsaro.diagnostics.client.solution.Solution;
import com.melsaro.diagnostics.common.util.TypeSafePicoContainer;
import com.melsaro.diagnostics.common.util.listenable.SetListenable;
import com.melsaro.diagnostics.common.util.listenable.SetListener;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;

import mercury.picocontainer.ComponentAdapter;

/**
 * The client application: the container of its {@link ApplicationElement}s. It holds the
 * resources, the data source manager and the error manager and reporter; the host (a frame or an
 * applet) registers the {@link ExternalEnvironment} before it starts the application, and a
 * subclass registers the solution and the navigator.
 */
public class Application extends TypeSafePicoContainer<ApplicationElement> {

    /**
     * The solutions started and not yet stopped.
     */
    private final SetListenable<Solution> solutions = new SetListenable<Solution>(true);

    /**
     * Registers the components every client needs, where nothing is registered yet. Subclasses
     * register theirs first and then call this.
     */
    protected synchronized void registerEverythingElse() {
        registerComponentInstance((Object) Application.class, this);
        registerIfNeeded(Resources.class);
        registerIfNeeded(DataSourceManager.class);
        registerIfNeeded(ErrorManager.class);
        registerIfNeeded(ErrorReporter.class);
        super.registerEverythingElse();
    }

    /**
     * Builds a new instance from the given adapter, with this application's components as its
     * dependencies.
     */
    public synchronized Object getComponentInstanceFromAdapter(ComponentAdapter adapter) {
        return adapter.getComponentInstance(mpc);
    }

    /**
     * Lays out the content pane around the view of the given solution.
     */
    public void buildContentPane(Container contentPane, Solution solution) {
        buildLayout(contentPane);
        contentPane.add(solution.getView().panel, BorderLayout.CENTER);
        contentPane.validate();
    }

    /**
     * Sets the layout of the content pane; subclasses may add around the solution view.
     */
    public void buildLayout(Container contentPane) {
        contentPane.setLayout(new BorderLayout());
    }

    /**
     * Whether the user is working in this application: true when its window is the active one,
     * or when it has no window of its own.
     */
    public boolean isActive() {
        final ExternalEnvironment environment = getComponentInstance(ExternalEnvironment.class);
        final Frame frame = null == environment ? null : environment.getFrame();
        return null == frame || frame.isActive();
    }

    /**
     * Called by a solution once it has started.
     */
    public void solutionStarted(Solution solution) {
        solutions.getInputListener().added(solution);
    }

    /**
     * Called by a solution once it has stopped.
     */
    public void solutionStopped(Solution solution) {
        solutions.getInputListener().removed(solution);
    }

    /**
     * The listener hears of each solution that starts or stops; it is told at once of those
     * already started.
     */
    public void addSolutionListener(SetListener<Solution> listener) {
        solutions.addListener(listener);
    }

    public void removeSolutionListener(SetListener<Solution> listener) {
        solutions.removeListener(listener);
    }
}
