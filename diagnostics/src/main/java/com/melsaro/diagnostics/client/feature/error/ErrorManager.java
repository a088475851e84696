package com.melsaro.diagnostics.client.feature.error;

import com.melsaro.diagnostics.client.application.ApplicationElement;
import com.melsaro.diagnostics.client.gui.swing.util.SwingEventListenable;
import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.common.data.error.LocalizedError;

import java.util.List;

/**
 * Fans errors out to registered listeners; it does no display or filtering of its own.
 */
public class ErrorManager implements ApplicationElement, SolutionElement {
    /**
     * The interface which classes who want to be notified of errors in the system register to.
     */
    public interface Listener {
        /**
         * Process a list of errors.
         *
         * @param errors list of errors to process
         */
        void handleErrors(List<LocalizedError> errors);

        /**
         * Process the given error.
         *
         * @param errorMessage the message the error had or a replacement such as broken link or what the error should
         *                     be
         * @param error        the error that occurred
         */
        void handleError(String errorMessage, Exception error);
    }

    /**
     * List of listeners.
     */
    private final SwingEventListenable<Listener> errorListeners = new SwingEventListenable<Listener>(Listener.class, 1);

    /**
     * Post the given error.
     *
     * @param error the error that occurred
     */
    public void postError(Exception error) {
        // The exception's own message is used as is, so a null message reaches listeners as null.
        postError(error.getMessage(), error);
    }

    /**
     * Post the given error.
     *
     * @param errorMessage the message the error had or a replacement such as broken link or what the error should be
     * @param error        the error that occurred
     */
    public void postError(String errorMessage, Exception error) {
        // Every listener is called through the single input proxy of the listenable rather than by
        // looping here.
        errorListeners.getInputListener().handleError(errorMessage, error);
    }

    /**
     * Just post the error message with no exception.
     *
     * @param errorMessage the message the error had or a replacement such as broken link or what the error should be
     */
    public void postError(String errorMessage) {
        // A null exception tells listeners there is only a message; ErrorReporter then shows
        // nothing if the message is also null.
        postError(errorMessage, null);
    }

    /**
     * Post the given list of errors.
     *
     * @param errors the errors to post
     */
    public void postErrors(List<LocalizedError> errors) {
        // The whole list goes to each listener in one call; how each element is handled is up to
        // the listener.
        errorListeners.getInputListener().handleErrors(errors);
    }

    /**
     * Add a new listener to be notified of errors in the system.
     *
     * @param listener the new listener
     */
    public void addListener(Listener listener) {
        // Listeners registered here receive every later post until they are removed.
        errorListeners.addListener(listener);
    }

    /**
     * Remove a listener to be notified of errors in the system.
     *
     * @param listener the listener to remove
     */
    public void removeListener(Listener listener) {
        // Removing a listener stops further notifications to it.
        errorListeners.removeListener(listener);
    }
}
