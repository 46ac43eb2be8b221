/*
 * Converts between bytes and uppercase hex text, computes an XOR checksum, and filters device
 * names by reader type. parsePackets splits a reader response into ACK bytes and STX frames (STX,
 * CMD, two LEN bytes, body, LRC), checks each frame with lrc, and returns them as hex strings in
 * order. Progress is traced through DebugLog, which is silent unless enabled.
 */
package kis.app;

import app.payment.HexUtils;

import logging.Logger2;

import java.util.Locale;
import java.util.Vector;

public abstract class ReaderUtils {
  /**
   * Each byte becomes two uppercase digits via byteToHex, so {0x0A, (byte) 0xFF} gives "0AFF". A
   * null array gives the text "null", and an empty one gives "".
   */
  public static String bytesToHex(byte[] b) {
    if( b == null ){
      return "null";
    }
    String hex = "";
    for ( int i = 0; i < b.length; ++i ) {
      hex += byteToHex(b[i]);
    }
    return hex;
  }

  /**
   * Input is trimmed and lowercased first, so " 1F " gives {0x1F}. Empty or non-hex input gives an
   * empty array. An odd digit count drops the last digit, because buf holds length / 2 bytes.
   */
  public static byte[] hexToBytes(String hex) {
    if (hex == null || hex.trim().length() == 0) {
      return new byte[0];
    }
    hex = hex.trim().toLowerCase();
    if (!hex.matches("[0-9a-f]+")) {
      return new byte[0];
    }
    byte[] buf = new byte[hex.length() / 2];
    for (int i = 0; i < buf.length; ++i) {
      int v = hex.charAt(i * 2);
      int w = hex.charAt((i * 2) + 1);
      if (v >= '0' && v <= '9') {
        v -= '0';
      } else if (v >= 'a' && v <= 'f') {
        v -= ('a' - 10);
      }
      if (w >= '0' && w <= '9') {
        w -= '0';
      } else if (w >= 'a' && w <= 'f') {
        w -= ('a' - 10);
      }

      buf[i] = (byte) ((v << 4) | w);
    }
    return buf;
  }

  /**
   * XOR of every byte: an empty array gives 0, and {0x02, 0x31} gives 0x33.
   */
  public static byte lrc(byte[] data) {
    byte sum = 0;
    for (int i = 0; i < data.length; ++i) {
      byte b = data[i];
      sum ^= b;
    }
    return sum;
  }

  /**
   * Invalid hex becomes an empty array, so its LRC text is "00".
   */
  public static String lrcOfHex(String data) {
    byte[] hexToBytes = hexToBytes(data);
    return bytesToHex(new byte[]{lrc(hexToBytes)});
  }

  /**
   * Checks the name against fixed substrings per reader type; for type 1, a name containing SPP is
   * checked against a separate list. Any other type returns false, and a null name throws.
   */
  public static boolean isSupportedDevice(int readerType, String name) {
    if (readerType == 0) {
      return name.contains("KISBTR") || name.contains("BTR") ||
              name.contains("KIS-BTPR") || name.contains("BTPR")||
              name.contains("C1IT_") || name.contains("KISCBP");
    }
    if (readerType == 1) {
      if( name.contains("SPP") ){
        return name.contains("R200II") || name.contains("R210") || name.contains("R215");
      }else{
        return name.contains("KIS-BTPR") || name.contains("BTPR") ||
                name.contains("C1IT_") || name.contains("KISCBP");
      }
    }
    return false;
  }

  /**
   * Zero-pads the length to four digits, so "abc" gives "0003" and null counts as empty. Lengths
   * over 9999 produce more digits, since %04d only pads.
   */
  public static String formatLength(String str) {
    if (str == null) {
      str = "";
    }
    String strLen = String.format(Locale.KOREA, "%04d", str.length());
    DebugLog.logTagged("ReaderUtils", "strLen = " + strLen);
    return strLen;
  }

  /**
   * arraySource must hold at least one byte, because index 0 is read before any bounds check. An
   * LRC mismatch stops parsing and returns what was found so far. Any exception in frame parsing,
   * such as an LRC byte past the array end, returns null.
   */
  public static Vector parsePackets(byte[] arraySource) {

    Vector packets = new Vector();

    int i = 0;

    int cntAry = 0;

    while (true) {
      byte tmp = arraySource[i];

      // 최대 10회까지만 검사한다
      cntAry += 1;
      // Counts passes, not packets: the 11th pass reads a byte and exits, so at most ten ACKs,
      // frames or skipped bytes are handled per call.
      if (cntAry > 10) {
        break;
      }

      DebugLog.logTagged("ReaderUtils", "CHECK IDX : " + i + "/" + String.format("%02X ", tmp));

      if ( tmp == 6 ) { // ACK
        if (i + 1 < arraySource.length) {
          // ACK 뒤에 STX 가 붙어 오면 ACK 만 저장하고 다음 반복에서 STX 부터 검증한다.
          // STX 가 아니어도 ACK 를 저장하고 다음 바이트로 넘어간다.
          if (arraySource[i + 1] == 2) {
            byte[] bytes2 = {tmp};
            String str = HexUtils.toHexString(bytes2);
            packets.add(str);
            i = i + 1;
          } else {
            byte[] bytes2 = {tmp};
            String str = HexUtils.toHexString(bytes2);
            packets.add(str);
            i = i + 1;
          }
        } else {
          byte[] bytes2 = {tmp};
          String str = HexUtils.toHexString(bytes2);
          packets.add(str);
          i = i + 1;
        }
      } else {

        // An STX frame needs at least six bytes from i; otherwise the packets found so far are
        // returned.
        if( arraySource[i] == 2 && i + 5 >= arraySource.length){
          DebugLog.logTagged("ReaderUtils", "PARSING MINIMUM SIZE ERROR");
          return packets;
        }

        // Any byte other than ACK or STX, and an STX with an unlisted CMD, is skipped by advancing
        // i by one.
        if ( arraySource[i] == 2) { // STX
          DebugLog.logTagged("ReaderUtils", "PARSING STX");

          byte cmd = arraySource[i + 1];

          DebugLog.logTagged("ReaderUtils", "PARSING CMD = " + String.format("%02X ", cmd));

          if (cmd == 2 || cmd == 49 || cmd == 50 || cmd == 61 || cmd == -96 || cmd == -95 ||
                  cmd == 106 || cmd == 107 || cmd == 108 || cmd == 109 || cmd == 110 || cmd == 57) {

            byte[] bytes3 = {arraySource[i + 2], arraySource[i + 3]};

            String strHex = HexUtils.toHexString(bytes3);
            DebugLog.logTagged("ReaderUtils", "PARSING BODY LENGTH = " + strHex);

            try {

              // The LEN text is parsed in base 10, so a non-digit character in it throws and the
              // whole call returns null.
              int bodyLen = Integer.parseInt(strHex);

              DebugLog.logTagged("ReaderUtils", "PARSING BODY LENGTH(INT) :" + bodyLen);

              byte[] bytesBody = new byte[bodyLen + 4]; // STX 1, CMD 1, LEN 2, DATA n

              bytesBody[0] = (byte) 2; // STX (0)
              bytesBody[1] = cmd; // CMD (1)
              bytesBody[2] = bytes3[0]; // LEN (2)
              bytesBody[3] = bytes3[1]; // LEN (3)

              // A short frame is only logged here; the LRC read below then throws an index error,
              // which returns null.
              if( arraySource.length - (i + 4) <= bodyLen ){
                // 현재 패킷 잘림 상황 감지
                DebugLog.logTagged("ReaderUtils", "PARSING 리더기 전송 패킷 잘림 - 받은 길이:" +(arraySource.length - (i + 4)) + "/예측길이:" +bodyLen);
              }

              HexUtils.copyRange(bytesBody, 4, arraySource, i + 4, bodyLen);

              DebugLog.logTagged("ReaderUtils", "PARSING ARRAY COPIED");

              StringBuffer stringBuffer = new StringBuffer();
              for (int j = 0; j < bytesBody.length; j++) {
                stringBuffer.append(String.format("%02X", bytesBody[j]));
              }

              DebugLog.logTagged("ReaderUtils", "PARSED : " + stringBuffer.toString());

              // The LRC byte sits right after the body and covers all of bytesBody: STX, CMD, LEN
              // and body.
              byte bodyLRC = arraySource[(i + 4) + bodyLen];

              if (bodyLRC != lrc(bytesBody)) {
                DebugLog.logTagged("ReaderUtils", "ERROR : LRC ERROR");
                break;
              }

              String strHex2 = HexUtils.toHexString(bytesBody);

              String strLRC = String.format("%02X", bodyLRC);

              // With i = 0 and bodyLen 3, the frame spans indexes 0 to 7, so the next pass starts
              // at 8.
              packets.add(strHex2 + strLRC);  // 파싱 정상 -> 항목 추가하고 다음거 검산

              //다음 패킷위치 계산(헤더 4 + body len + lrc 길이)
              i = (i + 4) + (bodyLen + 1);
            } catch (Exception e) {
              DebugLog.logTagged("ReaderUtils", "PARSING ERROR :" + e.getMessage());

              DebugLog.errorFormat(e.getMessage(), e);

              Logger2.logException(e);

              return null;
            }

          } else {
            DebugLog.logTagged("ReaderUtils", "INVALID CMD : " + cmd + "/" + (byte) 0xA0);
            i = i + 1;
          }
        } else {
          i = i + 1;
        }
      }
      // Parsing also ends once i reaches the end of the array.
      if (i < arraySource.length) {
        continue;
      } else {
        break;
      }
    }

    return packets;
  }

  /**
   * The high nibble is masked after the shift because b >> 4 sign-extends negative bytes, so
   * (byte) 0xFF gives "FF".
   */
  public static String byteToHex(byte b) {
    String hex = "" + "0123456789ABCDEF".charAt(0xf & (b >> 4)) + "0123456789ABCDEF".charAt(b & 0xf);
    return hex;
  }

}
