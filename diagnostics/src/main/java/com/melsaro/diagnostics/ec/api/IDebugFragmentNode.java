/*
 * Lets fragment nodes print debug output and expose their begin-smoke-test event. SmokeTestClient
 * sends one smoke-test payload to a host and port over a new TCP socket.
 */
package com.melsaro.diagnostics.ec.api;

import com.melsaro.diagnostics.common.data.captureevents.IBeginSmokeTestEvent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.net.ConnectException;
import java.net.Socket;

public interface IDebugFragmentNode {

  void debug();

  public IBeginSmokeTestEvent getBeginSmokeTestEvent();

  public static class SmokeTestClient {
    public static void sendSmokeTestData(String host, int port, String smokeTestId, String stage, byte[] bytes) {
      try {
	Socket sock = new Socket(host, port);
	DataOutputStream dataOut = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
	
	// Wire order is id, then stage (both modified UTF-8), then a 4-byte length, then the raw
	// bytes; the reader must read in this order.
	dataOut.writeUTF(smokeTestId);
	dataOut.writeUTF(stage);
	dataOut.writeInt(bytes.length);
	dataOut.write(bytes);
	
	dataOut.flush();
	dataOut.close();
	sock.close();
      } catch (ConnectException ce) {
	ce.printStackTrace();
      } catch (Throwable ioe) {
	ioe.printStackTrace();
      }
      
    }
  }
}
