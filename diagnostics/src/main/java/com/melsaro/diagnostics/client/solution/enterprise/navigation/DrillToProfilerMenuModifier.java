package com.melsaro.diagnostics.client.solution.enterprise.navigation;

import com.melsaro.diagnostics.client.feature.DiagnosticsFeature;
import com.melsaro.diagnostics.client.feature.Feature;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureSelection;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.client.screen.Screen;
import com.melsaro.diagnostics.client.solution.navigation.NavigationModifier;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.EntityKeyHelper;
import com.melsaro.diagnostics.common.data.graph.node.ProbeArcData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * DrillToProfilerMenuModifier provides the actions to appear in the context
 * menu for probe nodes in the Application Map.
 * 
 */
public class DrillToProfilerMenuModifier extends AbstractMenuModifier {

	private final DrillToProfilerHelper profilerHelper;

	public DrillToProfilerMenuModifier(IResourceManager resourceManager, DrillToProfilerHelper profilerHelper) {
		super(resourceManager);
		this.profilerHelper = profilerHelper;
	}

	/**
	 * We don't have default destination for this menu modifier
	 * 
	 * @param currentScreen the current screen
	 * @param currentFeature the currently active feature.
	 */
	public Target getDefaultTarget(Screen currentScreen, Feature currentFeature) {
		return null;
	}

	/**
	 * @return the MIDDLE Placement.
	 */
	public NavigationModifier.Placement getPreferredPlacement() {
		return NavigationModifier.Placement.MIDDLE;
	}

	/**
	 * Returns true as the separator should always be added for this modifier.
	 * @param selection the current selection.
	 * @return true.
	 */
	protected boolean shouldAddSeparator(DiagnosticsFeatureSelection selection) {
		return true;
	}

	/**
	 * Returns the action for drilling to the profiler from the selected probe.
	 * 
	 * @param feature the feature in which the action was performed.
	 * @param selection the selection on which the action is being performed.
	 * @return a list holding the drill to profiler action, or an empty list if
	 * the selection has no probe of a supported type.
	 */
	protected List<Action> getMenuItemActions(DiagnosticsFeature feature, DiagnosticsFeatureSelection selection) {

		final EntityKey entityKey = selection.getUniqueKey();

		// A selection with no unique key gets no menu item at all.
		ProbeData probeData = (null != entityKey) ? getProbeData(entityKey) : null;
		if (null != probeData) {
			byte probeTypeId = probeData.getTypeId();
			// Only probe type ids 1 and 2 get the profiler action; any other type yields an empty
			// list.
			if ((probeTypeId == 1) || (probeTypeId == 2)) {

				Action action = new AbstractAction() {

					{
						String menuText;
						// When the selection is the probe itself the plain text is used; when the
						// probe was reached through an arc or a child entity, its display name is
						// added so the user knows which probe is meant.
						if (entityKey.getLast() instanceof ProbeData) {
							menuText = resourceManager.getString("profiler_link.menu_text");
						} else {
							menuText = resourceManager.getFormattedString(
									"profiler_link.menu_text.for_probe",
									new String[] { probeData.getDisplayName() });
						}
						putValue(Action.NAME, menuText);
						putValue(Action.SMALL_ICON, Icons.DIAGNOSTICS_ICON_SMALL);
					}

					public void actionPerformed(ActionEvent e) {
						profilerHelper.drillToProfiler(probeData);
					}
				};

				return Collections.singletonList(action);
			}
		}
		// An empty list means the menu shows no profiler item for this selection.
		return Collections.EMPTY_LIST;
	}

	/**
	 * A probe node is looked for first; failing that, the source end of a probe arc is used, so
	 * arcs drill to the probe they start from.
	 */
	private ProbeData getProbeData(EntityKey entityKey) {
		ProbeData probeData = EntityKeyHelper.getDataOfType(ProbeData.class, entityKey);
		if (null == probeData) {
			ProbeArcData probeArcData = EntityKeyHelper.getDataOfType(
					ProbeArcData.class, entityKey);
			if (null != probeArcData) {
				probeData = (ProbeData) probeArcData.getEndpoint();
			}
		}
		return probeData;
	}
}
