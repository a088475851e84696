/*
 * Builds the "probe_config" query. The constructors that take only a request or only a path pass
 * the fixed 1h granularity, and the default response format is always writable. validate expects a
 * four-element path whose last three elements are equality matches, and prepareForFindingFragments
 * appends a shared fragment element to the path. The required privilege is VIEW_PRIV whatever the
 * session.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.data.graph.ISymbolManager;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.modules.security.SessionData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class ProbeConfigQuery extends Query {

  /**
   * A single static instance, so every query that calls prepareForFindingFragments appends this
   * same object to its path.
   */
  private static final QueryPathElement FRAGMENT_ELEMENT = new QueryPathElement("fragment");
  private static final String GRANULARITY = "[name='1h']";


  public ProbeConfigQuery(Map<String, String> request, QueryFactory.Param actionParameter) throws InvalidQueryException {
    // the granularity of the query is fixed
    super(request, actionParameter, GRANULARITY);
  }


  public ProbeConfigQuery(ArrayList<IQueryPathElement> path) {
    super(GRANULARITY, path); 
  }

  public ProbeConfigQuery(Map<String, String> request, QueryFactory.Param actionParameter, ArrayList<IQueryPathElement> path) throws InvalidQueryException {
    super(request, actionParameter, path);
  }


  public ProbeConfigQuery(IWritable.DataIn input) throws IOException {
      super(input);
  }

  @Override
  public void write(IWritable.DataOut output) throws IOException {
      super.write(output);
  }

  @Override
  protected String getDefaultResponseFormat(byte clientReleaseVersion) {
    // Ignores the client release and always asks for the writable binary format.
    return "writable";
  }
  
  public void validate() throws RuntimeException {
    
    ArrayList<IQueryPathElement> queryPath = getPath();
    
    // Element 0 is never checked. For a path of size 4 the checks run from the last element back
    // to element 1, so the first element that is not an equality match decides the message.
    if (null == queryPath || queryPath.size() != 4) {
      throw new RuntimeException("ProbeConfigQuery requires query path to contain groupby, probegroup and probe elements");
    }
    
    // path elements 1, 2 and 3 are groupby, probe group and probe
    if (IQueryPathElement.Type.EQUALITY != queryPath.get(3).getNodeDataMatchType()) {
      throw new RuntimeException("ProbeConfigQuery requires probe element to be fully specified");
    }
    
    if (IQueryPathElement.Type.EQUALITY != queryPath.get(2).getNodeDataMatchType()) {
      throw new RuntimeException("ProbeConfigQuery requires probe group element to be fully specified");
    }
    
    if (IQueryPathElement.Type.EQUALITY != queryPath.get(1).getNodeDataMatchType()) {
      throw new RuntimeException("ProbeConfigQuery requires groupby element to be fully specified");
    }
    
  }
  
  /**
   * Appends to the list returned by getPath with no check for an element already there, so two
   * calls add it twice.
   */
  public void prepareForFindingFragments() {
    getPath().add(FRAGMENT_ELEMENT);
  }


  protected String getQueryAction() {
    return "probe_config";
  }

  @Override
  public int getRequiredPrivilegeMask(ISymbolManager symbolManager,SessionData sessionData) {
    // Fixed mask of VIEW_PRIV regardless of session.
    return SessionData.VIEW_PRIV;
  }
}
