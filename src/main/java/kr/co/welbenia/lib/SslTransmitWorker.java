/*
 * Sends one request over TLS 1.2, layered on a TCP socket that is already connected, and reads a
 * single line of reply. It connects with a 5 s limit and a 20 s read timeout, wraps the socket,
 * runs the handshake, writes sendBuffer and any signature, and flushes. The reply line is decoded
 * as EUC-KR and encoded back to bytes in responseData, with resultCode 0. An empty, missing or
 * unreadable line gives -27, and setup, write, flush and stream failures give -21 to -24.
 */
package kr.co.welbenia.lib;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SslTransmitWorker extends NetworkTask
{
	@Override
	protected void transmit() {
		resultCode = 999;
		SSLSocketFactory sf = null;
		try {
			// If building the context throws, the exception is only printed and sf stays null, so
			// createSocket below throws and the call ends with -21.
			SSLContext sc = SSLContext.getInstance("TLSv1.2");
			// 서버 인증서는 기본 신뢰 저장소로 검증
			sc.init(null, null, new SecureRandom());
			sf = sc.getSocketFactory();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}
		responseData = "".getBytes();

		Socket s0 = null;
		SSLSocket s;
		BufferedOutputStream out;
		try {
			s0 = new Socket();
			s0.connect(new InetSocketAddress(host, port), 5000);
			s0.setSoTimeout(20000);
			// With autoClose set to true, closing the TLS socket s also closes the TCP socket s0.
			s = (SSLSocket) sf.createSocket(s0, host, port, true);
			s.setEnabledProtocols(new String[]{"TLSv1.2","TLSv1.2","TLSv1.2"});
			s.startHandshake();

			out = new BufferedOutputStream(s.getOutputStream());
		} catch (Exception e) {
			resultCode = -21;
			try { if (s0 != null) s0.close(); } catch (Exception x){}
			return;
		}

		try {
			out.write(sendBuffer, 0, sendLength);

			if(signatureLength > 0)
			{
				out.write(signatureBuffer, 0, signatureLength);
			}
		} catch (IOException e) {
			resultCode = -22;

			// Failures after the handshake close s0, the underlying TCP socket.
			try { s0.close(); } catch (Exception x){}

			return;
		}

		try {
			out.flush();
		} catch(IOException e) {
			resultCode = -23;

			try { s0.close(); } catch (Exception x){}

			return;
		}

		BufferedReader in = null;
		InputStream input0 = null;
		try
		{
			input0 = s.getInputStream();
			in = new BufferedReader(new InputStreamReader(input0, "euc-kr"));
		} catch (Exception e) {
			resultCode = -24;

			try { s0.close(); } catch (Exception x){}

			return;
		}

		try {
			String recvbuf = null;

			// readLine returns only the first line, without its terminator; closing the reader
			// drops anything sent after it.
			recvbuf = in.readLine();
			in.close();

			// A line of only spaces counts as empty: "   " trims to length 0 and gives -27.
			if(recvbuf==null ||  recvbuf.trim().length()== 0) resultCode = -27;
			else {
				resultCode = 0;
				// Encoding back to EUC-KR makes responseLength a byte count, not a character
				// count; each Korean character adds 2.
				byte[] RespBuffer = recvbuf.getBytes("euc-kr");
				int totalReceived = RespBuffer.length;

				responseLength = totalReceived;
				responseData = new byte[totalReceived]; //데이터 받을 준비
				System.arraycopy(RespBuffer, 0, responseData, 0, totalReceived); //받은 데이터를 responseData로 복사
			}
		} catch (Exception e) {
			resultCode = -27;
		}

		try
		{
			// Closing s also closes s0 through autoClose; any exception from these closes is
			// ignored.
			s.close();
			s0.close();
			out.close();
		} catch (IOException e2) {
		}
	}
}
