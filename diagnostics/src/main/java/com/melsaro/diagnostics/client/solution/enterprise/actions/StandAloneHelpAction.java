package com.melsaro.diagnostics.client.solution.enterprise.actions;

import com.melsaro.diagnostics.client.application.navigation.ExternalEnvironment;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.event.ActionEvent;
import java.net.URL;

public class StandAloneHelpAction extends HelpAction {
  private final ExternalEnvironment extEnvironment;

  public StandAloneHelpAction(IResourceManager resourceManager, ExternalEnvironment extEnvironment) {
    super(resourceManager);
    this.extEnvironment = extEnvironment;
  }

  public boolean isHelpLinkNeeded() {
    return true;
  }

  /**
   * Performed when this action is activated; opens the help documents
   * hosted on the server.
   *
   * @param e the Action event
   *
   * @see ActionEvent
   */
  public void actionPerformed(ActionEvent e) {
    // Help is served from the same protocol, host and port as the server. An address with no
    // explicit port uses the protocol's default port in the link.
    URL serverUrl = extEnvironment.getServerURL();
    // Fixed path into the English help, opened at the "front" topic in single-page mode.
    String docsLocation = serverUrl.getProtocol() + "://" + serverUrl.getHost() + ":" +
                          (serverUrl.getPort() != -1 ? serverUrl.getPort() : serverUrl.getDefaultPort()) +
                          "/opal/docs/eng/help/index.htm?single=true&context=fp&topic=front";
    extEnvironment.visitExternalURL(docsLocation);
  }
}
