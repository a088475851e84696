/*
 * Stacks up to two injected report panels, TopNWebServices above TopNExclusiveOutboundWebServices,
 * in a single column with a gradient separator under each. It then offers the result as a profiler
 * feature aimed at Target.WEBSERVICES. The constructor does all the layout, and either panel may
 * be null, in which case it is skipped. Most feature methods return fixed values or do nothing, so
 * the panel acts as a feature through its title, tooltip, icon, priority and dispose, which
 * forwards to whichever child panels were placed.
 */
package com.melsaro.diagnostics.client.solution.developer;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.melsaro.diagnostics.client.datasource.SummaryDataHandle;
import com.melsaro.diagnostics.client.feature.ExportException;
import com.melsaro.diagnostics.client.feature.Feature;
import com.melsaro.diagnostics.client.feature.FeatureViewType;
import com.melsaro.diagnostics.client.feature.ProfilerFeature;
import com.melsaro.diagnostics.client.feature.methods.TopNExclusiveOutboundWebServices;
import com.melsaro.diagnostics.client.feature.roots.TopNWebServices;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.feature.view.FeatureView;
import com.melsaro.diagnostics.client.gui.swing.GradientJPanel;
import com.melsaro.diagnostics.client.gui.swing.HorizontalGradientLine;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.JPanel;

public class WebServicesPanel extends GradientJPanel implements ProfilerFeature, SolutionElement {
	
	/**
	 * Prefix for resource keys; ".title" and ".tool_tip" are appended to it.
	 */
	private static final String KEY_PREFIX = "profiler.web_services_panel";
	
	private final IResourceManager resourceManager;
	
	/**
	 * Null when no panel of this kind was passed in, so dispose checks it before use.
	 */
	private final TopNExclusiveOutboundWebServices topNExclusiveOutboundWebServices;
	private final TopNWebServices topNWebServices;
	
    public WebServicesPanel(TopNWebServices topNWebServices, TopNExclusiveOutboundWebServices topNExclusiveOutboundWebServices, IResourceManager resourceManager) 
    {
    	this.resourceManager = resourceManager;
		
		// Five rows: two 2dlu margins, two report rows that are at least 80dlu and grow, and a
		// 10dlu gap between them.
		setLayout(new FormLayout("min:grow", "2dlu, max(80dlu;pref):grow, 10dlu, max(80dlu;pref):grow, 2dlu"));
		setBackground(Color.WHITE);
		setOpaque(true);
		setDoubleBuffered(true);
    	
		CellConstraints cc = new CellConstraints();
		// Rows are filled in order from row 2. With both panels, the first goes in row 2 and its
		// line in row 3, and the second goes in row 4 and its line in row 5. With only the
		// exclusive panel, it takes row 2 and its line takes row 3.
		int nextYPos = 2;
		
		if(null != topNWebServices) {
			add(topNWebServices, cc.xy(1, nextYPos));
			nextYPos++;
			this.topNWebServices = topNWebServices;
            add(new HorizontalGradientLine(), cc.xy(1, nextYPos));			
            nextYPos++;
		} else {
			this.topNWebServices = null;
		}

		if(null != topNExclusiveOutboundWebServices) {
			add(topNExclusiveOutboundWebServices, cc.xy(1, nextYPos));
			nextYPos++;
			this.topNExclusiveOutboundWebServices = topNExclusiveOutboundWebServices;
            add(new HorizontalGradientLine(), cc.xy(1, nextYPos));			
            nextYPos++;
		} else {
			this.topNExclusiveOutboundWebServices = null;			
		}
    }

	public Icon getIcon() {
		return Icons.BARS;
	}

	public String getTooltip() {
		return resourceManager.getString(KEY_PREFIX + ".tool_tip");
	}
	
	public void setNavigationContext(NavigationContext context) {
		
	}

	public int getPriority() {
		return 10;
	}

	public Target getTarget() {
		return Target.WEBSERVICES;
	}

	public String toXML() {
		return null;
	}

	public JPanel getView() {
		// The panel serves as its own view.
		return this;
	}
	
	public Feature.Description getDescription() {
		return new Feature.Description.Impl(resourceManager.getString(KEY_PREFIX + ".title"));
	}

	public DiagnosticsFeatureState getFeatureState() {
		return null;
	}

	public void startUpdating() {
	}

	public void stopUpdating() {
	}

	/**
	 * Only the child panels that were supplied are disposed; nothing else is released.
	 */
	public void dispose() {
		if(topNWebServices != null) {
			topNWebServices.dispose();
		}
		
		if(topNExclusiveOutboundWebServices != null) {
			topNExclusiveOutboundWebServices.dispose();
		}
	}

	public void activate() {
	}

	public void deactivate() {
	}

	public SummaryDataHandle getDataHandle() {
		return null;
	}

	public FeatureView getFeatureView(FeatureViewType viewType) {
		return null;
	}

	public boolean isExportable() {
		return false;
	}

	public void export() throws ExportException {
		throw new ExportException("Export not implemented"); 
	}

	public void addListener(Feature.Listener listner) {
	}

	public boolean removeListener(Feature.Listener listener) {
		return false;
	}
}
