/*
 * Final-field holder for a computed reply to the remote: the result header, the describer, the
 * body stream, that stream's encoding and the command it answers. The fields are package-visible,
 * and only the stream and the encoding have public getters.
 */
package com.melsaro.diagnostics.common.net.httpProxy.rclient;

import com.melsaro.diagnostics.common.net.httpProxy.HttpCommand;
import com.melsaro.diagnostics.common.net.httpProxy.HttpResultHeader;
import com.melsaro.diagnostics.common.net.httpProxy.rserver.HasState;
import com.melsaro.diagnostics.common.stream.StreamEncoding;

import java.io.InputStream;

public class ResponseToRemote
{

	final HttpResultHeader response;
	final HasState describer;
	final InputStream is;
	final StreamEncoding streamEncoding;
	final HttpCommand cm;

	public ResponseToRemote(HttpResultHeader response, HasState describer, InputStream is, StreamEncoding streamEncoding, HttpCommand cm)
	{
		super();
		this.response = response;
		this.describer = describer;
		this.is = is;
		this.streamEncoding = streamEncoding;
		this.cm = cm;
	}

	public InputStream getIs()
	{
		return is;
	}

	public StreamEncoding getStreamEncoding()
	{
		return streamEncoding;
	}

}
