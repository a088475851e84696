/*
 * Extends the simple tool bar with two clickable text links, to a product home page and to help,
 * and with a clickable logo that opens the about dialog. Link clicks go to the external
 * environment rather than being handled inside Swing. The shared actions, session data and
 * resources are handed to SimpleToolBar. The set of action buttons depends on whether the session
 * holds the execute privilege.
 */
package com.melsaro.diagnostics.client.solution.developer;

import com.melsaro.diagnostics.client.application.enterprise.SessionDataWrapper;
import com.melsaro.diagnostics.client.application.navigation.ExternalEnvironment;
import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.client.gui.swing.HyperlinkImage;
import com.melsaro.diagnostics.client.gui.swing.HyperlinkLabel;
import com.melsaro.diagnostics.client.gui.swing.ToolBarButtonFactory;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.client.solution.developer.actions.GcAction;
import com.melsaro.diagnostics.client.solution.developer.actions.RefreshAction;
import com.melsaro.diagnostics.client.solution.developer.actions.ResetAction;
import com.melsaro.diagnostics.client.solution.enterprise.actions.HtmlAction;
import com.melsaro.diagnostics.client.solution.navigation.SolutionNavigator;
import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class AppCriticToolBar extends SimpleToolBar {

  private static final String KEY_PREFIX = "profiler.tool_bar";

  public AppCriticToolBar(DataSource control,
                          SolutionNavigator solutionNavigator,
                          RefreshAction refreshAction,
                          GcAction gcAction,
                          ResetAction resetAction,
                          HtmlAction htmlAction,
                          final ExternalEnvironment external,
                          SessionDataWrapper sessionData,
                          IResourceManager resourceManager)
  {
    super(control, solutionNavigator, refreshAction,
    gcAction, resetAction, htmlAction, sessionData, resourceManager);
    // The visible link text comes from resources. The anchor's href is what hrefClicked receives
    // and passes on to visitExternalURL.
    String homepageHtml =
      new StringBuffer().append("<html><a href=\"http://www.vendor.example/us/products/diagnostics/\" color=white vlink=white>").
      append(resourceManager.getString(KEY_PREFIX+".home_page_link")).
      append("</a></html>").toString();
   HyperlinkLabel homepage = new HyperlinkLabel(homepageHtml) {
     public void hrefClicked(String href) {
       external.visitExternalURL(href);
     }
    };

   String helpHtml = new StringBuffer().
       append("<html><a href=\"http://docs.vendor.example/D4/J2EE_Profiler_Help/\" color=white vlink=white>").
       append(resourceManager.getString(KEY_PREFIX+".help_link")).
       append("</a></html>").toString();
    HyperlinkLabel help = new HyperlinkLabel(helpHtml) {
        public void hrefClicked(String href) {
          external.visitExternalURL(href);
        }
      };

     // Inserted at indices 0 and 1, so the home page link comes first and help second, ahead of
     // anything already in topRightPanel.
     topRightPanel.add(homepage, 0);
     topRightPanel.add(help, 1);
  }

  /**
   * Button order is Refresh, GC, Reset. ToolBarButtonFactory makes each JButton from the action
   * returned by the matching inherited getter.
   */
  protected JButton[] createActionButtons() {
    JButton[] buttons;

    // A session without the execute privilege gets only Refresh. With no session at all, every
    // button is shown.
    if (null != sessionData && !sessionData.hasPrivileges(SessionData.EXECUTE_PRIV)) {
        buttons = new JButton[]{ToolBarButtonFactory.createButton(getRefreshAction())};
    }
    else {
      buttons = new JButton[]{
                               ToolBarButtonFactory.createButton(getRefreshAction()),
                               ToolBarButtonFactory.createButton(getGcAction()),
                               ToolBarButtonFactory.createButton(getResetAction())};
    }
    return buttons;
  }

  /**
   * A click on the logo opens the about dialog through the navigator. The label is aligned to the
   * bottom left of its area, and its tooltip comes from resources.
   */
  protected JLabel createLogo(DataSource control,
							  final SolutionNavigator solutionNavigator) {
		JLabel diagLogo =
			new HyperlinkImage(Icons.DIAGNOSTICS_LOGO) {
				public void imageClicked() {
					solutionNavigator.openAboutDialog();
				}
			};
		diagLogo.setToolTipText(resourceManager.getString(KEY_PREFIX+".about_tool_tip"));
    diagLogo.setHorizontalAlignment(SwingConstants.LEFT);
    diagLogo.setVerticalAlignment(SwingConstants.BOTTOM);
    return diagLogo;
  }
}
