/*
 * Builds the "nodedata" query, which carries an optional array of path keys and a fill-path-keys
 * switch. From a request map the keys come from a comma-separated pathKey value. On the binary
 * stream they follow the base fields and a version marker, and only at release 8 or later, as a
 * count and then one long per key. addQueryParameters turns them back into the comma-separated
 * form.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import cern.colt.list.LongArrayList;

import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.util.Map;
import java.util.StringTokenizer;

public class NodeDataQuery extends Query
{
  public final String FILL_PATH_KEYS = "fillPathKeys";
  /**
   * Set only from the request map; it is not written to or read from the binary stream, so a query
   * built by the read constructor always has false here.
   */
  public boolean doFillPathKeys = false;

  public NodeDataQuery(IWritable.DataIn input) throws IOException {
    super(input);
    byte release = input.readAndCheckVersion(this);
    // Streams older than release 8 carry no keys, so pathKey keeps its empty-array default from
    // the field initializer.
    if (release >= 8) {
      int pathKeyCount = input.readInt();
      if (pathKeyCount < 0) {
        throw new IOException("Invalid pathKey count: " + pathKeyCount);
      }
      LongArrayList lal = new LongArrayList();
      for (int i = 0; i < pathKeyCount; i++) {
        lal.add(input.readLong());
      }
      // trimToSize cuts the capacity down to the number of added keys, so the array from
      // elements() has exactly pathKeyCount entries.
      lal.trimToSize();
      this.pathKey = lal.elements();
    }
  }

  @Override
  public void write(IWritable.DataOut output) throws IOException {
    super.write(output);
    output.writeCycloneVersion(1);
    if (output.getTargetRelease() >= 8) {
      output.writeInt(this.pathKey.length, "pathKeyCount");
      for (int i = 0; i < this.pathKey.length; i++) {
        output.writeLong(this.pathKey[i], "pathKey" + i);
      }
    }
  }

  long[] pathKey = new long[0];

  public NodeDataQuery(Map<String, String> request, QueryFactory.Param actionParameter) throws InvalidQueryException {
    super(request, actionParameter);
    
    String pathKeyParameter = request.get("pathKey");
    if (pathKeyParameter != null) {
      try {
        LongArrayList lal = new LongArrayList();
        // With delimiters not returned, repeated commas count as one, so "1,,2" yields {1, 2}; a
        // token such as "x" or " 2" makes parseLong throw, and that is rethrown as
        // InvalidQueryException.
        StringTokenizer st = new StringTokenizer(pathKeyParameter, ",", false);
        while(st.hasMoreElements()) {
          lal.add(Long.parseLong(st.nextToken()));
        }
        lal.trimToSize();
        this.pathKey = lal.elements();
      }
      catch (NumberFormatException nfe) {
        throw new InvalidQueryException("Error parsing long[] from '" + pathKeyParameter + "': " + nfe.toString());
      }
    }
    else {
      this.pathKey = new long[0];
    }

    if (request.get(FILL_PATH_KEYS) != null)
    {
      doFillPathKeys = Boolean.parseBoolean(request.get(FILL_PATH_KEYS));
    }
  }

  public long[] getPathKeys()
  {
    return this.pathKey;
  }

  @Override
  protected String getQueryAction() {
    return "nodedata";
  }

  protected void addQueryParameters(StringBuffer query) {

    super.addQueryParameters(query);
    // With no keys the method returns before adding anything, which also leaves out fillPathKeys
    // even when doFillPathKeys is true.
    if (this.pathKey.length == 0) {
      return;
    }

    String pathKeyList = "";
    // Keys {3, 7} build "3,7", so "&pathKey=3,7" is appended.
    for (int i = 0; i < this.pathKey.length; i++) {
      pathKeyList += this.pathKey[i];
      if (i < this.pathKey.length - 1) {
        pathKeyList += ",";
      }
    }
    query.append("&").append("pathKey").append("=").append(pathKeyList);

    if (doFillPathKeys)
    {
      query.append("&").append(FILL_PATH_KEYS).append("=").append(doFillPathKeys);
    }

  }

}
