/*
 * Wraps search results held in six collections (host, probe, transaction, BznTransaction,
 * application and server request), carries them through the IWritable stream and merges other
 * search results into them. Writing puts each collection after the base fields in a fixed order,
 * and the stream constructor fills a fresh ConcreteDiagnosticsSearchResults from the stream in
 * that same order. Collation accepts only another search result.
 */
package com.melsaro.diagnostics.common.data.graph.query.search;

import com.melsaro.diagnostics.common.data.graph.impl_oo.WritableReader;
import com.melsaro.diagnostics.common.data.graph.query.IQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.QueryResult;
import com.melsaro.diagnostics.common.data.graph.query.search.result.ConcreteDiagnosticsSearchResults;
import com.melsaro.diagnostics.common.data.graph.query.search.result.DiagnosticsSearchResults;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.io.Serializable;

public class SearchQueryResult extends QueryResult {

    private final DiagnosticsSearchResults results;

    public SearchQueryResult(DiagnosticsSearchResults results) {
        this.results = results;
    }

    public SearchQueryResult(IWritable.DataIn input) throws IOException {
        super(input);
        // Each readCollection call fills the collection returned by the matching getter of this
        // fresh object, and the six calls must stay in the order write uses.
        results = new ConcreteDiagnosticsSearchResults();
        WritableReader.readCollection(input, results.getHostResults(), null);
        WritableReader.readCollection(input, results.getProbeResults(), null);
        WritableReader.readCollection(input, results.getTransactionResults(), null);
        WritableReader.readCollection(input, results.getBznTransactionResults(), null);
        WritableReader.readCollection(input, results.getApplicationResults(), null);
        WritableReader.readCollection(input, results.getServerRequestResults(), null);
    }

    @Override
    public void write(IWritable.DataOut output) throws IOException {
        super.write(output);
        // Read/write order and collection packaging matters here...
        WritableReader.writeCollection(output, results.getHostResults());
        WritableReader.writeCollection(output, results.getProbeResults());
        WritableReader.writeCollection(output, results.getTransactionResults());
        WritableReader.writeCollection(output, results.getBznTransactionResults());
        WritableReader.writeCollection(output, results.getApplicationResults());
        WritableReader.writeCollection(output, results.getServerRequestResults());
    }

    public DiagnosticsSearchResults getSearchResults() {
        return results;
    }

    /** {@inheritDoc} */
    public Serializable getOldSerializedObject() {
        // The results object itself is returned as the serialized form.
        return results;
    }

    public boolean isCollatable() {
        return true;
    }

    public void collateResult(IQueryResult otherResult) {
        // Any other result type raises IllegalArgumentException; otherwise merging is left to
        // DiagnosticsSearchResults.merge, called on this result's own results object.
        if (!(otherResult instanceof SearchQueryResult))
            throw new IllegalArgumentException("Can not collate ' " + otherResult.getClass() + "' into '" + getClass() + "'");
        SearchQueryResult otherSQR = (SearchQueryResult)otherResult;
        DiagnosticsSearchResults otherResults = otherSQR.getSearchResults();
        results.merge(otherResults);
    }
}
