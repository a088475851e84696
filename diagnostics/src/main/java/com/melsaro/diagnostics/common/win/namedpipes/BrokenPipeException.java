/*
 * IOException thrown by the pipe reader when a read reports a broken pipe.
 */
package com.melsaro.diagnostics.common.win.namedpipes;

import java.io.IOException;

public class BrokenPipeException extends IOException {
  
	private static final long serialVersionUID = -7927927209682028598L;
}
