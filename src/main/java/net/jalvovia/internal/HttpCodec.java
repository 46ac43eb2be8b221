package net.jalvovia.internal;

import L6.A_2;
import L6.x_2;
import L6.z_2;

import R6.n_2;

import W6.v_2;

import java.net.ProtocolException;

/** Encodes HTTP requests and decodes HTTP responses. */
public interface HttpCodec {
	/** Returns an output stream where the request body can be streamed. */
	v_2 createRequestBody(x_2 request, long contentLength);

	/** Writes the request headers. */
	void writeRequestHeaders(x_2 request) throws R6.a_2;

	/** Flush the request. */
	void flushRequest();

	/** Read and return response headers. */
	z_2.a_2 readResponseHeaders(boolean expectContinue) throws n_2, ProtocolException;

	/**
	 * Called after the response headers are read. The interceptor attaches the result as the body,
	 * except on a WebSocket 101 upgrade.
	 */
	A_2 openResponseBody(z_2 response);

	/** Cancel this stream. */
	void cancel();

	/** Finish writing the request to the underlying stream. */
	void finishRequest();
}
