/*
 * Holds a set of child features, keeps each one in a wrapper that holds either a live Feature or
 * its saved XML, and shows them through one AbstractScreenView. The constructors wrap the given
 * XML elements without parsing them. activate builds any missing features through FeatureFactory,
 * hands them to the view and activates them. deactivate detaches listeners and, for an editable
 * root screen whose features changed, uploads the screen through ScreenFactory. flush saves every
 * feature back to XML and drops it, and dispose tears everything down. Top-level screens get a
 * SideBar button with a rename/delete menu, and a non-null navigationAction is what marks a screen
 * as root.
 */
package com.melsaro.diagnostics.client.screen;

import com.jidesoft.swing.JidePopupMenu;
import com.melsaro.diagnostics.client.component.SideBar.ButtonGroupPanel;
import com.melsaro.diagnostics.client.component.SideBar.SideBar;
import com.melsaro.diagnostics.client.component.helpers.DataInterval;
import com.melsaro.diagnostics.client.datasource.SummaryDataHandle;
import com.melsaro.diagnostics.client.datasource.builder.FilterSet;
import com.melsaro.diagnostics.client.feature.DiagnosticsFeature;
import com.melsaro.diagnostics.client.feature.ExportException;
import com.melsaro.diagnostics.client.feature.Feature;
import com.melsaro.diagnostics.client.feature.FeatureFactory;
import com.melsaro.diagnostics.client.feature.FeatureViewType;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureSelection;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.feature.state.FeatureState;
import com.melsaro.diagnostics.client.feature.view.FeatureView;
import com.melsaro.diagnostics.client.gui.swing.event.DisplayContextMenuListener;
import com.melsaro.diagnostics.client.gui.swing.util.SwingEventListenable;
import com.melsaro.diagnostics.client.gui.swing.util.SwingRunnable;
import com.melsaro.diagnostics.client.gui.swing.util.SwingThreader;
import com.melsaro.diagnostics.client.reporting.FeatureExporter;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.client.screen.actions.ScreenAction;
import com.melsaro.diagnostics.client.screen.actions.ScreenActionManager;
import com.melsaro.diagnostics.client.screen.view.AbstractScreenView;
import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.client.solution.enterprise.actions.NavigateToTargetActionFactory;
import com.melsaro.diagnostics.client.solution.navigation.BACNavigationContext;
import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.client.testing.TestingMethod;
import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JOptionPane;

import junit.framework.Assert;

import org.w3c.dom.Element;

public class Screen implements Feature, SolutionElement {

    /**
     * Every new Screen starts with this as its lastModified value, so it marks a screen that has
     * not yet been given a modification time.
     */
    static final long NEW_SCREEN_MODIFICATION_DATE = -1;
    /**
     * Prefix shared by the whole-screen document from toXML and by each feature string saved in
     * FeatureWrapper.flush; both are closed with a matching Client end tag.
     */
    private static final String CLIENT_XML_HEADER =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                    "<Client>\n<Version name=\"4.1\"/>\n";
    private final ScreenProperties properties;
    private final AbstractScreenView view;
    private final IResourceManager resources;
    private final FeatureFactory featureFactory;
    private final ScreenFactory screenFactory;
    private final SideBar sideBar;
    private final NavigateToTargetActionFactory navigationFactory;
    private final FeatureExporter featureExporter;
    /**
     * FeatureWrapper does not override equals or hashCode, so the set compares wrappers by
     * identity and its iteration order, which is the order features reach the view, is
     * unspecified.
     */
    private final Set<FeatureWrapper> featureWrappers;
    private final ScreenState state;
    /**
     * Listeners registered through addListener; getInputListener() is the handle used to fire
     * deleted, nameChanged, contentChanged and the forwarded click events to them.
     */
    private final SwingEventListenable<Feature.Listener> eventManager;
    private final FeatureListener featureListener;
    private final AbstractScreenView.Listener viewListener;
    private final Feature.Description screenDescription;
    private final ScreenActionManager actionManager;
    /**
     * Passed to FeatureFactory each time a feature is built; null for top-level screens and
     * cleared on dispose.
     */
    private Feature parentFeature;
    private NavigationContext navigationContext;
    /**
     * Set only by addToSideBar; isRootScreen tests this field, so it also decides uploads,
     * deletion, title prefixes and side bar removal.
     */
    private NavigateToTargetActionFactory.NavigationAction navigationAction;
    /**
     * Ties the rename/delete popup to the side bar button; exists only while the screen is on the
     * side bar.
     */
    private DisplayContextMenuListener managementListener;
    /**
     * Stored only through the package-private accessors; nothing else in Screen reads or changes
     * it.
     */
    private long lastModified;

    /**
     * Creates a top-level Screen with the given contributed features and adds it to the side bar.
     *
     * @param state                      The screen's state, must be non-null
     * @param properties                 The configuration properties of the screen
     * @param view                       The underlying view of the screen (the GUI)
     * @param resources                  The resource manager
     * @param sideBar                    The side bar to display the screen tree-widget
     * @param navigationFactory          The navigation factory
     * @param screenFactory              The screen factory
     * @param featureFactory             The feature factory
     * @param featureExporter            The feature exporter
     * @param contributedFeatureElements Serialized XML features that could be contributed to the
     *                                   screen.  The screen should deserialize and verify that
     *                                   these are appropriate features to be added dynamically
     * @param actionManager              An ScreenActionManager instance
     */
    public Screen(ScreenState state,
            ScreenProperties properties,
            AbstractScreenView view,
            IResourceManager resources,
            SideBar sideBar,
            NavigateToTargetActionFactory navigationFactory,
            ScreenFactory screenFactory,
            FeatureFactory featureFactory,
            FeatureExporter featureExporter,
            Element[] contributedFeatureElements,
            ScreenActionManager actionManager) {
        // Top-level screens have no parent and no navigation context; addToSideBar runs after the
        // full constructor so that every field it reads is already set.
        this(state, properties, view, resources, sideBar, navigationFactory, null, null, screenFactory, featureFactory, featureExporter, contributedFeatureElements, actionManager);
        addToSideBar();
    }

    /**
     * Creates a Screen with the specified target, parent, properties, and associated view.
     *
     * @param state                    The screen's state, must be non-null
     * @param properties               The configuration properties of the screen
     * @param view                     The underlying view of the screen (the GUI)
     * @param resources                The resource manager
     * @param sideBar                  The side bar to display the screen tree-widget
     * @param screenFactory            The screen factory
     * @param featureFactory           The feature factory
     * @param featureExporter          The feature exporter
     * @param navigationFactory        The navigation factory
     * @param actionManager            An ScreenActionManager instance
     * @param parentFeature            The parentFeature of the screen, can be null
     * @param navigationContext        The navigation context used to create the features in the screen
     * @param contributedFeatureElements       Serialized XML features that could be contributed to the
     *                                         screen.  The screen should deserialize and verify that
     *                                         these are appropriate features to be added dynamically
     */
    public Screen(ScreenState state,
            ScreenProperties properties,
            AbstractScreenView view,
            IResourceManager resources,
            SideBar sideBar,
            NavigateToTargetActionFactory navigationFactory,
            Feature parentFeature,
            NavigationContext navigationContext,
            ScreenFactory screenFactory,
            FeatureFactory featureFactory,
            FeatureExporter featureExporter,
            Element[] contributedFeatureElements,
            ScreenActionManager actionManager) {
        // All other constructors delegate here; state must be non-null because verifyNotDisposed
        // and most accessors read it straight away.
        this.state = state;
        this.properties = properties;
        this.view = view;
        this.resources = resources;
        this.sideBar = sideBar;
        this.navigationFactory = navigationFactory;
        this.parentFeature = parentFeature;
        this.navigationContext = navigationContext;
        this.screenFactory = screenFactory;
        this.featureFactory = featureFactory;
        this.featureExporter = featureExporter;
        this.actionManager = actionManager;

        // Each contributed element is only wrapped here; a feature is parsed later by
        // createFeatures. A null element makes FeatureWrapper throw NullPointerException, and so
        // does a null array in this loop.
        featureWrappers = new HashSet<FeatureWrapper>();
        for (Element element : contributedFeatureElements) {
            featureWrappers.add(new FeatureWrapper(element));
        }

        this.screenDescription = new ScreenDescription();

        lastModified = NEW_SCREEN_MODIFICATION_DATE;

        // Listener type is Feature.Listener so this screen can be watched like any other feature.
        eventManager = new SwingEventListenable<Feature.Listener>(Feature.Listener.class, 0);
        featureListener = new FeatureListener();
        viewListener = new ViewListener();

        // Registered at construction so that drops and deletions reported by the view update this
        // screen even before activate.
        view.addListener(viewListener);
    }

    /**
     * Creates a Screen with the specified target, parent, properties, and associated view.
     *
     * @param state             The screen's state, must be non-null
     * @param properties        The configuration properties of the screen
     * @param view              The underlying view of the screen (the GUI)
     * @param resources         The resource manager
     * @param sideBar           The side bar to display the screen tree-widget
     * @param screenFactory     The screen factory
     * @param featureFactory    The feature factory
     * @param featureExporter   The feature exporter
     * @param navigationFactory The navigation factory
     * @param actionManager     An ScreenActionManager instance
     * @param navigationContext The navigation context used to create the features in the screen
     * @param contributedFeatureElements       Serialized XML features that could be contributed to the
     *                                         screen.  The screen should deserialize and verify that
     *                                         these are appropriate features to be added dynamically
     */
    public Screen(ScreenState state,
            ScreenProperties properties,
            AbstractScreenView view,
            IResourceManager resources,
            SideBar sideBar,
            NavigateToTargetActionFactory navigationFactory,
            NavigationContext navigationContext,
            ScreenFactory screenFactory,
            FeatureFactory featureFactory,
            FeatureExporter featureExporter,
            Element[] contributedFeatureElements,
            ScreenActionManager actionManager) {
        // Same as the main constructor with no parent feature; this path never calls addToSideBar,
        // so the screen is never root.
        this(state, properties, view, resources, sideBar, navigationFactory, null, navigationContext, screenFactory, featureFactory, featureExporter, contributedFeatureElements, actionManager);
    }

    /**
     * Creates a top-level Screen without contributed features and adds it to the side bar.
     *
     * @param screenFactory
     * @param featureFactory
     * @param featureExporter
     * @param actionManager
     */
    public Screen(ScreenState state,
            ScreenProperties properties,
            AbstractScreenView view,
            IResourceManager resources,
            SideBar sideBar,
            NavigateToTargetActionFactory navigationFactory,
            ScreenFactory screenFactory,
            FeatureFactory featureFactory,
            FeatureExporter featureExporter,
            ScreenActionManager actionManager) {
        // An empty element array leaves featureWrappers empty until features are dropped onto the
        // screen.
        this(state, properties, view, resources, sideBar, navigationFactory, null, null, screenFactory, featureFactory, featureExporter, new Element[0], actionManager);
        addToSideBar();
    }

    long getLastModified() {
        return this.lastModified;
    }

    void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * Order matters: setFeaturesOnView must run before the wrappers are activated, because
     * FeatureWrapper.activate throws IllegalStateException when it holds no feature, and creation
     * rebuilds any flushed ones.
     */
    public void activate() {
        verifyNotDisposed();

        // disable save if this is a system screen
        ScreenAction saveScreenAction = this.actionManager.getAction("SAVE_SCREEN");
        // The manager may not have a save action; when present it is disabled only for the
        // profile, metadata management and alert events targets.
        if (null != saveScreenAction) {
            saveScreenAction.setEnabled(!state.getTarget().equals(Target.PROFILE_SCREEN) &&
                    !state.getTarget().equals(Target.METADATA_MANAGEMENT_SCREEN) &&
                    !state.getTarget().equals(Target.ALERT_EVENTS_SCREEN));
        }

        setFeaturesOnView();

        for (Iterator<FeatureWrapper> iterator = featureWrappers.iterator(); iterator.hasNext();) {
            FeatureWrapper wrapper = iterator.next();
            wrapper.activate();
        }

        // The screen's own state is activated last, after all child features are live.
        state.activate();
    }

    public void deactivate() {
        verifyNotDisposed();

        // Returning early keeps repeated calls, such as flush after a normal deactivate, from
        // scanning features or uploading a second time.
        if (state.isInactive()) {
            return;
        }

        boolean shouldUpload = false;
        for (Iterator<FeatureWrapper> iterator = featureWrappers.iterator(); iterator.hasNext();) {
            FeatureWrapper wrapper = iterator.next();

            // grab the changed flag before we dispose of the feature
            Feature feature = wrapper.getFeature();
            // A wrapper whose feature was flushed holds null and adds nothing to the changed
            // check.
            if (feature != null) {
                FeatureState featureState = feature.getFeatureState();
                // Once true it stays true, but every feature's flag is reset; e.g. three features
                // where only the second changed give shouldUpload true and leave all three flags
                // cleared for the next cycle.
                shouldUpload = shouldUpload || featureState.hasChanged();
                featureState.resetChanged();
            }

            wrapper.deactivate();
        }

        state.deactivate();

        // Only editable root screens are saved; child screens and read-only screens discard the
        // changed flags collected above.
        if (isUserDefinedScreen() && shouldUpload) {
            // Save screen changes.
            this.screenFactory.uploadScreen(this);
        }
    }

    /**
     * Frees memory while keeping content: deactivate first, which may upload, then each wrapper
     * saves its feature as XML and disposes it, so the next activate rebuilds features from that
     * XML.
     */
    void flush() {
        deactivate();
        for (Iterator<FeatureWrapper> iterator = featureWrappers.iterator(); iterator.hasNext();) {
            FeatureWrapper wrapper = iterator.next();
            wrapper.flush();
        }
        this.view.flush();
        this.state.setFlushed();
    }

    /**
     * Side bar removal runs first because it needs navigationAction, which is cleared a few lines
     * below.
     */
    public void dispose() {
        verifyNotDisposed();

        removeFromSideBar();

        for (FeatureWrapper wrapper : featureWrappers) {
            wrapper.dispose();
        }

        state.dispose();

        if (null != managementListener) {
            managementListener.dispose();
        }

        // Dropping these references and listeners after teardown; any later call through
        // verifyNotDisposed throws instead of using them.
        parentFeature = null;
        navigationContext = null;
        navigationAction = null;
        managementListener = null;
        featureWrappers.clear();

        eventManager.clearAllListeners();
    }

    /**
     * A screen has no summary data of its own, so this returns null once the disposed check
     * passes.
     */
    public SummaryDataHandle getDataHandle() {
        verifyNotDisposed();
        return null;
    }

    public Description getDescription() {
        return screenDescription;
    }

    public FeatureState getFeatureState() {
        return state;
    }

    /**
     * The type argument is ignored; the screen always has exactly one view.
     */
    public FeatureView getFeatureView(FeatureViewType type) {
        verifyNotDisposed();
        return view;
    }

    public Target getTarget() {
        return state.getTarget();
    }

    /**
     * True when at least one live child feature is exportable; flushed wrappers hold null and are
     * skipped, so a fully flushed screen reports false.
     */
    public boolean isExportable() {
        verifyNotDisposed();
        for (FeatureWrapper aFeatureWrapper : featureWrappers) {
            Feature feature = aFeatureWrapper.getFeature();
            if (feature != null && feature.isExportable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Throws ExportException when no child feature can be exported; otherwise the exporter writes
     * the whole screen as HTML.
     */
    public void export() throws ExportException {
        verifyNotDisposed();

        if (!isExportable()) {
            throw new ExportException();
        }

        this.featureExporter.saveToHtml(this);
    }

    /**
     * Builds the full Client document: header, the Screen element with the target name as Id, an
     * optional Alias, the view's XML, the properties and then each feature's XML.
     */
    public String toXML() {
        verifyNotDisposed();

        StringBuffer xml = new StringBuffer(Screen.CLIENT_XML_HEADER);
        xml.append("<Screen name=\"Screen\">\n");

        xml.append("<Id>\n");
        xml.append("\t<![CDATA[" + state.getTarget().getName() + "]]>\n");
        xml.append("</Id>\n");

        if (null != state.getAlias()) {
            xml.append("<Alias>\n");
            xml.append("\t<![CDATA[" + state.getAlias().toString() + "]]>\n");
            xml.append("</Alias>\n");
        }

        xml.append(view.toXML());
        xml.append("/>\n"); // end of description tag

        // properties xml elements:
        xml.append("<Properties>\n");
        // Only keys set directly on this properties object are written; each value is written with
        // toString inside CDATA, so a null value throws NullPointerException here.
        for (Iterator keyIter = properties.ownKeySet().iterator(); keyIter.hasNext();) {
            String key = (String) keyIter.next();
            Object value = properties.get(key);
            xml.append("\t<Param name=\"");
            xml.append(key);
            xml.append("\">\n");
            xml.append("\t\t<Value>\n");
            xml.append("\t\t\t<![CDATA[");
            xml.append(value.toString());
            xml.append("]]>\n");
            xml.append("\t\t</Value>\n");
            xml.append("\t</Param>\n");
        }
        xml.append("</Properties>\n\n");

        // feature xml elements:
        xml.append("<Features>\n");

        // Need setFeaturesOnView() to force createFeatures().
        boolean wasFlushed = state.isFlushed();

        // Create features so that their states can be serialized
        // Create all the features so that we get the full state not just what's highlighted
        setFeaturesOnView();

        // After setFeaturesOnView every wrapper holds a feature, so each feature's XML can be
        // appended here.
        for (FeatureWrapper wrapper : featureWrappers) {
            Feature feature = wrapper.getFeature();
            xml.append(feature.toXML());
        }

        // Puts a previously flushed screen back into its flushed state, dropping the features that
        // were built only to be serialized; flush's deactivate returns at once if the screen is
        // inactive.
        if (wasFlushed) {
            flush();
        }

        xml.append("</Features>\n");

        // close out the screen tag:
        xml.append("</Screen>\n");
        xml.append("</Client>\n");
        return xml.toString();
    }

    /**
     * Screens always report the fixed priority 0.
     */
    public int getPriority() {
        return 0;
    }

    public void addListener(Listener listener) {
        verifyNotDisposed();
        eventManager.addListener(listener);
    }

    public boolean removeListener(Listener listener) {
        return eventManager.removeListener(listener);
    }

    /**
     * Only root screens can be deleted; a read-only screen shows an error dialog and stays intact.
     */
    public void delete() {
        verifyNotDisposed();
        if (!isRootScreen()) {
            throw new IllegalStateException("Attempt to delete a screen that isn't a top-level screen:" + getTarget());
        }
        if (state.isReadOnly()) {
            String message = resources.getString("screen.cannot_delete.message");
            String title = resources.getString("screen.cannot_delete.title");
            JOptionPane.showMessageDialog(view.getView(), message, title, JOptionPane.ERROR_MESSAGE);
        } else {
            // clear out the features; we don't want to persist changes user's time-range selections, etc.
            for (FeatureWrapper wrapper : featureWrappers) {
                Feature feature = wrapper.getFeature();
                if (feature != null) {
                    feature.getFeatureState().resetChanged();
                }
            }

            // dispose of myself
            eventManager.getInputListener().deleted(this);
            SwingThreader.callInSwingThreadLater(new SwingRunnable() {
                protected void doSwingWork() {
                    Screen.this.dispose();
                }
            });
        }
    }

    /**
     * Reflects the view's type, and is passed to the side bar when the navigation button is added.
     */
    public boolean isSummary() {
        verifyNotDisposed();
        return this.view.getType().equals(FeatureViewType.SUMMARY);
    }

    /**
     * Root means the screen put a navigation button on the side bar; screens built without
     * addToSideBar or with showOnSideBar false are never root.
     */
    private boolean isRootScreen() {
        return null != navigationAction;
    }

    /**
     * Editable root screens are the only ones that deactivate uploads automatically.
     */
    private boolean isUserDefinedScreen() {
        return isRootScreen() && !state.isReadOnly();
    }

    /**
     * May hold the resolved resource text written by addToSideBar rather than the configured
     * value.
     */
    public String getGroup() {
        return properties.getProperty("groupName");
    }

    /**
     * Rejects a clone whose name, group and current icon match this screen's target, since Target
     * equality decides a duplicate.
     */
    public Screen clone(String name, String group) {
        verifyNotDisposed();

        if (state.getTarget().equals(new Target(name, group, getTarget().getIcon()))) {
            throw new IllegalArgumentException("Must specify a different name when cloning a screen. name == " + name + " group == " + group);
        }

        // Falls back to the default icon when none is configured, so the clone always has an icon.
        String iconKey = properties.get("icon");
        if (null == iconKey) {
            iconKey = "Screen_Default.png";
        }

        // The factory reads this screen's properties while cloning, so they are swapped for the
        // fixed clone settings (visible on the side bar, in the given group, editable) and
        // restored right after.
        ScreenProperties oldProperties = (ScreenProperties) properties.clone();
        properties.clear();
        properties.put("showOnSideBar", Boolean.TRUE);
        properties.put("groupName", group);
        properties.put("icon", iconKey);
        properties.put("readonly", Boolean.FALSE);

        Screen clone = this.screenFactory.cloneScreen(this, name);

        properties.clear();
        properties.putAll(oldProperties);

        // Only the new screen is uploaded; this screen's properties end up as they were before.
        this.screenFactory.uploadScreen(clone);
        return clone;
    }

    /**
     * Returns a snapshot list, so changes to the wrappers don't affect an iterator already handed
     * out; flushed wrappers contribute null entries.
     */
    public Iterator<Feature> getFeatures() {
        verifyNotDisposed();
        ArrayList<Feature> returnMe = new ArrayList<Feature>();

        for (FeatureWrapper wrapper : featureWrappers) {
            Feature feature = wrapper.getFeature();
            returnMe.add(feature);
        }

        return returnMe.iterator();
    }

    /**
     * Counts wrappers, including flushed ones whose feature is currently null.
     */
    public int getNumberOfFeatures() {
        if (featureWrappers == null) {
            return 0;
        }
        return featureWrappers.size();
    }

    Target getAlias() {
        return state.getAlias();
    }

    void setAlias(Target alias) {
        verifyNotDisposed();
        state.setAlias(alias);
    }

    private void addToSideBar() {
        verifyNotDisposed();
        // Defaults to false; a hidden screen gets no navigation action and so never becomes root.
        boolean showOnSideBar = properties.getProperty("showOnSideBar", false);
        if (!showOnSideBar) return;

        // A groupNameResource key is looked up in the resources, and its text replaces the
        // groupName property; if the key is set but has no text, construction fails with
        // IllegalStateException.
        String groupName = properties.getProperty("groupNameResource");

        // resource manager overrides "groupName"
        if (null != groupName) {
            groupName = resources.getString(groupName);
            if (null == groupName) {
                throw new IllegalStateException(
                        "A group name resource was specified, but not found in the resources for screen: " +
                                state.getTarget());
            }
            properties.put("groupName", groupName);
        } else {
            groupName = getGroup();
        }

        // Screens sharing a group name share one panel; the first one in a group creates it.
        ButtonGroupPanel panel = sideBar.getButtonGroupPanel(groupName);
        if (null == panel) {
            panel = sideBar.addUserViewsButtonGroupPanel(groupName, Icons.USER_SCREENS_GROUP, null);
        }

        // Setting navigationAction here is what makes this a root screen.
        navigationAction = navigationFactory.createTopLevelAction(state.getTarget());
        JButton button = panel.addButton(navigationAction, isSummary());

        Action renameAction = this.actionManager.createRenameScreenAction(this);
        Action deleteAction = this.actionManager.createDeleteScreenAction(this);

        JidePopupMenu managementMenu = new JidePopupMenu();
        managementMenu.add(renameAction);
        managementMenu.add(deleteAction);

        // Read-only screens still get the menu, but both entries are disabled; delete also checks
        // read-only on its own.
        if (state.isReadOnly()) {
            renameAction.setEnabled(false);
            deleteAction.setEnabled(false);
        }

        // Kept so dispose and removeFromSideBar can detach the menu from the button.
        managementListener = new DisplayContextMenuListener(button, managementMenu);
    }

    /**
     * Looks up the panel by the current group name and removes this screen's button, then detaches
     * its menu; a non-root screen has nothing on the side bar.
     */
    void removeFromSideBar() {
        if (isRootScreen()) {
            String groupName = getGroup();
            ButtonGroupPanel panel = sideBar.getButtonGroupPanel(groupName);
            panel.removeButton(navigationAction);
            managementListener.dispose();
            managementListener = null;
        }
    }

    private List<Feature> createFeatures() {
        return createFeatures(featureWrappers);
    }

    /**
     * Returns only the features built by this call; a wrapper that already holds a feature is
     * skipped. E.g. one live and one flushed wrapper give a one-element list.
     */
    private List<Feature> createFeatures(Set<FeatureWrapper> featureWrappers) {
        verifyNotDisposed();

        List<Feature> features = new ArrayList<Feature>();

        for (FeatureWrapper wrapper : featureWrappers) {
            if (wrapper.createFeature()) {
                features.add(wrapper.getFeature());
            }
        }

        return features;
    }

    /**
     * The view receives just the list from createFeatures, which is every feature on first
     * activation or after a flush.
     */
    private void setFeaturesOnView() {
        List<Feature> features = createFeatures();
        view.setFeatures(features);
    }

    /**
     * Guards most public methods; the target is named in the message to identify which screen was
     * misused.
     */
    private void verifyNotDisposed() {
        if (state.isDisposed()) {
            throw new IllegalStateException("Attempting to use " + state.getTarget() + " after it's been disposed!");
        }
    }

    /**
     * Test helper: returns the first child whose target equals the given one, casting every child
     * to DiagnosticsFeature, and fails a JUnit assertion listing all child targets when none
     * match.
     */
    @TestingMethod
    public DiagnosticsFeature getFeatureFromScreen(Target desiredFeatureTarget) {
        DiagnosticsFeature desiredFeature = null;

        Iterator<Feature> features = this.getFeatures();
        while (features.hasNext()) {
            DiagnosticsFeature feature = (DiagnosticsFeature) features.next();
            if (desiredFeatureTarget.equals(feature.getTarget())) {
                desiredFeature = feature;
                break;
            }
        }

        if (null == desiredFeature) {
            StringBuffer message = new StringBuffer("Unable to get the " + desiredFeatureTarget + " feature from the screen! "
                    + "Features are: ");

            features = this.getFeatures();
            while (features.hasNext()) {
                Feature feature = features.next();
                message.append(feature.getTarget());
                message.append(", ");
            }
            // A false condition makes this assertion always throw, so a null result never gets
            // back to the caller.
            Assert.assertTrue(message.toString(), false);
        }

        return desiredFeature;
    }

    /**
     * Pairs the feature a selection came from with the EntityKey of the selected item;
     * actualSelection may be null when nothing is selected or the state can't supply a key.
     */
    public static class Selection {

        private final EntityKey actualSelection;
        private final Feature feature;

        public Selection(Feature feature) {
            if (null == feature) {
                throw new IllegalArgumentException("Can't create a Selection based on a null Feature");
            }

            // Only DiagnosticsFeatureState exposes a selection with an EntityKey; other state
            // types yield a null key.
            if (feature.getFeatureState() instanceof DiagnosticsFeatureState) {
                // DiagnosticsFeatureState knows how to handle entityKeys. We'll let
                // the featureState deal w/the Feature's selection, and pass along the
                // DiagnosticsFeatureState's entityKey.
                DiagnosticsFeatureSelection feastSelection =
                        ((DiagnosticsFeatureState) feature.getFeatureState()).getSelected();

                if (feastSelection != null) {
                    this.actualSelection = feastSelection.getUniqueKey();
                } else {
                    this.actualSelection = null;
                }
            } else {
                this.actualSelection = null;
            }

            this.feature = feature;
        }

        /**
         * actualSelection must be a DiagnosticsFeatureSelection or null, otherwise the cast throws
         * ClassCastException; feature is not checked for null here.
         */
        public Selection(Object actualSelection, Feature feature) {
            if (null != actualSelection) {
                this.actualSelection = ((DiagnosticsFeatureSelection) actualSelection).getUniqueKey();
            } else {
                this.actualSelection = null;
            }

            this.feature = feature;
        }

        public EntityKey getActualSelection() {
            return this.actualSelection;
        }

        public Feature getFeature() {
            return this.feature;
        }
    }

    /**
     * Builds titles and breadcrumbs from the screen's target, resources, current selection and
     * navigation context; every other text method leads back to getShortTitle.
     */
    private class ScreenDescription implements Description {

        /**
         * When the display name equals the target name, the title is looked up as the resource
         * name plus ".title", falling back to the display name. E.g. name and display name "X",
         * resource "X.title" = "Load", group "G" on a root screen give "G - Load".
         */
        public String getShortTitle() {
            verifyNotDisposed();
            String id = Screen.this.state.getTarget().getName();
            String displayName = Screen.this.state.getTarget().getDisplayName();
            String title;

            if (displayName.equals(id)) {
                title = Screen.this.resources.getString(id + ".title");

                if (null == title) {
                    title = Screen.this.state.getTarget().getDisplayName();
                }
            } else {
                title = displayName;
            }

            if (Screen.this.isRootScreen()) {
                title = Screen.this.getGroup() + " - " + title;
            }

            return title;
        }

        /**
         * Long title and tooltip both end up as the short title.
         */
        public String getLongTitle() {
            return getShortTitle();
        }

        public String getTitleToolTip() {
            return getLongTitle();
        }

        public String getContextDescription() {
            return getDescription(true);
        }

        public String getLongDescription() {
            return getDescription(false);
        }

        /**
         * Unlike getContextDescription this returns only the selection text, using internal names
         * rather than display names.
         */
        public String getContextToolTip() {
            verifyNotDisposed();

            // Breadcrumb
            Selection selection = Screen.this.state.getSelection();
            return getBaseSelectionString(selection, false);
        }

        /**
         * Builds a new target that keeps the current group and icon, records the name as the
         * screenName property, retargets the side bar button for root screens, then notifies
         * listeners with the old and new names.
         */
        public void setUserName(String userName) {
            verifyNotDisposed();

            String oldName = Screen.this.getTarget().getName();
            Target newTarget = new Target(userName, Screen.this.getGroup(), Screen.this.getTarget().getIcon());
            Screen.this.state.setTarget(newTarget);
            Screen.this.properties.put("screenName", userName);
            if (Screen.this.isRootScreen()) {
                Screen.this.navigationAction.updateTarget(newTarget);
            }

            eventManager.getInputListener().nameChanged(Screen.this, oldName, newTarget.getName());
        }

        /**
         * Adds the selection text in parentheses when it isn't blank; e.g. title "G - Load" with
         * selection "web01" gives "G - Load (web01)".
         */
        private String getDescription(boolean useDisplayName) {
            verifyNotDisposed();

            String description = getShortTitle();

            Selection selection = Screen.this.state.getSelection();

            String selected = getBaseSelectionString(selection, useDisplayName);
            if (null != selected && selected.trim().length() > 0) {
                description += " (";
                description += selected;
                description += ")";
            }

            return description;
        }

        /**
         * A feature selection wins when drill-down breadcrumbs apply; otherwise the navigation
         * context supplies the text. Returns null when no case applies.
         */
        private String getBaseSelectionString(Selection selection, boolean useDisplayName) {
            String selected = null;

            if (null != selection && null != selection.getFeature() && showBreadcrumbDrillDownFilter()) {
                if (selection.getFeature().getFeatureState() instanceof DiagnosticsFeatureState) {
                    DiagnosticsFeatureState featureState =
                            (DiagnosticsFeatureState) selection.getFeature().getFeatureState();
                    selected = featureState.getSelectedName(useDisplayName);
                }
            } else if (showBreadcrumbCurrentFilter() || showBreadcrumbDrillDownFilter()) {
                // BAC context priority: probe name, then probe group name, then the one
                // transaction's name; zero or several transactions give null.
                if (Screen.this.navigationContext instanceof BACNavigationContext) {
                    BACNavigationContext navBAC = (BACNavigationContext) Screen.this.navigationContext;
                    if (navBAC.getProbeName() != null) {
                        selected = navBAC.getProbeName();
                    } else if (navBAC.getProbeGroupName() != null) {
                        selected = navBAC.getProbeGroupName();
                    } else if (navBAC.getTransactionList().size() == 1) {
                        selected = navBAC.getTransactionList().get(0).getName();
                    }
                } else if (Screen.this.navigationContext != null &&
                        Screen.this.navigationContext.getSelectedData() != null && showBreadcrumbCurrentFilter()) {
                    if (useDisplayName) {
                        selected = Screen.this.navigationContext.getSelectedData().getDisplayName();
                    } else {
                        selected = Screen.this.navigationContext.getSelectedData().getName();
                    }
                }
            }

            return selected;
        }

        /**
         * Drill-down text is shown only for single-feature screens, and never on the heat chart
         * screen.
         */
        private boolean showBreadcrumbDrillDownFilter() {
            return Screen.this.view.getExpectedNumberOfFeatures() == 1 && !Screen.this.state.getTarget().equals(Target.HEAT_CHART_SCREEN);
        }

        /**
         * True only for the five probe and probe group summary targets listed.
         */
        private boolean showBreadcrumbCurrentFilter() {
            return Screen.this.state.getTarget().equals(Target.PROBE_SUMMARY_SCREEN) ||
                    Screen.this.state.getTarget().equals(Target.SAP_R3_PROBE_SUMMARY_SCREEN) ||
                    Screen.this.state.getTarget().equals(Target.ORACLE_PROBE_SUMMARY_SCREEN) ||
                    Screen.this.state.getTarget().equals(Target.PROBE_GROUP_SUMMARY_SCREEN) ||
                    Screen.this.state.getTarget().equals(Target.PROBE_GROUP_SUMMARY_WITH_PORTLETS_SCREEN);
        }
    }

    /**
     * One instance is added to every child feature, so clicks inside any child are re-fired to
     * this screen's own listeners with the child's arguments unchanged.
     */
    private class FeatureListener extends Listener.Adapter {

        public FeatureListener() {
            super();
        }

        public void featureClicked(Object selection, Feature parent, MouseEvent mouseEvent) {
            eventManager.getInputListener().featureClicked(selection, parent, mouseEvent);
        }

        public void featureDoubleClicked(Object selection, Feature parent, MouseEvent mouseEvent) {
            eventManager.getInputListener().featureDoubleClicked(selection, parent, mouseEvent);
        }
    }

    /**
     * Holds either a live feature or the XML to rebuild it: the element given at construction, or
     * the string and target saved by flush. createFeature uses up whichever form is present.
     */
    private class FeatureWrapper {

        private Feature feature;
        private Element xmlElement;
        private String xmlString;
        private Target target;
        private FeatureState.Listener featureStateListener;

        public FeatureWrapper(Element xml) {
            if (xml == null) {
                throw new NullPointerException();
            }

            xmlElement = xml;
        }

        public Feature getFeature() {
            return feature;
        }

        /**
         * Returns true only when this call built the feature; throws IllegalStateException when
         * there is neither a feature nor any saved XML.
         */
        public boolean createFeature() {
            boolean isNew = false;

            if (feature == null) {
                if ((null == xmlElement) && (null == xmlString)) {
                    throw new IllegalStateException();
                } else if (null != xmlElement) {
                    feature = featureFactory.getFeature(xmlElement, parentFeature, navigationContext);

                    // The element is dropped once used; from now on a flush provides the saved
                    // form.
                    xmlElement = null;
                    isNew = true;
                } else {
                    // The string path also needs the target captured at flush time, and both are
                    // cleared after use.
                    feature = featureFactory.getFeature(xmlString, target, parentFeature, navigationContext);

                    xmlString = null;
                    target = null;
                    isNew = true;
                }
            }

            return isNew;
        }

        public FeatureState.Listener getFeatureStateListener() {
            return featureStateListener;
        }

        /**
         * Requires a built feature; listeners are re-registered on every activation, and
         * cleanUpListener inside avoids adding them twice.
         */
        public void activate() {
            if (feature == null) {
                throw new IllegalStateException();
            }

            createListenerForFeature();
            feature.activate();
        }

        /**
         * Listeners are removed before the feature is deactivated; a flushed wrapper with no
         * feature does nothing here.
         */
        public void deactivate() {
            cleanUpListener();
            if (feature != null) {
                feature.deactivate();
            }
        }

        public void dispose() {
            deactivate();
            if (feature != null) {
                feature.dispose();
            }
        }

        /**
         * Captures the target and the feature's XML wrapped in the client header and footer, then
         * disposes the feature and drops it; a wrapper already flushed is left as it is.
         */
        public void flush() {
            if (feature != null) {
                this.target = feature.getTarget();
                this.xmlString = Screen.CLIENT_XML_HEADER + feature.toXML() + "</Client>\n";
                dispose();
                feature = null;
            }
        }

        private void createListenerForFeature() {
            cleanUpListener();

            feature.addListener(featureListener);

            // Selection changes become the screen's selection, which feeds the breadcrumb text;
            // every other change here only refreshes this feature's title in the view.
            featureStateListener = new FeatureState.Listener.Adapter() {

                public void selectionChanged(Object newSelection) {
                    // The new selection is cast to DiagnosticsFeatureSelection by this Selection
                    // constructor.
                    Screen.Selection selection = new Screen.Selection(newSelection, feature);
                    Screen.this.state.setSelection(selection);
                }

                public void probeGroupChanged(ProbeGroupData probeGroup) {
                    Screen.this.view.updateTitle(feature);
                }

                public void graphTopNChanged(Integer topN) {
                    Screen.this.view.updateTitle(feature);
                }

                public void sortingMetricChanged(Metric sortingMetric) {
                    // The name of the metric is included in the feature's title
                    Screen.this.view.updateTitle(feature);
                }

                public void granularityChanged(IGranularityData granularity) {
                    Screen.this.view.updateTitle(feature);
                }

                public void dataIntervalChanged(DataInterval set) {
                    Screen.this.view.updateTitle(feature);
                }

                public void filtersChanged(FilterSet filterSet) {
                    Screen.this.view.updateTitle(feature);
                }
            };

            feature.getFeatureState().addListener(featureStateListener);
        }

        /**
         * Removes both listeners from the current feature; with no feature there is nothing
         * registered to remove.
         */
        private void cleanUpListener() {
            if (null != feature) {
                if (null != featureStateListener) {
                    feature.getFeatureState().removeListener(featureStateListener);
                    featureStateListener = null;
                }

                feature.removeListener(featureListener);
            }
        }
    }

    /**
     * Applies edits made in the view, dropped screens and deleted features, to the wrapper set,
     * and saves the screen after each edit.
     */
    private class ViewListener implements AbstractScreenView.Listener {

        /**
         * Read-only screens ignore drops; otherwise the features of the dropped screen are copied
         * in as new wrappers.
         */
        public void screenDropped(Target droppedTarget) {
            if (state.isReadOnly()) {
                return;
            }

            Set<Element> screenElements = screenFactory.getFeatureElements(droppedTarget);
            if (screenElements.size() > 0) {
                Set<FeatureWrapper> wrappers = new HashSet<FeatureWrapper>();
                for (Element element : screenElements) {
                    wrappers.add(new FeatureWrapper(element));
                }

                // Only the new wrappers are built here, before they join featureWrappers; the
                // returned list is not needed because each wrapper is read back below.
                createFeatures(wrappers);

                featureWrappers.addAll(wrappers);

                List<Feature> newFeatures = new ArrayList<Feature>();
                for (FeatureWrapper wrapper : wrappers) {
                    wrapper.activate();
                    newFeatures.add(wrapper.getFeature());
                }

                // When exactly one feature comes from an editable root screen, that feature is
                // renamed to the source screen's display name.
                Screen originalScreen = screenFactory.getScreen(droppedTarget);
                // A single feature dropped from a user-defined screen takes that screen's name as its title.
                if ((1 == newFeatures.size()) && originalScreen.isUserDefinedScreen()) {
                    Feature dupFeature = newFeatures.get(0);
                    dupFeature.getDescription().setUserName(droppedTarget.getDisplayName());
                }

                // The view gets only the new features, and listeners are told the content changed.
                view.addFeatures(newFeatures);

                eventManager.getInputListener().contentChanged();
            }
            // The upload sits outside the size check, so even a drop that adds nothing saves the
            // screen.
            screenFactory.uploadScreen(Screen.this);
        }

        /**
         * @see com.melsaro.diagnostics.client.screen.view.AbstractScreenView.Listener#featureDeleted(com.melsaro.diagnostics.client.feature.Feature)
         */
        public void featureDeleted(Feature deletedFeature) {
            // Matches by identity; the first match is disposed and removed through the iterator,
            // then removed from the view, announced and uploaded. Without a match nothing happens.
            Iterator<FeatureWrapper> iter = featureWrappers.iterator();
            while (iter.hasNext()) {
                FeatureWrapper wrapper = iter.next();
                Feature feature = wrapper.getFeature();
                if (deletedFeature != feature) {
                    continue;
                }

                wrapper.dispose();
                iter.remove();
                view.removeFeature(deletedFeature);
                eventManager.getInputListener().contentChanged();
                screenFactory.uploadScreen(Screen.this);
                return;
            }
        }
    }
}
