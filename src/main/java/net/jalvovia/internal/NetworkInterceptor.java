package net.jalvovia.internal;

import L6.s_2;
import L6.x_2;
import L6.z_2;

import O6.c_2;
import O6.g_2;

import W6.e_2;
import W6.f_2;
import W6.i_2;
import W6.o_2;
import W6.v_2;

import java.net.ProtocolException;

/**
 * This is the last interceptor in the chain. It makes a network call to the server.
 */
public final class NetworkInterceptor implements s_2 {
	private final boolean forWebSocket;

	public NetworkInterceptor(boolean forWebSocket) {
		this.forWebSocket = forWebSocket;
	}

	@Override
	public z_2 a(s_2.a_2 chain) {
		try {
			InterceptorChain realChain = (InterceptorChain) chain;
			HttpCodec httpCodec = realChain.h();
			g_2 streamAllocation = realChain.j();
			c_2 connection = (c_2) realChain.f();
			x_2 request = realChain.q();

			// Taken before the headers are written, so the recorded span covers the whole
			// exchange.
			long sentRequestMillis = System.currentTimeMillis();

			realChain.g().o(realChain.e());

			httpCodec.writeRequestHeaders(request);
			realChain.g().n(realChain.e(), request);

			z_2.a_2 responseBuilder = null;
			// A body is written only when the method allows one and the request carries one.
			if (HttpMethod.permitsRequestBody(request.f()) && request.a() != null) {
				// If there's a "Expect: 100-continue" header on the request, wait for a "HTTP/1.1 100
				// Continue" response before transmitting the request body. If we don't get that, return
				// what we did get (such as a 4xx response) without ever transmitting the request body.
				String expect = request.c("Expect");
				if ("100-continue".equalsIgnoreCase(expect)) {
					// The headers are flushed so the server can answer before any body bytes are
					// sent.
					httpCodec.flushRequest();
					realChain.g().s(realChain.e());
					responseBuilder = httpCodec.readResponseHeaders(true);
				}

				// Write the request body if the "Expect: 100-continue" expectation was met.
				if (responseBuilder == null) {
					realChain.g().m(realChain.e());
					long contentLength = request.a().a();
					// Counts the body bytes so the event after writing reports the real size, not
					// just contentLength.
					CountingSink requestBodyOut =
						new CountingSink(httpCodec.createRequestBody(request, contentLength));
					f_2 bufferedRequestBody = o_2.a(requestBodyOut);
					request.a().e(bufferedRequestBody);
					// Closing the buffered sink pushes the remaining bytes into the codec stream.
					// Skipping it can leave the body partly unsent.
					bufferedRequestBody.close();
					realChain.g().l(realChain.e(), requestBodyOut.bytesWritten);
				} else if (!connection.n()) {
					streamAllocation.j();
				}
			}

			httpCodec.finishRequest();

			// Headers are read here unless the 100-continue path already read them.
			if (responseBuilder == null) {
				realChain.g().s(realChain.e());
				responseBuilder = httpCodec.readResponseHeaders(false);
			}

			z_2 realResponse = responseBuilder
				.p(request)
				.h(streamAllocation.d().k())
				.q(sentRequestMillis)
				.o(System.currentTimeMillis())
				.c();

			int code = realResponse.k();
			if (code == 100) {
				// server sent a 100-continue even though we did not request one.
				// try again to read the actual response
				responseBuilder = httpCodec.readResponseHeaders(false);

				realResponse = responseBuilder.p(request)
					.h(streamAllocation.d().k())
					.q(sentRequestMillis)
					.o(System.currentTimeMillis())
					.c();

				code = realResponse.k();
			}

			realChain.g().r(realChain.e(), realResponse);

			if (forWebSocket && code == 101) {
				// Connection is upgrading, but we need to ensure interceptors see a non-null response body.
				realResponse = realResponse.G().b(M6.c_2.c).c();
			} else {
				realResponse = realResponse.G().b(httpCodec.openResponseBody(realResponse)).c();
			}

			if ("close".equalsIgnoreCase(realResponse.L().c("Connection"))
				|| "close".equalsIgnoreCase(realResponse.q("Connection"))) {
				streamAllocation.j();
			}

			// 204 and 205 must not carry a body. A positive reported length is rejected, while -1
			// (unknown) passes.
			if ((code == 204 || code == 205) && realResponse.g().g() > 0) {
				throw new ProtocolException(
					"HTTP " + code + " had non-zero Content-Length: " + realResponse.g().g());
			}

			return realResponse;
		} catch (Throwable thrown) {
			// Every Throwable, checked ones included, leaves this method as the same object,
			// unwrapped.
			throw rethrowUnchecked(thrown);
		}
	}

	// Rethrows checked exceptions without declaring them.
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// The cast is erased, so the original throwable propagates. The return type only lets
		// callers write "throw".
		throw (T) thrown;
	}

	static final class CountingSink extends i_2 {
		long bytesWritten;

		CountingSink(v_2 delegate) {
			super(delegate);
		}

		@Override
		public void s0(e_2 source, long byteCount) {
			super.s0(source, byteCount);
			// The count is added after super, so a write that throws is not counted.
			bytesWritten += byteCount;
		}
	}
}
