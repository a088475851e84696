/*
 * Pairs a query result with the errors that came with it. createWrapperFromResult turns error-type
 * results into LocalizedErrors and leaves the result null. collate merges another wrapper's result
 * and errors into this one. getSingleQueryResult rebuilds one IQueryResult from whichever side is
 * present.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.error.LocalizedError;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class QueryResultWrapper implements Serializable {
	
	private final IQueryResult result;
	private List<LocalizedError> errors;
	
	/**
	 * A QueryError keeps its place as the result unless its server response code is HTTP 200, when
	 * only its message moves into an error; a LocalizedQueryErrorResult always becomes its error.
	 */
	public static QueryResultWrapper createWrapperFromResult(IQueryResult result) {
		LocalizedError error = null;

		if (result instanceof QueryError){
			QueryError queryError = (QueryError)result;
			int serverResponseCode = queryError.getServerResponseCode();
			if (serverResponseCode == HttpURLConnection.HTTP_OK){
				error = new LocalizedError(null, null, ((QueryError) result).getMessage(), null);
				result = null;
			}
			else {
				error = null;
			}
		}
		else if (result instanceof LocalizedQueryErrorResult){
			error = ((LocalizedQueryErrorResult)result).getError();
			result = null;
		}
		
		return new QueryResultWrapper(result, error);
	}
	
	private QueryResultWrapper(IQueryResult result, LocalizedError error) {
		super();
		this.result = result;
		this.addError(error);
	}
	
	public QueryResultWrapper(LocalizedError error) {
		this(null, error);
	}
	
	/**
	 * Null errors are ignored, and the list is created only on the first real error, so getErrors
	 * returns null until then.
	 */
	public void addError(LocalizedError newError){
		if (null == newError)
			return;

		if (null == errors)
			errors = new ArrayList<LocalizedError>();
		errors.add(newError);
	}
	
	public void collate(QueryResultWrapper wrapper){
		IQueryResult otherResult = wrapper.getResult();
		if (null != otherResult)
			getResult().collateResult(otherResult);
		
		List<LocalizedError> otherErrors = wrapper.getErrors();
		if (null != otherErrors)
			for (LocalizedError error : otherErrors)
				addError(error);
	}
	
	public IQueryResult getResult(){
		return result;
	}
	
	public List<LocalizedError> getErrors(){
		return errors;
	}

	/**
	 * When there is no result, all error messages are joined with no separator into one
	 * QueryError, each using its raw message and falling back to the localized one.
	 */
	public IQueryResult getSingleQueryResult(){
		if (null == result && null != errors) {
			//Build QueryError by concatenating all the error messages
			StringBuffer buffer = new StringBuffer();
			for (LocalizedError error: errors) {
				String message = error.getRawMessage();
				if (null == message)
					message = error.getLocalizedMessage();
				buffer.append(message);
			}
			return new QueryError(buffer.toString());
		}
		return result;
	}
}
