/*
 * Sends one request over plain TCP and polls for the reply, filling the inherited resultCode,
 * responseData and responseLength fields. It connects with a 5 s limit and writes sendBuffer, then
 * signatureBuffer when signatureLength is positive. It wipes sendBuffer and checks available()
 * every 100 ms until bytes arrive or a tick limit passes. Failure stages set negative codes from
 * -21 to -33, and a reply that is read gives 0. For SPEC_TYPE_NACF3_MOBILE a second exchange
 * follows: five ACK bytes are sent, then a reply starting with ESC is awaited for about 5 s.
 */
package kr.co.welbenia.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class PlainTransmitWorker extends NetworkTask
{
	@Override
	protected void transmit()
	{
		// The fields get defined values before the first step; every exit path below replaces this
		// code.
		resultCode = 999;
		responseData = "".getBytes();

		Socket coreSock = null;
		int bytesAvailable = 0;
		InputStream inStream = null;
		OutputStream outStream = null;
		int timeoutCnt = 0;
		boolean waiting = true;
		try
		{
			coreSock = new Socket(); // 연결은 최대 5초 기다림
			// A failure while connecting, getting the stream or setting the timeout ends the call
			// with -21.
			coreSock.connect(new InetSocketAddress(host, port), 5000);
			outStream = coreSock.getOutputStream();

			// SIMPLEPAYMENT 프로토콜일 경우 TCP 타임아웃 45초로 시간 연장
			if(protocol==Define.SPEC_TYPE_SIMPLEPAYMENT) {
				coreSock.setSoTimeout(45000);
			} else {
				coreSock.setSoTimeout(20000);
			}
		}
		catch(Exception e)
		{
			resultCode = -21;
			return;
		}

		try
		{
			outStream.write(sendBuffer, 0, sendLength);

			// After sending, sendBuffer is overwritten for sendLength bytes with 0, then 0xFF,
			// then 0, so its contents cannot be reused afterwards.
			CodecUtil.fill(sendBuffer, (byte) 0, sendLength);
			CodecUtil.fill(sendBuffer, (byte) 0xFF, sendLength);
			CodecUtil.fill(sendBuffer, (byte) 0x00, sendLength);
			// The signature goes out as a second write on the same stream, before the single flush
			// below.
			if(signatureLength > 0)
			{
				outStream.write(signatureBuffer, 0, signatureLength);
			}
		}
		catch (Exception e)
		{
			resultCode = -22;
			try { coreSock.close(); } catch (Exception x){}
			return;
		}

		try
		{
			outStream.flush();
		}
		catch(Exception e)
		{
			resultCode = -23;
			try { coreSock.close(); } catch (Exception x){}
			return;
		}

		// This loop body runs once: getInputStream either breaks out or returns -24, and
		// timeoutCnt is still 0 when polling starts.
		while (timeoutCnt < 200) {
			try
			{
				inStream = coreSock.getInputStream();
				break;
			}
			catch (IOException e)
			{
				resultCode = -24;
				try { coreSock.close(); } catch (Exception x){}
	
				return;
			}
		}

		// 응답 대기 (100ms 간격, 약 20초, SIMPLEPAYMENT는 약 45초)
		while(waiting)
		{
			try
			{
				bytesAvailable = inStream.available();
			}
			catch(IOException e)
			{
				resultCode = -25;
				try { coreSock.close(); } catch (Exception x){}
	
				return;
			}
	
			// Polling stops at the first non-zero available() or once timeoutCnt passes the limit.
			// With 100 ms sleeps, 200 gives about 20 s and 450 about 45 s. One more sleep runs
			// even after waiting turns false.
			if(bytesAvailable > 0 || timeoutCnt > (protocol==Define.SPEC_TYPE_SIMPLEPAYMENT ? 450 : 200)) waiting = false;
	
			try
			{
				Thread.sleep(100);
				++timeoutCnt;
			}
			catch(InterruptedException e)
			{
				resultCode = -26;
				try { coreSock.close(); } catch (Exception x){}
	
				return;
			}
		}

		// Only the bytes available at this moment are read. responseData has one spare trailing
		// byte, so responseLength, not the array length, gives the size.
		if(bytesAvailable > 0)
		{
			try
			{
				responseData = new byte[bytesAvailable+1];
				inStream.read(responseData, 0, bytesAvailable);
			}
			catch(IOException e)
			{
				resultCode = -27;
				try { coreSock.close(); } catch (Exception x){}

				return;
			}

			responseLength = bytesAvailable;
			resultCode = 0;

			if(protocol==Define.SPEC_TYPE_NACF3_MOBILE)
			{
				// 수신 확인 ACK 5바이트 전송
				try
				{
					byte ackBuf[] = new byte[5];
					ackBuf[0] = (byte) Define.ACK;
					ackBuf[1] = (byte) Define.ACK;
					ackBuf[2] = (byte) Define.ACK;
					ackBuf[3] = (byte) Define.ACK;
					ackBuf[4] = (byte) Define.ACK;

					outStream.write(ackBuf);
				}
				catch(Exception e)
				{
					resultCode = -28;
					try { coreSock.close(); } catch (Exception x){}
		
					return;
				}
	
				try
				{
					outStream.flush();

					// Reset before the second poll, whose limit of 50 ticks gives about 5 s.
					waiting = true;
					bytesAvailable = 0;
					timeoutCnt = 0;
				}
				catch(Exception e)
				{
					resultCode = -29;
					try { coreSock.close(); } catch (Exception x){}

					return;
				}

				while(waiting)
				{
					try
					{
						bytesAvailable = inStream.available();
						if(bytesAvailable > 0 || timeoutCnt > 50) waiting = false;
					}
					catch(IOException e)
					{
						resultCode = -30;
					}

					try
					{
						Thread.sleep(100);
					}
					catch(InterruptedException e)
					{
						resultCode = -31;
						try { coreSock.close(); } catch (Exception x){}
						return;
					}
					++timeoutCnt;
				}

				if(bytesAvailable > 0)
				{
					try
					{
						byte[] ackResponse = new byte[bytesAvailable + 1];
						inStream.read(ackResponse, 0, bytesAvailable);
						// ESC로 시작하는 5바이트 이상 응답이면 정상
						if(bytesAvailable >= 5 && ackResponse[0] == Define.ESC) resultCode = 0;
						else resultCode = -32;
					}
					catch(IOException e)
					{
						resultCode = -32;
					}
				}
				else
				{
					// When nothing answers the ACK run, the response already read is discarded and
					// -33 is reported.
					responseData = "".getBytes();
					resultCode = -33;
				}
			}
			
			try { coreSock.close(); } catch (Exception x){}
		}
		else
		{
			// No bytes before the limit gives -27, the same code as a failed read.
			responseData = "".getBytes();
			resultCode = -27;
			try { coreSock.close(); } catch (Exception x){}
		}
	}
}
