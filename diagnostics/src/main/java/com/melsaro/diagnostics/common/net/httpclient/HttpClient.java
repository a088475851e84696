/*
 * Runs one daemon I/O thread that multiplexes all HttpConnection channels on a single NIO Selector
 * and enforces connection deadlines. Connections register their channels through
 * registerConnection and join a timeout list sorted by getTimeoutTime through registerForTimeout.
 * Each loop selects for at most the time until the earliest deadline, times out expired
 * connections, then calls doIO on each ready key's attached connection. The thread starts when the
 * class is loaded, and the static get and post delegate to the default HttpAgent.
 */
package com.melsaro.diagnostics.common.net.httpclient;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.StateRunnable;
import com.melsaro.diagnostics.common.util.collections.SortedLinkedList;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class HttpClient {

  static final String LOG_CATEGORY = "HttpClient";
  static final Logger logger = LoggerManager.getLogger(LOG_CATEGORY);

  private static class HttpClientIOThread extends StateRunnable {
    final protected Selector selector;

    /**
     * The list is sorted earliest first, so the loop stops at the first unexpired entry; e.g.
     * deadlines [now-5, now+100] time out the first and keep the second. Long.MAX_VALUE sorts
     * last, so it reaches the head only when nothing earlier remains, and it is dropped without a
     * timeout.
     */
    private void processConnectionTimeouts() {
      synchronized (timeoutConnections) {
        while (timeoutConnections.size() > 0) {
          HttpConnection connection = (HttpConnection) timeoutConnections.get(0);

          if (connection.getTimeoutTime() < System.currentTimeMillis()) {
            timeoutConnections.remove(0);
            connection.timeout();
          } else if (connection.getTimeoutTime() == Long.MAX_VALUE) {
            timeoutConnections.remove(0);
          } else {
            break;
          }
        }
      }
    }

    private void processReadyKeys() {
      Iterator keys = selector.selectedKeys().iterator();
      while (keys.hasNext()) {
        SelectionKey key = (SelectionKey) keys.next();
        HttpConnection connection = (HttpConnection) key.attachment();
        connection.doIO();
        // Removing the key from the selected set stops it from being handled again after the next
        // select.
        keys.remove();
      }
    }

    public boolean implRun() {
      long selectTime = Long.MAX_VALUE;

      synchronized (timeoutConnections) {
        if (timeoutConnections.size() > 0) {
          HttpConnection firstToTimeout = (HttpConnection) timeoutConnections.get(0);
          selectTime = firstToTimeout.getTimeoutTime() - System.currentTimeMillis();
        }
      }

      // When the earliest deadline has already passed, selectTime is zero or negative and select
      // is skipped, because select(0) would block with no time limit; the overdue timeouts are
      // then handled at once.
      if (0 < selectTime) {
        try {
          selector.select(selectTime);
        } catch (IOException ioe) {
          logger.severe("IO error selecting ready channels", ioe);
          return true;
        }
      }

      processConnectionTimeouts();
      processReadyKeys();

      // registerConnection holds this monitor while it wakes the selector and registers, so
      // pausing here keeps the loop from re-entering select until that registration is done.
      synchronized (this) {

      }

      return true;
    }

    HttpClientIOThread(boolean daemonThread) {
      super(daemonThread);

      Selector selector = null;
      try {
        selector = Selector.open();
      } catch (IOException ioe) {
        // With no selector the error is only logged.
        selector = null;
        logger.severe("unable to open a selector for HttpClient");
      }

      this.selector = selector;
    }
  }

  /**
   * Orders connections by ascending timeout time, so the head is always the next to expire.
   */
  private final static List timeoutConnections = new SortedLinkedList(new Comparator() {
    public boolean equals(Object obj) { return false; }
    public int compare(Object o1, Object o2) {
      long l1 = ((HttpConnection) o1).getTimeoutTime();
      long l2 = ((HttpConnection) o2).getTimeoutTime();
      if (l1 < l2) {
        return -1;
       } else if (l1 == l2) {
        return 0;
      }
      return 1;
    }
  });

  /**
   * The true argument makes it a daemon thread, so it does not keep the JVM alive.
   */
  final static HttpClientIOThread thread = new HttpClientIOThread(true);
  static {
    thread.start("HttpClient-IO-Thread");
  }

  /**
   * Static, so one value is shared by every connection.
   */
  static long connectionTimeout = 5000;
  public void setConnectionTimeout(long connectionTimeout) {
    HttpClient.connectionTimeout = connectionTimeout;
  }

  static SelectionKey registerConnection(SelectableChannel channel, 
      int interestOps, Object att) throws IOException {
    synchronized (thread) {
      // Wakes a blocked select so register can proceed; the held lock then keeps the loop waiting
      // until registration completes.
      thread.selector.wakeup();
      return channel.register(thread.selector, interestOps, att);
    }
  }

  static void registerForTimeout(HttpConnection http) {
    synchronized (timeoutConnections) {
      timeoutConnections.add(http);
      // Waking the selector makes the loop recompute its select time, which matters when the new
      // deadline is earlier than the current one.
      thread.selector.wakeup();
    }
  }

  public static HttpRequest get(URL url) throws java.net.MalformedURLException, IOException {
    return HttpAgent.getDefaultAgent().get(url);
  }

  public static HttpRequest post(URL url, String contentType, byte[] requestBody) throws java.net.MalformedURLException, IOException {
    return HttpAgent.getDefaultAgent().post(url,  contentType, requestBody);
  }

  private HttpClient() {

  }
}
