/*
 * Fetches one file from the server's /systemfiles area and installs it at a destination path,
 * meant to run on its own thread as a Runnable. The body is written to a temporary .part file and
 * renamed into place only after a 200 reply has been copied fully. Any response body that is
 * opened is closed in the finally block. That block also removes the temporary file, so failed
 * attempts leave nothing behind.
 */
package com.melsaro.diagnostics.common.net.server;

import com.melsaro.diagnostics.common.io.StreamCopier;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.net.registrar.RemoteHttpComponent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class RemoteFileDownloader implements Runnable {
  private final RemoteHttpComponent server;
  /**
   * Final location; it is replaced only by the rename after a complete 200 copy.
   */
  private final File destinationFile;
  private final String remotePath;

  public void run() {
    InputStream in = null;
    File destinationPartialFile = null;
    try {
      try {
        // The temporary file goes beside the destination, so the rename below stays on one file
        // system.
        destinationPartialFile = File.createTempFile("mercury." + destinationFile.getName(), ".part", destinationFile.getParentFile());
      }
      catch (IOException e) {
        LoggerManager.warning(RemoteFileDownloader.class, "Could not create a temporary file for writing " + destinationFile.getName());
        // The finally block still runs, but with both the stream and the temporary file null it
        // does nothing.
        return;
      }

      HttpURLConnection  connection;
      // Downloaders sharing one server object take turns opening connections; the transfer itself
      // runs outside the lock.
      synchronized(server) {
        connection = server.getConnection("/systemfiles" + remotePath, null, false);
      }
      int responseCode = connection.getResponseCode();
      if (responseCode == 200) {
        FileOutputStream dest = new FileOutputStream(destinationPartialFile);
        in = connection.getInputStream();
        StreamCopier.copy(in, dest, 1024);
        dest.close();
        // If the rename fails, only a debug message is logged, and the finally block deletes the
        // copied data.
        if (!destinationPartialFile.renameTo(destinationFile)) {
          LoggerManager.debug(RemoteFileDownloader.class, "Error renaming temporary file " + destinationPartialFile.getAbsolutePath() + " to " +
                      destinationFile.getAbsolutePath());
        }
      }
      else if (responseCode==404) {
        // The error body is opened only so the finally block can close it.
        LoggerManager.debug(RemoteFileDownloader.class, "File not found response from " + connection.getURL().toString());
        in = connection.getErrorStream();
      } else {
        LoggerManager.warning(RemoteFileDownloader.class, "Unhandled response code: " + responseCode + " received from server " +
                "while requesting " + connection.getURL().toString());
        // Codes of 400 and above keep their body in the error stream; for other codes, such as
        // 3xx, the normal input stream is read.
        if(responseCode >= 400) {
          in = connection.getErrorStream();
        }
        else {
          in = connection.getInputStream();
        }
      }
    }
    catch (IOException e) {
      LoggerManager.debug(RemoteFileDownloader.class, "Error downloading from "+ server.getObjectHost()+":"+server.getObjectPort()+"/"+
          "files"+remotePath);
    }
    finally {
      if(in != null) {
        try {
          in.close();
        }
        catch (IOException e) {
          // Ignore
        }
      }
      // After a successful rename this path no longer exists, so the delete does nothing; on every
      // other path it removes the leftover.
      if (destinationPartialFile != null) {
        destinationPartialFile.delete();
      }
    }
  }

  public RemoteFileDownloader(RemoteHttpComponent server, File destinationFile, String remotePath) {
    this.server = server;
    this.destinationFile = destinationFile;
    this.remotePath = remotePath;
  }
}
