package net.jalvovia.internal;

import L6.k_2;
import L6.l_2;
import L6.q_2;
import L6.r_2;
import L6.z_2;

import java.net.HttpURLConnection;
import java.util.List;

public abstract class HttpUtils {

	private static final W6.h_2 quoteChars = W6.h_2.m("\"\\");
	private static final W6.h_2 separatorChars = W6.h_2.m("\t ,=");

	/** Returns the length as reported by {@code response}, or -1 if it is unknown. */
	public static long responseContentLength(z_2 response) {
		return contentLength(response.x());
	}

	/**
	 * Parse Content-Length or return {@code -1} if unspecified or non-numeric.
	 */
	public static long contentLength(q_2 headers) {
		return parseLongOrNegative(headers.c("Content-Length"));
	}

	/** Returns true if {@code response} may have a body. */
	public static boolean hasBody(z_2 response) {
		// HEAD requests never yield a body regardless of the response headers.
		if (response.L().f().equals("HEAD")) {
			return false;
		}

		int responseCode = response.k();
		// A 1xx, 204 or 304 status alone implies no body, while e.g. 200 returns true here. A 204
		// with "Content-Length: 0" still returns true below, since 0 is not -1.
		if ((responseCode < 100 || responseCode >= 200)
			&& responseCode != HttpURLConnection.HTTP_NO_CONTENT
			&& responseCode != HttpURLConnection.HTTP_NOT_MODIFIED) {
			return true;
		}

		// A body is still expected if a Content-Length or chunked Transfer-Encoding is given.
		return responseContentLength(response) != -1L
			|| "chunked".equalsIgnoreCase(response.q("Transfer-Encoding"));
	}

	/**
	 * Parses {@code input} as a non-negative int, clamped to {@link Integer#MAX_VALUE}.
	 * Returns {@code defaultValue} if it is not a number.
	 */
	public static int parseIntOrDefault(String input, int defaultValue) {
		try {
			// Parsing as a long lets out-of-range ints clamp instead of failing. "3000000000"
			// gives Integer.MAX_VALUE, "-5" gives 0, and null, "abc" or overflow past the long
			// range gives defaultValue.
			long value = Long.parseLong(input);
			if (value > Integer.MAX_VALUE) return Integer.MAX_VALUE;
			if (value < 0) return 0;
			return (int) value;
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** Passes the cookies in {@code headers} to {@code cookieJar}. */
	public static void receiveHeaders(l_2 cookieJar, r_2 url, q_2 headers) {
		// The identity check against l_2.a skips cookie parsing entirely.
		if (cookieJar == l_2.a) return;

		List cookies = k_2.f(url, headers);
		if (cookies.isEmpty()) return;

		cookieJar.a(url, cookies);
	}

	/** Returns the next index in {@code input} at or after {@code pos} that contains a character from {@code characters}. Returns the input length if none found. */
	public static int skipUntil(String input, int pos, String characters) {
		// Example: skipUntil("a=b", 0, "=") returns 1. A pos already at or past the end is
		// returned unchanged.
		for (; pos < input.length(); pos++) {
			if (characters.indexOf(input.charAt(pos)) != -1) {
				break;
			}
		}
		return pos;
	}

	/** Returns the index of the next character in {@code input} at or after {@code pos} that is not a space or tab. */
	public static int skipWhitespace(String input, int pos) {
		// Only space and tab are skipped. Example: skipWhitespace("  x", 0) returns 2.
		for (; pos < input.length(); pos++) {
			char c = input.charAt(pos);
			if (c != ' ' && c != '\t') {
				break;
			}
		}
		return pos;
	}

	/** Same with Long#parseLong, but return -1 instead of throws exception. */
	private static long parseLongOrNegative(String s) {
		// -1 stands for both a missing and a malformed value. Other negative numbers such as "-5"
		// are returned as parsed.
		if (s == null) return -1;
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
