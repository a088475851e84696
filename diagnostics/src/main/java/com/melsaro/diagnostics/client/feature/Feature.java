package com.melsaro.diagnostics.client.feature;

import com.melsaro.diagnostics.client.datasource.SummaryDataHandle;
import com.melsaro.diagnostics.client.feature.state.FeatureState;
import com.melsaro.diagnostics.client.feature.view.FeatureView;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.common.util.listenable.Listenable;

import java.awt.event.MouseEvent;

/**
 * A feature captures the presentation state of a given view.  Data
 * accessor take place via the {@link FeatureState} object, exposed through
 * the {@link com.melsaro.diagnostics.client.feature.Feature#getFeatureState()}.
 */
public interface Feature extends Listenable<Feature.Listener> {
    /**
     * @param type The type of view requested.
     * @return The view associated with this data set.
     */
    FeatureView getFeatureView(FeatureViewType type);

    /**
     * Tell the feature it's being used now.  The feature put itself back
     * into a state it was previously in, create probes, etc.  If there is
     * already a feature up, {@link #deactivate()} is called on it first.
     */
    void activate();

    /**
     * Tells the feature it's not being used right now.  Stop the probes,
     * take the UI off the screen, etc.
     */
    void deactivate();

    /**
     * Called when the feature is no longer needed and should clean itself
     * up.
     */
    void dispose();

    /**
     * Retrieves the title string which represents this data set.
     * @return the textual title for this feature which is used in tree
     * nodes, window titles, and such.
     */
    Description getDescription();

    /**
     * Retrieves the handle that was used to build this feature.
     * @return the data handle
     */
    SummaryDataHandle getDataHandle();

    /**
     * Retrieve the state which manages the data in this feature.
     * @return the data
     */
    FeatureState getFeatureState();

    /**
     * @return The target associated with this feature.
     */
    Target getTarget();

    /**
     * @return True if this feature can be exported.
     */
    boolean isExportable();

    /**
     * Export this feature.
     * @throws ExportException if there is a problem generating the export
     */
    void export() throws ExportException;

    /**
     * Priority with which a feature should be considered when
     * updating.  Higher #'s means the state / view will update sooner.
     * @return user specified priority.
     */
    int getPriority();

    /**
     * @return Xml representation of state of feature.  This is suitable
     *         for later constructing a new screen in the exact state as this
     *         one.
     */
    String toXML();

    /**
     * @param listener The listener to add.
     */
    void addListener(Listener listener);

    /**
     * @param listener The listener to remove.
     * @return True if the listener was removed.
     */
    boolean removeListener(Listener listener);

    /**
     * Listener interface for features.  Contains thunks called for important
     * events in a feature's life.
     */
    public interface Listener {
        /**
         * Fired when a new set of data is selected.
         *
         * @param source The source of the event.  Can be null.
         * @param feature The feature that this object wishes to navigate
         *                to.  It may or may not be equal to the feature that
         *                sent the event.
         * @param e The AWT event which caused the selection to occur
         */
        void featureClicked(Object source, Feature feature, MouseEvent e);

        /**
         * Fired when the user double-clicks on a selected data set.
         *
         * @param source The source of the event.  Can be null.
         * @param feature The feature that this object wishes to navigate
         *                to.  It may or may not be equal to the feature that
         *                sent the event.
         * @param e The AWT event which caused the double click
         */
        void featureDoubleClicked(Object source, Feature feature, MouseEvent e);

        /**
         * Fired when a name changes.  (Ex, when a 'new' node finally gets its name.)
         * @param feature The feature that this object wishes to navigate
         *                to.  It may or may not be equal to the feature that
         *                sent the event.
         * @param oldName The old name of the feature
         * @param newName The new name of the feature
         */
       void nameChanged(Feature feature, String oldName, String newName);

        /**
         * Fired when the {@link Feature} should be deleted
         * @param feature The feature that this object wishes to navigate
         *                to.  It may or may not be equal to the feature that
         *                sent the event.
         */
        void deleted(Feature feature);

        /**
         * Fired when the state of the Feature changes in a way not covered
         * by other methods.  Components should arrange to be on the
         * component thread when this method is called.
         */
        void contentChanged();

        /**
         * Simple adapter class to take some of the pain away from
         * implementing listeners.
         */

        public static class Adapter implements Listener {
            /**
             * Every callback here is a no-op, so a subclass overrides only the events it cares
             * about and inherits silent handling of the rest.
             */
            public void featureClicked(Object source, Feature feature, MouseEvent e) {}
            public void featureDoubleClicked(Object source, Feature feature, MouseEvent e) {}
            public void nameChanged(Feature feature, String oldName, String newName) {}
            /**
             * Receiving this event deletes nothing by default; acting on it is left to subclasses.
             */
            public void deleted(Feature feature) {}
            /**
             * Has no parameters, so a listener that needs the changed feature must hold its own
             * reference to it.
             */
            public void contentChanged() {}
        }
    }

    /**
     * Describes a feature and how it should be presented to the user in
     * the UI.
     */
    public interface Description {
        /**
         * @return String that should be used in short descriptions of this
         *         feature, mostly in trees.
         */
        String getShortTitle();

        /**
         * @return String that should be used to describe this feature in later
         *         descriptions, including the title bar of a window.
         */
        String getLongTitle();

        /**
         * @return String that should be displayed when user hovers over title.
         */
        String getTitleToolTip();

        /**
         * @return String that describes entire feature, usually in a tooltip.
         */
        String getLongDescription();

        /**
         * @return String that should be used to describe this feature in a
         *         a "here's where you are" context.
         */
        String getContextDescription();

        /**
         * @return String that should be displayed when user hovers over
         *          a feature node in the context panel.
         */
        String getContextToolTip();

        /**
         * Set the descriptions of this feature.  Optional operation.  Will do
         * nothing in when called if not supported.
         * @param name The new name.
         */
        void setUserName(String name);

        /**
         * Simplest implementation of {@link Description}.
         */
        public static class Impl implements Description {
            /**
             * The single title backs every text getter except the context tooltip, so all titles
             * and descriptions read the same.
             */
            private final String title;

            /**
             * A null title is stored as is and then returned from every getter that uses it.
             */
            public Impl(String title) {
                this.title = title;
            }

            public String getShortTitle() {
                return title;
            }

            public String getLongTitle() {
                return title;
            }

            public String getTitleToolTip() {
                return title;
            }

            /**
             * The context description is the same string as the short and long titles.
             */
            public String getContextDescription() {
                return title;
            }

            public String getLongDescription() {
                return title;
            }

            /**
             * Always null, so no tooltip is given for the context panel node; callers must allow
             * for a null here.
             */
            public String getContextToolTip() {
                return null;
            }

            /**
             * Renaming is not supported: the title is final and this call is silently ignored, as
             * the interface allows for this optional operation.
             */
            public void setUserName(String userName) {
            }
        }
    }
}
