/*
 * Converts between bytes and hex text, computes XOR checksums, and splits a buffer of reader bytes
 * into frames. parseFrames walks the buffer with an offset. A lone ACK byte becomes its own frame.
 * A frame starting with STX is read as STX, command, two length bytes, body and an LRC byte. It is
 * accepted only when the LRC equals xorChecksum of the bytes before it. Each accepted frame is
 * added as uppercase hex, with the LRC appended to STX frames.
 */
package app.util;

import java.util.Locale;
import java.util.Vector;

import app.logging.HexUtil;
import logging.Logger2;

/**
 * 16진수 관련 유틸
 */
public abstract class HexUtils {
  /**
   * Returns the text "null" for null input, and otherwise two uppercase digits per byte.
   */
  public static String toHexString(byte[] bytes) {
    if (bytes == null) {
      return "null";
    }
    StringBuilder sb = new StringBuilder();
    for (byte aByte : bytes) {
      sb.append(byteToHex(aByte));
    }
    return sb.toString();
  }

  /**
   * Input is case-insensitive and trimmed. Empty or non-hex input gives an empty array, and with
   * an odd length the last digit is dropped. For example, "0aFF" gives {0x0A, 0xFF}.
   */
  public static byte[] fromHexString(String hexString) {
    if (hexString == null || hexString.trim().length() == 0) {
      return new byte[0];
    }
    hexString = hexString.trim().toLowerCase();
    if (!hexString.matches("[0-9a-f]+")) {
      return new byte[0];
    }
    int length = hexString.length() / 2;
    byte[] byteData = new byte[length];

    for (int i = 0; i < length; i++) {
      int high = hexString.charAt(i * 2);
      int low = hexString.charAt(i * 2 + 1);
      if (high >= '0' && high <= '9') {
        high = (char) high - '0';
      } else if (high >= 'a' && high <= 'f') {
        high = (char) high - 'a' + 10;
      }
      if (low >= '0' && low <= '9') {
        low = (char) low - '0';
      } else if (low >= 'a' && low <= 'f') {
        low = (char) low - 'a' + 10;
      }
      byteData[i] = (byte) ((high << 4) | low);
    }

    return byteData;
  }

  // XOR 체크섬
  public static byte xorChecksum(byte[] data) {
    // Empty input gives 0.
    byte accumulator = 0;
    for (byte currentByte : data) {
      accumulator ^= currentByte;
    }
    return accumulator;
  }

  /**
   * For example, "0102" gives 0x01 ^ 0x02 = 0x03, which is returned as "03".
   */
  public static String checksumHex(String hexstr) {
    return toHexString(new byte[]{xorChecksum(fromHexString(hexstr))});
  }

  /**
   * Same XOR as xorChecksum, with bit 0x20 forced on: an XOR of 0x41 returns 0x61.
   */
  public static byte xorChecksumLowerCase(byte[] data) {
    byte accumulator = 0;
    for (byte currentByte : data) {
      accumulator ^= currentByte;
    }
    return (byte) (accumulator | 0x20);
  }

  // 길이 4자리로 포매팅함 parameter 가 null 일때 0000(4byte) 출력
  public static String formatLength(String strVal) {
    // The result is the character count, not the content: "ABC" gives "0003". Lengths above 9999
    // produce more than four digits.
    strVal = strVal == null ? "" : strVal;
    strVal = String.format(Locale.KOREA, "%04d", strVal.length());
    Logger2.debug("ReaderUtils", "strLen = " + strVal);
    return strVal;
  }

  /**
   * 바이트가 붙어서 한꺼번에 들어오는 경우 프레임별로 분리
   */
  public static Vector<String> parseFrames(byte[] rawData) {
    // Layout: ACK is 0x06, and STX frames are 02 CMD L1 L2 BODY LRC. rawData must be non-empty,
    // because rawData[0] is read before any length check.
    Vector<String> frames = new Vector<>();
    int[] offset = new int[]{0};
    int tryCount = 0;
    do {
      byte checked = rawData[offset[0]];
      tryCount++;
      // On the eleventh pass the frames collected so far are returned. This also ends the loop
      // when a pass leaves the offset unchanged, as with an unknown lead byte or command.
      if (tryCount > 10) {
        return frames;
      }
      Logger2.debug("ReaderUtils", "CHECK IDX : " + offset[0] + "/" + String.format("%02X ", checked));
      // ACK
      if (checked == 6) {
        // An ACK is kept only when STX follows it or it is the last byte. Otherwise the offset
        // moves past it.
        if (offset[0] + 1 < rawData.length) {
          // 뒤에 STX 가 오지 않으면 위치를 한 칸 옮겨 다시 확인한다
          if (rawData[offset[0] + 1] != 2) {
            offset[0] = offset[0] + 1;
            continue;
          }
          frames.add(HexUtil.toHex(new byte[]{checked}));
        } else {
          frames.add(HexUtil.toHex(new byte[]{checked}));
        }
        offset[0] = offset[0] + 1;
      } else {
        // A non-ACK frame needs at least six bytes from the offset: STX, CMD, two length bytes,
        // one body byte and LRC.
        if (offset[0] + 5 >= rawData.length) {
          // Insufficient data for variable-length frame
          Logger2.debug("ReaderUtils", "PARSING MINIMUM SIZE ERROR");
          return frames;
        }
        // STX
        if (rawData[offset[0]] == 2) {
          Logger2.debug("ReaderUtils", "PARSING STX");
          byte cmd = rawData[offset[0] + 1];
          Logger2.debug("ReaderUtils", "PARSING CMD = " + String.format("%02X ", cmd));
          // 허용된 응답 명령 코드만 처리
          if (cmd != 2 &&
              cmd != 49 &&
              cmd != 50 &&
              cmd != 61 &&
              cmd != -96 &&
              cmd != -95 &&
              cmd != 106 &&
              cmd != 107 &&
              cmd != 108 &&
              cmd != 109 &&
              cmd != 110
          ) {
            Logger2.debug("ReaderUtils", "INVALID CMD : " + cmd + "/" + (byte) 0xa0);
          } else {
            // The length bytes are read as decimal digits: 0x01 0x23 gives "0123", which is 123. A
            // byte with A–F digits makes parseInt throw.
            byte[] bomun = new byte[]{rawData[offset[0] + 2], rawData[offset[0] + 3]};
            String strLen = HexUtil.toHex(bomun);
            Logger2.debug("ReaderUtils", "PARSING BODY LENGTH = " + strLen);
            try {
              int lenNum = Integer.parseInt(strLen);
              Logger2.debug("ReaderUtils", "PARSING BODY LENGTH(INT) :" + lenNum);
              byte[] bytes = new byte[4 + lenNum];

              bytes[0] = (byte) rawData[offset[0]];
              bytes[1] = (byte) rawData[offset[0] + 1];
              bytes[2] = bomun[0];
              bytes[3] = bomun[1];
              if (rawData.length - (offset[0] + 4) <= lenNum) {
                Logger2.debug("ReaderUtils", "PARSING 리더기 전송 패킷 잘림 - 받은 길이:" + (rawData.length - (offset[0] + 4)) + "/예측길이:" + lenNum);
              }
              app.payment.HexUtils.copyRange(bytes, 4, rawData, offset[0] + 4, lenNum);

              Logger2.debug("ReaderUtils", "PARSING ARRAY COPIED");

              StringBuilder tmpBuff = new StringBuilder();
              for (int i = 0; i < bytes.length; i++) {
                String hexaVal = String.format("%02X", bytes[i]);
                tmpBuff.append(hexaVal);
              }
              Logger2.debug("ReaderUtils", "PARSED : " + tmpBuff);
              byte lrcChecksum = rawData[offset[0] + 4 + lenNum];
              // The LRC covers STX, CMD, both length bytes and the body. For example, 02 31 00 01
              // 41 needs an LRC of 0x73.
              if (lrcChecksum == HexUtils.xorChecksum(bytes)) {
                String acceptedFrame = HexUtil.toHex(bytes) +
                    String.format("%02X", lrcChecksum);
                frames.add(acceptedFrame);
              } else {
                Logger2.debug("ReaderUtils", "ERROR : LRC ERROR");
                return frames;
              }
              // STX, CMD, 길이(2), 본문, LRC 만큼 이동
              offset[0] = offset[0] + 4 + lenNum + 1;
            } catch (Exception e) {
              Logger2.debug("ReaderUtils", "PARSING ERROR :" + e.getMessage());
              Logger2.error(e.getMessage(), e);
              e.printStackTrace();
              // Parse failures, including a frame too short to hold its LRC, return null rather
              // than the frames found so far, so callers must check for null.
              return null;
            }
          }
        }
      }
    } while (offset[0] < rawData.length);
    return frames;
  }

  /**
   * Reads two bytes as four decimal digits: 0x12 0x34 gives 1234. Bytes containing A–F throw
   * NumberFormatException.
   */
  public static int bytesToInt(byte msb, byte lsb) {
    return Integer.parseInt(toHexString(new byte[]{msb, lsb}));
  }

  public static String byteToHex(byte b) {
    // Returns hex String representation of byte b
    char hexDigit[] = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    // The mask keeps only four bits, so negative bytes map correctly: -1 gives "FF".
    char[] array = {hexDigit[(b >> 4) & 0x0f], hexDigit[b & 0x0f]};
    return "" + array[0] + array[1];
  }

  /**
   * Pads to two or four uppercase digits: 255 gives "FF" and 256 gives "0100". Values of 65536 and
   * above return a fixed error message instead of hex.
   */
  public static String intToHex(int inx) {
    //        0至65535之间的字符串
    if (inx < 16) {
      return "0" + Integer.toHexString(inx).toUpperCase();
    } else if (inx < 256) {
      return Integer.toHexString(inx).toUpperCase();
    } else if (inx < 4096) {
      return "0" + Integer.toHexString(inx).toUpperCase();
    } else if (inx < 65536) {
      return Integer.toHexString(inx).toUpperCase();
    } else {
      return "数据表示超过2字节范围";
    }
  }

}
