package com.melsaro.diagnostics.common.net.httpProxy;

import javax.servlet.http.HttpServletResponse;

/**
 * Custom HTTP response code assignments.
 */
public interface CustomHttpResponseCodes extends HttpServletResponse {
	/**
	 * Response code used as a substitute for REGISTRATION_NEEDED.
	 */
	int REGISTRATION_NEEDED_NEW = 313;

	/**
	 * 521 and 522 are at or above 400, so UniquedMessage.isErrorCode reports them as errors.
	 * REGISTRATION_NEEDED_NEW (313) counts as a redirection instead.
	 */
	int INVALID_INFO = 521;
	int REGISTRATION_NEEDED = 522;

	/**
	 * HTTP response code used to indicate that data collection is stopped and that no further data collection is
	 * authorized at this time.
	 */
	int STOP_MONITORING = 433;

	/**
	 * HTTP response code used to indicate that the agent should conserve resources by going to sleep for a period of time.
	 */
	int SLEEP = 434;
}
