/*
 * Single-selection table for use inside a heat chart: searching is switched off by leaving the
 * search listener hook empty and clearing the searcher, and its XML form is only the
 * "EmbeddedTable" element from ViewXmlHelper.
 */
package com.melsaro.diagnostics.client.component.view.heatchart;

import com.melsaro.diagnostics.client.component.properties.EmbeddedTableProperties;
import com.melsaro.diagnostics.client.component.view.DiagnosticsTable;
import com.melsaro.diagnostics.client.component.view.ViewXmlHelper;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import javax.swing.ListSelectionModel;

/**
 * A table to be embedded inside a heat chart. It does not support searching.
 */
public class EmbeddedTable extends DiagnosticsTable {

  public EmbeddedTable(EmbeddedTableProperties componentProperties,
      IResourceManager resources) {
    super(componentProperties, resources);
    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
  }

  @Override
  public String toXML() {
    return ViewXmlHelper.toXML("EmbeddedTable");
  }

  @Override
  protected void setupListSelection() {
    // Replaces the base selection setup with plain row selection; the single-selection mode set in
    // the constructor still limits it to one row.
    this.setRowSelectionAllowed(true);
  }

  @Override
  protected void setupSearchListener() {
    // Do nothing--no searching support is provided.
  }

  @Override
  protected void configureSearching() {
    searcher = null;
  }
}
