package net.jalvovia.internal;

import L6.r_2;
import L6.x_2;

import java.net.Proxy;

/** Returns the request status line, like "GET / HTTP/1.1". */
public abstract class RequestLine {
	/** Returns the request status line, like "GET / HTTP/1.1". */
	public static String get(x_2 request, Proxy.Type proxyType) {
		StringBuilder result = new StringBuilder();
		result.append(request.f());
		result.append(' ');
		if (includeAuthorityInRequestLine(request, proxyType)) {
			result.append(request.h());
		} else {
			result.append(requestPath(request.h()));
		}
		// The version is always HTTP/1.1, whatever the request says.
		result.append(" HTTP/1.1");
		return result.toString();
	}

	/** Returns true if the request line should contain the full URL with host and port (like "GET http://android.com/foo HTTP/1.1") or only the path (like "GET /foo HTTP/1.1"). */
	private static boolean includeAuthorityInRequestLine(x_2 request, Proxy.Type proxyType) {
		// The absolute URL is used only through an HTTP proxy and when request.e() is false.
		// Direct and SOCKS requests send just the path.
		return !request.e() && proxyType == Proxy.Type.HTTP;
	}

	/** Returns the path to request, like the '/' in 'GET / HTTP/1.1'. Includes the query component if it exists. */
	public static String requestPath(r_2 url) {
		String path = url.g();
		String query = url.i();
		// Example: path "/foo" with query "a=1" gives "/foo?a=1". A null query adds nothing, while
		// an empty one gives "/foo?".
		if (query != null) path += '?' + query;
		return path;
	}
}
