package com.melsaro.diagnostics.client.screen.view;

import com.jidesoft.plaf.office2003.Office2003Painter;
import com.melsaro.diagnostics.client.feature.DiagnosticsFeature;
import com.melsaro.diagnostics.client.feature.Feature;
import com.melsaro.diagnostics.client.feature.FeatureViewType;
import com.melsaro.diagnostics.client.feature.state.FeatureState;
import com.melsaro.diagnostics.client.feature.view.FeatureView;
import com.melsaro.diagnostics.client.gui.swing.MessageOrContentPanel;
import com.melsaro.diagnostics.client.gui.swing.PrettyCenteredMessageJPanel;
import com.melsaro.diagnostics.client.gui.swing.ToolBarButtonFactory;
import com.melsaro.diagnostics.client.gui.swing.util.SwingEventListenable;
import com.melsaro.diagnostics.client.resources.ColorsAndBorders;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.client.screen.ScreenState;
import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.client.solution.enterprise.actions.NavigateToTargetActionFactory;
import com.melsaro.diagnostics.client.solution.enterprise.dnd.ActionTransferable;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TooManyListenersException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The abstract base class for all screens. It provides a great deal of functionality that is common to all screens.
 *
 * <p>Subclasses provide the screen's panel ({@link #createPanel()}) and place the feature views in it
 * ({@link #addFeatureView(ViewHolder, FeatureViewType)}).</p>
 */
public abstract class AbstractScreenView implements FeatureView, SolutionElement {

    /**
     * Default Constructor.
     *
     * @param screenState screen State. Never null.
     * @param resources   Access to localized resources. Never null.
     */
    protected AbstractScreenView(ScreenState screenState, IResourceManager resources) {
        this.screenState = screenState;
        this.resources = resources;
        featureMap = new HashMap<Feature, ViewHolder>();

        // Listener events are fired through this manager's input listener, for example on a drop
        // or when a close button is pressed.
        eventManager = new SwingEventListenable<Listener>(Listener.class, 0);
        // -1 means no expected count has been set; toXML() then leaves out the embeddedViews
        // attribute.
        expectedNumberOfFeatures = -1;
        viewList = new ArrayList<ViewHolder>();

        // Listen for drop events when we have a ScreenView instantiated
        try {
            // The drop target stays unattached until getView() builds the panel and gives it a
            // component.
            dropTarget = new DropTarget();
            featureDropListener = new FeatureDropListener();
            dropTarget.addDropTargetListener(featureDropListener);
        } catch (TooManyListenersException e) {
            // If the listener cannot be added the screen still works, just without drag and drop.
            Loggers.USER_INTERFACE.severe("Unable to configure drag-n-drop.", e);
        }

        screenStateListener = createScreenStateListener();
        // The listener removes itself and flushes the screen once the state becomes DISPOSED.
        screenState.addListener(screenStateListener);
    }

    /**
     * The meta name of this screen (used in XML).
     *
     * @return The screen's meta name. Example: 'Stacked', 'Summary', etc.
     */
    protected abstract String getMetaName();

    public FeatureViewType getType() {
        return FeatureViewType.PRIMARY;
    }

    public void addFeatures(List<Feature> newFeatures) {
        boolean addedFeature = false;

        // A drop that was just handled recorded its event, so the first new feature goes into the
        // empty holder under the drop point if there is one.
        if (null != lastDropEvent) {
            // Determine if this feature was dropped over an empty panel
            Point dropPoint = lastDropEvent.getLocation();

            // The drop location is in the coordinates of the screen panel, so the component is
            // looked up on that panel.
            Component dropComp = getView().getComponentAt(dropPoint);

            if (dropComp instanceof JScrollPane) {
                // Layouts that scroll, such as Stacked, wrap their content, so the lookup goes on
                // through the viewport's view.
                dropComp = ((JScrollPane) dropComp).getViewport().getView().getComponentAt(dropPoint);
            }

            // A drop that did not land on a panel adds nothing at all, not even the remaining
            // features.
            if (!(dropComp instanceof JPanel)) return;

            for (ViewHolder viewHolder : viewList) {
                if ((dropComp == viewHolder.panel) && (!viewHolder.isDisplayingContent())) {
                    // Only the first feature is placed at the drop point; any others are placed by
                    // the loops below.
                    Feature feature = newFeatures.get(0);

                    putFeatureInViewHolder(feature, viewHolder);
                    addedFeature = true;
                    break;
                }
            }
        }

        // Skips the feature already placed at the drop point.
        int index = addedFeature ? 1 : 0;

        // Fills existing empty holders in list order, and stops at the first feature for which no
        // empty holder is left.
        for (; (index < newFeatures.size()) && (viewList.size() > index); index++) {
            // Are we out of panels?
            addedFeature = false;

            // Find the next available empty JPanel to hold the view, if there is one.
            for (ViewHolder viewHolder : viewList) {
                if (!viewHolder.isDisplayingContent()) {
                    Feature feature = newFeatures.get(index);

                    putFeatureInViewHolder(feature, viewHolder);
                    addedFeature = true;

                    break;
                }
            }

            if (!addedFeature) break;
        }

        // Any features left over get new holders appended to the layout.
        for (; index < newFeatures.size(); index++) {
            // Create a new ViewHolder if necessary to house each new FeatureView
            ViewHolder viewHolder = createPlaceHolder();
            Feature feature = newFeatures.get(index);
            FeatureViewType type = putFeatureInViewHolder(feature, viewHolder);

            addFeatureView(viewHolder, type);
        }

        // Add placeholder panels if we haven't filled the tool yet.
        if (viewList.size() < expectedNumberOfFeatures) {
            // index counts the features placed, so, for example, with 2 features and 4 expected, 2
            // placeholders are added.
            for (; index < expectedNumberOfFeatures; index++) {
                ViewHolder viewHolder = createPlaceHolder();

                addFeatureView(viewHolder, getPreferredFeatureViewType());
            }

            // If there are more features than expected, update the number
        } else if (viewList.size() > expectedNumberOfFeatures) {
            expectedNumberOfFeatures = viewList.size();
        }

        view.revalidate();
        view.repaint();
    }

    /**
     * Places a view holder in the screen's layout.
     *
     * @param  viewHolder The view holder to be placed.
     * @param  viewType   The type of the feature view held by the view holder.
     */
    protected abstract void addFeatureView(ViewHolder viewHolder, FeatureViewType viewType);

    /**
     * The expected number of features this screen holds.
     *
     * @return The expected number of features, or -1 if not set.
     */
    public int getExpectedNumberOfFeatures() {
        return expectedNumberOfFeatures;
    }

    /**
     * Sets the IDEAL number of features for this screen. Subclasses may use this information.
     *
     * @param expected The theoretical number of features.
     */
    public void setExpectedNumberOfFeatueres(int expected) {
        expectedNumberOfFeatures = expected;
    }

    /**
     * Remove the specified feature.
     *
     * @param feature feature to remove
     */
    public void removeFeature(Feature feature) {
        // The holder is kept and shown as an empty placeholder rather than removed from the
        // layout. A feature that is not in the map gives a null holder here.
        ViewHolder viewHolder = featureMap.get(feature);
        featureMap.remove(feature);

        addPlaceholder(viewHolder);
    }

    /**
     * Serializes this instance to XML.
     *
     * @return This instance as XML.
     */
    public String toXML() {
        // Only the opening tag is written and it is left unclosed, so the caller finishes the
        // element.
        StringBuffer xml = new StringBuffer();

        xml.append("<View name=\"");
        xml.append(getMetaName());
        xml.append("\"");

        if (-1 != getExpectedNumberOfFeatures()) {
            xml.append(" embeddedViews=\"");
            xml.append(getExpectedNumberOfFeatures());
            xml.append("\"");
        }

        return xml.toString();
    }

    private void addPlaceholder(ViewHolder viewHolder) {
        viewHolder.createToolBarPanel();

        PlaceHolderTitleView featureTitle = new PlaceHolderTitleView(resources);
        viewHolder.setFeatureTitle(featureTitle);

        String dummyText = resources.getString("view_holder.instructions");

        viewHolder.displayMessage(dummyText, BorderFactory.createLineBorder(Color.BLACK));
    }

    /**
     * Allows derived classes to set the features for use by subclass-specific build methods.
     * Note: This method does not <b>add</b> features!
     *
     * @param features A list of the (theoretically matching) features.
     */
    public void setFeatures(List<Feature> features) {
        for (Feature feature : features) {
            // Null holders only mark features to be placed when build() runs; updateTitle()
            // ignores them until then.
            featureMap.put(feature, null);
        }
    }

    public final JPanel getView() {
        if (view == null) {
            // The panel is built lazily, and the drop target is attached to it only once it
            // exists.
            build();
            dropTarget.setComponent(view);
        }

        return view;
    }

    /**
     * Update the title of a feature view.
     *
     * @param feature feature whose title is getting updated.
     */
    public void updateTitle(Feature feature) {
        ViewHolder holder = featureMap.get(feature);

        if (null != holder) holder.updateFeatureTitle();
    }

    /**
     * Build the screen by placing feature views in the right places.
     */
    protected void build() {
        view = createPanel();

        // Add/Place the features
        List<Feature> features = new ArrayList<Feature>();

        features.addAll(featureMap.keySet());
        // Features are placed in order of priority, with ties broken by short title.
        Collections.sort(features, new FeaturePrioritizer());
        addFeatures(features);

        view.setOpaque(false);
        view.setDoubleBuffered(true);
    }

    /**
     * Create a ViewHolder for a feature view.
     *
     * @return A new ViewHolder
     */
    protected final ViewHolder createPlaceHolder() {
        ViewHolder viewHolder = new ViewHolder();
        addPlaceholder(viewHolder);

        // Passing the current size appends the holder to the end of the list.
        registerView(viewList.size(), viewHolder);

        return viewHolder;
    }

    /**
     * Add a placeholder panel to the list of placeholders.
     * The <code>plot</code> field is the 0-based index where the new placeholder should be inserted at.
     *
     * @param plot       Index where to insert the new placeholder.
     * @param viewHolder The placeholder holder.
     */
    private void registerView(int plot, ViewHolder viewHolder) {
        viewList.ensureCapacity(plot + 1);
        viewList.add(plot, viewHolder);
    }

    /**
     * Creates a close button for a ViewHolder.
     *
     * @param  featureToRemove The feature to delete, when the button is pushed.
     *
     * @return A new close button
     */
    private JButton createCloseButton(final Feature featureToRemove) {
        AbstractAction action = new AbstractAction() {
            {
                // The instance initializer sets the tooltip and icon that the toolbar button uses.
                putValue(Action.SHORT_DESCRIPTION, resources.getString("screen.remove_feature"));
                putValue(Action.SMALL_ICON, Icons.CLOSE);
            }

            public void actionPerformed(ActionEvent e) {
                // Alert the listeners
                eventManager.getInputListener().featureDeleted(featureToRemove);
            }
        };

        JButton closer = ToolBarButtonFactory.createButton(action);
        // Keeps the close button small inside the title toolbar.
        closer.setPreferredSize(new Dimension(10, 10));

        return closer;
    }

    /**
     * Put a feature view in the specified view holder. This method will create and update the view holder's toolbar to
     * accurately reflect the feature view.
     *
     * @param  feature    the Feature whose view is being displayed in the view holder
     * @param  viewHolder the view holder windows to display the feature view
     *
     * @return The feature view type that was used.
     */
    private FeatureViewType putFeatureInViewHolder(Feature feature, ViewHolder viewHolder) {
        FeatureView featureView = getViewForFeature(feature);

        // Creates a fresh toolbar, replacing any toolbar the holder had while it was a
        // placeholder.
        JPanel panel = viewHolder.createToolBarPanel();

        // Read-only screens get no close button.
        if (!screenState.isReadOnly()) {
            JButton closer = createCloseButton(feature);

            panel.add(closer, BorderLayout.EAST);
        }

        panel.setOpaque(false);
        viewHolder.setToolBar(panel);

        FeatureTitleView featureTitle = new FeatureTitleView(feature, resources);
        viewHolder.setFeatureTitle(featureTitle);
        // The title must be set before displayContent, which places the toolbar at the top.
        viewHolder.displayContent(featureView.getView());

        if (feature instanceof DiagnosticsFeature) {
            // The priority is the holder's position in the list, so after a save and reload the
            // feature sorts back into the same slot.
            int priority = viewList.indexOf(viewHolder);

            ((DiagnosticsFeature) feature).setPriority(priority);
            ((DiagnosticsFeature) feature).viewAdded();
        }

        featureMap.put(feature, viewHolder);

        return featureView.getType();
    }

    /**
     * Get a feature view for a specific feature from the feature, preferring the specified view type. If no view can be
     * extracted from the feature for the preferred view type, then the primary view will be used, unless the primary
     * view <em>was</em> the preferred type, in which case an exception will be thrown.
     *
     * @param  feature Feature Feature to check for a view.
     *
     * @return The preferred view, or the primary view on a subsequent search.
     *
     * @throws IllegalStateException If the preferred type is primary and no view could be found.
     */
    private FeatureView getViewForFeature(Feature feature) {
        FeatureView featureView = feature.getFeatureView(getPreferredFeatureViewType());

        if (null == featureView) {
            // A primary-preferring screen has no fallback left, so a feature without a primary
            // view fails here.
            if (FeatureViewType.PRIMARY == getPreferredFeatureViewType()) throw new IllegalStateException();

            featureView = feature.getFeatureView(FeatureViewType.PRIMARY);
        }

        return featureView;
    }

    /**
     * Access to this view's preferred type. The preferred type is used while calling
     * {@link Feature#getFeatureView(com.melsaro.diagnostics.client.feature.FeatureViewType)}. If no FeatureView can be
     * found for this type, the primary type will be used as a fallback.
     *
     * @return The class' preferred view.
     *
     * @see #getType()
     */
    protected abstract FeatureViewType getPreferredFeatureViewType();

    /**
     * Handle the drop of an object onto the ScreenView instance.
     *
     * @param  dropTargetEvent the drop target event
     *
     * @return true if we accepted the drop, false if not
     */
    private boolean handleDrop(DropTargetDropEvent dropTargetEvent) {
        boolean dropHandled = false;

        // get the transferable
        Transferable transferable = dropTargetEvent.getTransferable();

        try {
            Action action = (Action) transferable.getTransferData(ActionTransferable.ACTION_FLAVOR);

            // See if its a navigation action
            if (action instanceof NavigateToTargetActionFactory.NavigationAction) {
                Target target = ((NavigateToTargetActionFactory.NavigationAction) action).getTarget();

                // Recorded so that the following addFeatures call can place the feature where it
                // was dropped.
                lastDropEvent = dropTargetEvent;
                eventManager.getInputListener().screenDropped(target);
                dropHandled = true;
            }
        } catch (Exception e) {
            Loggers.USER_INTERFACE.severe("Unable to handle drop.", e);
        }

        return dropHandled;
    }

    /**
     * Adds a listener for ScreenView events.
     *
     * @param listener The listener to add
     */
    public void addListener(Listener listener) {
        eventManager.addListener(listener);
    }

    /**
     * remove the specified listener.
     *
     * @param listener listener to remove
     */
    public void removeListener(Listener listener) {
        eventManager.removeListener(listener);
    }

    /**
     * A class to handle the processing of objects dropped on to this ScreenView.
     *
     * @see DropTargetAdapter
     */
    private class FeatureDropListener extends DropTargetAdapter {
        /**
         * {@inheritDoc}
         */
        public void dragEnter(DropTargetDragEvent dropTargetEvent) {
            // A new drag clears any earlier drop position.
            lastDropEvent = null;

            boolean canWeHandle = false;

            if (!screenState.isReadOnly()) {
                if (dropTargetEvent.isDataFlavorSupported(ActionTransferable.ACTION_FLAVOR)) canWeHandle = true;
            }

            if (!canWeHandle) dropTargetEvent.rejectDrag();
        }

        /**
         * This is the ScreenView implementation.
         *
         * @see DropTargetAdapter#drop(DropTargetDropEvent)
         */
        public void drop(DropTargetDropEvent dropTargetEvent) {
            if (!screenState.isReadOnly()) {
                if (dropTargetEvent.isDataFlavorSupported(ActionTransferable.ACTION_FLAVOR)) {
                    boolean canWeHandle = false;

                    try {
                        // get the transferable
                        Transferable transferable = dropTargetEvent.getTransferable();
                        Action action = (Action) transferable.getTransferData(ActionTransferable.ACTION_FLAVOR);

                        // See if its a navigation action
                        if (action instanceof NavigateToTargetActionFactory.NavigationAction) {
                            Target target = ((NavigateToTargetActionFactory.NavigationAction) action).getTarget();

                            // If the dropped target differs from this screen's target, then we can handle the drop
                            if (screenState.getTarget() != target) {
                                // The drop must be accepted before the transfer data is read in
                                // handleDrop.
                                dropTargetEvent.acceptDrop(DnDConstants.ACTION_COPY);
                                canWeHandle = true;
                            }
                        }
                    } catch (Exception e) {
                    }

                    if (!canWeHandle) dropTargetEvent.rejectDrop();
                    else if (handleDrop(dropTargetEvent)) dropTargetEvent.dropComplete(true);
                    else dropTargetEvent.dropComplete(false);
                } else {
                    dropTargetEvent.rejectDrop();
                }
            } else {
                dropTargetEvent.rejectDrop();
            }
        }
    }

    /**
     * Create the panel that represents the screen.
     *
     * @return a new instance of the panel.
     */
    protected abstract JPanel createPanel();

    /**
     * Create a listener for screen state.
     *
     * @return a screen state listener
     */
    private FeatureState.Listener createScreenStateListener() {
        FeatureState.Listener listener = new FeatureState.Listener.Adapter() {
            public void statusChanged(FeatureState.Status oldStatus, FeatureState.Status newStatus) {
                // Release drop support and contents once the screen is disposed
                if (FeatureState.Status.DISPOSED == newStatus) {
                    dropTarget.removeDropTargetListener(featureDropListener);
                    flush();

                    // Removing itself after disposal prevents a second flush.
                    screenState.removeListener(this);
                }
            }
        };

        return listener;
    }

    public void flush() {
        featureMap.clear();
        lastDropEvent = null;

        // Holders and the panel are dropped; after this, getView() will build a new panel.
        if (null != viewList) viewList.clear();

        if (null != view) {
            view.removeAll();
            view = null;
        }
    }

    /** The context of our screen view. */
    private final ScreenState screenState;

    /** The listener responsible for screen-state changes. */
    private final FeatureState.Listener screenStateListener;

    private final IResourceManager resources;
    private final Map<Feature, ViewHolder> featureMap;
    private final SwingEventListenable<Listener> eventManager;
    private final ArrayList<ViewHolder> viewList;

    private JPanel view;
    private FeatureDropListener featureDropListener;
    private DropTarget dropTarget;
    private DropTargetDropEvent lastDropEvent;

    // State indicators
    protected int expectedNumberOfFeatures;

    public interface Listener {
        void screenDropped(Target target);

        void featureDeleted(Feature feature);
    }

    private static class FeaturePrioritizer implements Comparator<Feature> {
        public int compare(Feature feature1, Feature feature2) {
            // Null features sort before all others.
            if ((null == feature1) && (null == feature2)) return 0;

            if (null == feature1) return -1;

            if (null == feature2) return 1;

            int priority1 = feature1.getPriority();
            int priority2 = feature2.getPriority();

            if (priority1 < priority2) return -1;
            else if (priority1 > priority2) return 1;

            // Equal priorities fall back to short title, which keeps the order stable for a given
            // set of features.
            return feature1.getDescription().getShortTitle().compareTo(feature2.getDescription().getShortTitle());
        }
    }

    private static class PlaceHolderTitleView extends AbstractFeatureTitle {

        public PlaceHolderTitleView(IResourceManager resourceManager) {
            super(resourceManager);

            // Placeholders show fixed localized text, so update() has nothing to do.
            setText(this.resourceManager.getString("view_holder.title"));
        }

        public void update() {
        }
    }

    /**
     * Internal class that wraps a Feature View in a view panel with the Feature Title View and a close button in the
     * top toolbar.
     */
    protected static class ViewHolder extends MessageOrContentPanel {

        public ViewHolder() {
            panel.setBackground(ColorsAndBorders.TRANSPARENT_BG_COLOR);
            panel.setOpaque(false);
        }

        protected void customizeMessagePanel(PrettyCenteredMessageJPanel messageSubPanel) {
            messageSubPanel.setOpaque(false);
            messageSubPanel.setBackground(ColorsAndBorders.TRANSPARENT_BG_COLOR);
        }

        /**
         * Set the toolbar for the feature view. The toolbar will be the top most, visible component of this view.
         *
         * @param toolBar The tool-bar component.
         */
        public void setToolBar(JPanel toolBar) {
            if (null != this.toolBar) {
                // Only one toolbar is kept in the panel at a time; the old one is removed first.
                panel.remove(this.toolBar);
            }

            this.toolBar = toolBar;

            if (null != this.toolBar) {
                panel.add(this.toolBar);
            }
        }

        /**
         * Set the feature title.
         *
         * @param featureTitle The feature title.
         */
        public void setFeatureTitle(AbstractFeatureTitle featureTitle) {
            this.featureTitle = featureTitle;

            if (null != toolBar) {
                // A title set before any toolbar exists is stored but never added to a toolbar.
                toolBar.add(featureTitle, BorderLayout.CENTER);
            }
        }

        /**
         * Update the Title.
         */
        public void updateFeatureTitle() {
            AbstractFeatureTitle title = featureTitle;

            // Assumes a title and a toolbar have been set; otherwise this throws
            // NullPointerException.
            title.update();

            toolBar.repaint();
            toolBar.validate();
        }

        public void displayContent(JComponent mainComponent) {
            super.displayContent(mainComponent);

            if (null != toolBar) {
                // The toolbar is added again at the north edge, because displaying content may
                // have changed what the panel holds.
                panel.add(toolBar, BorderLayout.NORTH);
            }

            panel.setBorder(BorderFactory.createEmptyBorder());
            panel.setOpaque(false);
        }

        public JPanel createToolBarPanel() {
            JPanel toolBarPanel = new JPanel(new BorderLayout()) {
                protected void paintComponent(Graphics g) {
                    // The background is painted with the shared painter's emphasized title style
                    // instead of the normal JPanel background.
                    PAINTER.paintCollapsiblePaneTitlePaneBackgroundEmphasized(this, g, new Rectangle(0, 0, getWidth(),
                            getHeight()), 0, 0);
                }
            };

            setToolBar(toolBarPanel);

            return toolBarPanel;
        }

        private JPanel toolBar;

        /** The feature title itself. */
        private AbstractFeatureTitle featureTitle;

        private static final Office2003Painter PAINTER = (Office2003Painter) (Office2003Painter.getInstance());
    }
}
