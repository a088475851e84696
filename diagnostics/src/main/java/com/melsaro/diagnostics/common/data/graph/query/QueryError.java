/*
 * Carries a failed query's message, a server response code that is serialized, and a client
 * response code kept only in memory. write and the DataIn constructor exchange the message and
 * server code, in that order, under version 1, so an error read back has a client code of 0.
 * writeJson emits the fields as a "query_error" object, passing the message through
 * StringHelper.buildHTMLSafeString.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.graph.JsonSerialization;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.util.StringHelper;
import com.melsaro.diagnostics.common.util.json.JsonUtil;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.net.HttpURLConnection;

/**
 * Represents an error result response for a query.
 */
public class QueryError extends QueryResult implements JsonSerialization {
		
	private static final long serialVersionUID = 8570560726788893492L;

	public static final int UNKNOWN_RESPONSE = -1;

	/**
	 * Transient and never written, so it is 0 after reading from a stream or deserializing.
	 */
	private transient int clientResponseCode;

	private int serverResponseCode;
	private String message;

	public QueryError(String message) {
		// Uses -1 as the client code.
		this(UNKNOWN_RESPONSE, message);
	}

	public QueryError(int clientResponseCode, String message) {
		// The server code defaults to HTTP_OK (200) even though this represents an error.
		this(clientResponseCode, HttpURLConnection.HTTP_OK, message);
	}

	public QueryError(int clientResponseCode, int serverResponseCode, String message) {
		this.clientResponseCode = clientResponseCode;
		this.serverResponseCode = serverResponseCode;
		this.message = message;
	}

	public QueryError(DataIn input) throws IOException {
		input.readAndCheckVersion(this);
		message = input.readAnyString();
		serverResponseCode = input.readInt();
	}
	
	@Override
	public void write(DataOut output) throws IOException {
		output.writeCycloneVersion(1);
		output.writeAnyString(message, "message");
		output.writeInt(serverResponseCode, "serverResponseCode");
	}

	@Override
	public void writeJson(Writer output, Context context) throws IOException {
	       // Emits a named object but no surrounding braces, so the caller must supply the
	       // enclosing JSON object.
	       output.write("\"query_error\"");
	       output.write(":");
	       output.write("{");
	       output.write(JsonUtil.getJsonNameValuePair("message", StringHelper.buildHTMLSafeString( message )));
	       output.write(",");
	       output.write(JsonUtil.getJsonNameValuePair("server_response_code", serverResponseCode));
	       output.write(",");
	       output.write(JsonUtil.getJsonNameValuePair("client_response_code", clientResponseCode));
	       output.write("}");
	}

	public String getMessage() {
		return message;
	}

	public int getClientResponseCode() {
		return clientResponseCode;
	}

	public int getServerResponseCode() {
		return serverResponseCode;
	}

	@Override
	public Serializable getOldSerializedObject() {
		// The older form keeps only the message; both response codes are lost.
		return new Exception(message);
	}

	@Override
	public boolean isCollatable() {
		// Errors are not collated with other results.
		return false;
	}
	
}
