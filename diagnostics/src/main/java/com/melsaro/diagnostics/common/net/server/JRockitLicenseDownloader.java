/*
 * Downloads a license file from the commanding server into a target directory, but only when that
 * file is not already there. The constructor fixes the file path, and downloadIfNeeded chains
 * getDownloadConnection and getFileStream before copying the body into the file. Each helper logs
 * its own IOException and hands back null rather than throwing, so a failure at any step ends with
 * no file written and nothing propagated to the caller.
 */
package com.melsaro.diagnostics.common.net.server;

import com.melsaro.diagnostics.common.io.StreamCopier;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.net.registrar.RemoteRegistrar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Download an appropriate bea license file from the commanding server to the configuration directory.
 */
public class JRockitLicenseDownloader {

  /**
   * Query string sent with the download path when the connection is opened.
   */
  public static final String JROCKIT_LICENSE_DOWNLOAD_QUERY = "jrockit_mission_control";
  public static final String JROCKIT_LICENSE_FILENAME = "license.bea";
  private static final String JROCKIT_LICENSE_DOWNLOAD_PATH = "/license/bea/";

  /**
   * Its existence is the only check, so any file already at this path, even an empty one, stops
   * every later download.
   */
  private final File licenseFile;

  /**
   * A null connection or non-200 reply yields a null stream, so the method returns without
   * creating the file.
   */
  public void downloadIfNeeded(RemoteRegistrar remote) {
    if (!licenseFile.exists()) {
      HttpURLConnection connection = getDownloadConnection(remote);
      InputStream source = getFileStream(connection);

      if(source != null) {
        FileOutputStream output = null;
        try {
          output = new FileOutputStream(licenseFile);
          StreamCopier.copy(source, output, connection.getContentLength());
          output.flush();
        }
        catch (IOException e) {
          LoggerManager.warning(JRockitLicenseDownloader.class, "Error copying JRockit license to probe configuration directory.", e);
        }
        finally {
          if (output != null) {
            try {
              output.close();
            }
            catch (IOException e) {
              LoggerManager.warning(JRockitLicenseDownloader.class, "Error closing JRockit license file output stream.", e);
            }
          }
        }
      }
    }
  }

  private HttpURLConnection getDownloadConnection(RemoteRegistrar remote) {
    HttpURLConnection connection = null;
    try {
      // The false argument is passed through to the registrar unchanged.
      connection = remote.getConnection(JROCKIT_LICENSE_DOWNLOAD_PATH, JROCKIT_LICENSE_DOWNLOAD_QUERY, false);
    }
    catch (IOException e) {
      LoggerManager.warning(JRockitLicenseDownloader.class, "Error creating JRockit license download connection to commanding server.", e);
    }
    return connection;
  }

  private InputStream getFileStream(HttpURLConnection connection) {
    // Stays 0 when there is no connection or getResponseCode fails; 0 is neither 200 nor 400 or
    // above, so a failed read goes to the close branch.
    int response = 0;
    if (connection != null) {
      try {
        response = connection.getResponseCode();
      }
      catch (IOException e) {
        LoggerManager.warning(JRockitLicenseDownloader.class, "Error getting JRockit license download response from commanding server.", e);
      }
    }
    InputStream fileStream = null;
    // Only exactly 200 counts as success; a 204 or a 302, for example, is drained and closed
    // instead.
    if (200 == response) {
      try {
        fileStream = connection.getInputStream();
      }
      catch (IOException e) {
        LoggerManager.warning(JRockitLicenseDownloader.class, "Error getting JRockit license download content from commanding server.", e);
      }
    }
    else if (connection != null) {
      try {
        InputStream stream;

        // For error codes HttpURLConnection throws from getInputStream, so the body must come from
        // getErrorStream; closing it releases the connection.
        if (400 <= response) {
          stream = connection.getErrorStream();
        }
        else {
          stream = connection.getInputStream();
        }

        if (stream != null) {
          stream.close();
        }
      }
      catch (IOException e) {
        LoggerManager.warning(JRockitLicenseDownloader.class, "Error closing stream when trying to get JRockit license download content from commanding server.", e);
      }
    }
    return fileStream;
  }

  public JRockitLicenseDownloader(File targetDir) {
      licenseFile = new File(targetDir, JROCKIT_LICENSE_FILENAME);
  }
}
