/*
 * Declares what the server can do with a probe: set its host, start and stop a capture run, read
 * its clock and read its release version. It also names the request paths for these calls. Each
 * STATUS_* path joins a leading slash, STATUS_PATH and a sub-path, so STATUS_START_RUN is
 * "/status/startrun".
 */
package com.melsaro.diagnostics.common.net.probe;

import com.melsaro.diagnostics.common.net.mediator.RemoteMediatorFacade;
import com.melsaro.diagnostics.common.util.exceptions.CommandException;

public interface IProbe {

  /**
   * Has no leading slash, unlike the sub-paths below, because the combined STATUS_* constants add
   * it themselves.
   */
  public static final String STATUS_PATH = "status";

  public static final String VERSION_PATH = "/version";

  public static final String UPDATE_PATH = "/update";

  public static final String CURRENT_TIME_PATH = "/currenttime";

  public static final String START_RUN_PATH = "/startrun";

  public static final String STOP_RUN_PATH = "/stoprun";

  public static final String STATUS_CURRENT_TIME = "/" + STATUS_PATH + CURRENT_TIME_PATH;

  public static final String STATUS_START_RUN = "/" + STATUS_PATH + START_RUN_PATH;

  public static final String STATUS_STOP_RUN = "/" + STATUS_PATH + STOP_RUN_PATH;

  public static final String STATUS_VERSION = "/" + STATUS_PATH + VERSION_PATH;

  public static final String STATUS_UPDATE = "/" + STATUS_PATH + UPDATE_PATH;

  public static final String START_CAPTURE_REQUEST_ID = "startcapture";

  public static final String STOP_CAPTURE_REQUEST_ID = "stopcapture";

  public static final int CURRENT_TIME_ID = 24;

  public void setObjectHost(String host);
  
  /**
   * Returns the text the probe sends back for a started run and throws CommandException when the
   * probe refuses or cannot be reached.
   */
  public String startCapturing(RemoteMediatorFacade mediator, String runID, int serverRequestColorPercent) throws CommandException;

  public void stopCapturing(RemoteMediatorFacade mediator) throws CommandException;

  public long getCurrentTime() throws CommandException;

  public byte getReleaseVersion(RemoteMediatorFacade mediator) throws CommandException;
}
