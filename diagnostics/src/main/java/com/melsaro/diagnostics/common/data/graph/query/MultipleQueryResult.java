/*
 * Holds an ordered list of query results, serialized as the base result fields, a result count and
 * then each result through WritableReader. The read constructor rejects a negative count and reads
 * exactly that many results into a new ArrayList. getLast and pop treat the list like a stack
 * whose top is the final element.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.graph.impl_oo.WritableReader;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MultipleQueryResult extends QueryResult {

  private static final long serialVersionUID = -4178503308640110350L;
  private final List<IQueryResult> results;

  public MultipleQueryResult(List<IQueryResult> pResults) {
    results = pResults;
  }

  /**
   * Read constructor.
   */
  public MultipleQueryResult(IWritable.DataIn input) throws IOException {
    super(input);
    int count = input.readInt();
    // A negative count would make the loop read nothing and accept a corrupt stream without
    // complaint, so it is turned into an IOException.
    if (count < 0) {
      throw new IOException("Invalid result count: " + count);
    }
    results = new ArrayList<IQueryResult>();
    for (int i = 0; i < count; ++i) {
      results.add((IQueryResult) WritableReader.read(input, null));
    }
  }

  /**
   * Write method.
   */
  @Override
  public void write(IWritable.DataOut output) throws IOException {
    super.write(output);
    //all members now; in write order
    output.writeInt(results.size(), "resultCount");
    for (IQueryResult result : results) {
      WritableReader.write(output, result, "result");
    }
  }

  @Override
  public void collateResult(IQueryResult otherResult) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isCollatable() {
    return false;
  }

  @Override
  public Serializable getOldSerializedObject() {
    return this;
  }

  public IQueryResult getLast() {
    // On an empty list the index is -1, so get throws IndexOutOfBoundsException.
    return results.get(results.size() - 1);
  }

  public MultipleQueryResult pop() {
    // With three results the new instance holds the first two; one result or none yields null.
    // subList returns a view over the same backing list, so a change through either instance shows
    // in the other.
    if (results.size() > 1) {
      return new MultipleQueryResult(results.subList(0, results.size() - 1));
    }
    return null;
  }

  public String toString() {

    StringBuilder ret = new StringBuilder("MultipleQueryResult : size : ");
    ret.append(results.size());
    for (IQueryResult result : results) {
      ret.append("\n  ");
      ret.append(result);
    }
    return ret.toString();
  }
}
