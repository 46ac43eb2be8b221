/*
 * Response body whose content-type string, length and source are fixed at construction. The
 * content type is converted through t_2.b on each request and is null when no string was given.
 */
package net.jalvovia.internal;

import L6.A_2;
import L6.t_2;

import W6.g_2;

/**
 * A response body that is backed by a buffered source.
 */
public final class RealResponseBody extends A_2 {
	private final String contentTypeString;
	private final long contentLength;
	private final g_2 source;

	public RealResponseBody(String contentTypeString, long contentLength, g_2 source) {
		this.contentTypeString = contentTypeString;
		this.contentLength = contentLength;
		this.source = source;
	}

	@Override
	public long g() {
		return contentLength;
	}

	@Override
	public t_2 j() {
		return contentTypeString != null ? t_2.b(contentTypeString) : null;
	}

	@Override
	public g_2 q() {
		return source;
	}
}
