package kis.app;

import android.graphics.Bitmap;
import android.util.Log;

import logging.Logger2;

import java.io.FileOutputStream;

/**
 * Writes a 1-bit uncompressed BMP with a black-and-white palette; the caller owns and closes the
 * stream.
 */
public class BmpWriter {
  int rowSize = 0;
  private byte[] signature = {66, 77}; //파일타입 비트맵은 BM
  private int fileSize = 0; //파일의 전체 크기
  private int reserved1 = 0; //예약 필드
  private int reserved2 = 0;
  /**
   * 14-byte file header + 40-byte info header + 8-byte palette = 62.
   */
  private int dataOffset = 62;  //파일 시작에서 이미지 데이터까지의 거리
  private int headerSize = 40;  //비트맵 인포 헤더 크기
  private int width = 0;        //비트 이미지의 폭
  private int height = 0;       //비트 이미지의 높이
  private int planes = 1;       //BMP 플레인의 개수
  private int bitCount = 1;     //픽셀을 구성하는 비트 수
  private int compression = 0;  //압축방식을 나타낸다. 0이면 압축을 하지 않았다는 의미
  private int imageSize = 1024; //이미지의 크기 바이트 단위
  private int xPelsPerMeter = 0; //가로의 미터당 픽셀수
  private int yPelsPerMeter = 0; //세로의 미터당 픽셀수
  private int colorsUsed = 0;    //사용되는 색의 수
  private int colorsImportant = 0; //이미지를 나타내는데 중요한 색의 수

  // 검은색 = {0,0,0,0}
  // 흰색 = {255,255,255,0}
  private byte[] palette = {0, 0, 0, 0, (byte) 255, (byte) 255, (byte) 255, 0}; //팔레트로 사용할 색 배열
  private byte[] pixelData;

  /**
   * pixelData is kept by reference and must hold at least rowSize * height bytes, top row first.
   */
  private boolean setImageData(byte[] imageBinary, int width, int height) {
    this.pixelData = imageBinary;
    // Rows are padded to whole 32-bit words: width 384 gives 12 words, 48 bytes per row, so height
    // 100 gives 4800 + 62 = 4862.
    this.fileSize = (width + 31) / 32 * 4 * height + 62;
    int wc = (width + 31) / 32; // 한 행은 4바이트의 배수로 이루어진다. 4바이트 단위 개수
    this.width = width;
    this.height = height;
    this.rowSize = wc * 4; // 이미지의 배열단위로
    this.imageSize = this.rowSize * height;

    return true;
  }

  private byte[] intToBytes4(int src) { // int를 리틀 엔디언 4바이트 배열로
    byte byteNum3 = (byte) (src & 0xFF);
    byte byteNum2 = (byte) ((src >> 8) & 0xFF);
    byte byteNum1 = (byte) ((src >> 16) & 0xFF);
    byte byteNum0 = (byte) ((src >> 24) & 0xFF);

    return new byte[]{byteNum3, byteNum2, byteNum1, byteNum0};
  }

  private byte[] intToBytes2(int src) { // int를 리틀 엔디언 2바이트 배열로
    byte byteNum1 = (byte) (src & 0xFF);
    byte byteNum0 = (byte) ((src >> 8) & 0xFF);

    return new byte[]{byteNum1, byteNum0};
  }

  public static Bitmap scaleBitmap(Bitmap origianlBitmap) {
    // 최대 높이 or 넓이를 720으로 설정
    int maxPixel = 720;
    int width = origianlBitmap.getWidth();
    int height = origianlBitmap.getHeight();

    // Only the longer side is capped at 720 and the other is scaled to match, e.g. 1440x1080
    // becomes 720x540; the float product is truncated to int.
    if (width > height) {
      if (maxPixel < width) {
        height *= ((float) maxPixel) / width;
        width = maxPixel;
      }
    } else {
      if (maxPixel < height) {
        width *= ((float) maxPixel) / height;
        height = maxPixel;
      }
    }

    Bitmap scaleBitmap = Bitmap.createScaledBitmap(origianlBitmap, width, height, true);

    return scaleBitmap;
  }

  private void writeBitmap(FileOutputStream fos, byte[] imageBinary, int width, int height) {
    try {
      setImageData(imageBinary, width, height);

      // Each writer logs its own errors, so later sections are still written after an earlier one
      // fails.
      writeFileHeader(fos);
      writeInfoHeader(fos);
      writePixels(fos);
    } catch (Exception e) {
      Logger2.logException(e);
    }
  }

  private void writeFileHeader(FileOutputStream fos) {
    try {
      fos.write(signature);
      fos.write(intToBytes4(fileSize));
      fos.write(intToBytes2(reserved1));
      fos.write(intToBytes2(reserved2));
      fos.write(intToBytes4(dataOffset));
    } catch (Exception e) {
      Logger2.logException(e);
    }
  }

  private void writeInfoHeader(FileOutputStream fos) {
    try {
      fos.write(intToBytes4(headerSize));
      fos.write(intToBytes4(width));
      fos.write(intToBytes4(height));
      fos.write(intToBytes2(planes));
      fos.write(intToBytes2(bitCount));
      fos.write(intToBytes4(compression));
      fos.write(intToBytes4(imageSize));
      fos.write(intToBytes4(xPelsPerMeter));
      fos.write(intToBytes4(yPelsPerMeter));
      fos.write(intToBytes4(colorsUsed));
      fos.write(intToBytes4(colorsImportant));

      fos.write(palette);
    } catch (Exception e) {
      Logger2.logException(e);
    }
  }

  private void writePixels(FileOutputStream fos) {
    try {
      // BMP 는 아래 행부터 기록한다
      for (int i = height; i > 0; i--) {
        // Writes row i-1. With rowSize 48 and height 100, bytes 4752 to 4799 go first. A short
        // array stops the loop and leaves a partial file.
        for (int j = rowSize * (i - 1); j < rowSize * (i - 1) + rowSize; j++) {
          fos.write(pixelData[j] & 0xFF);
        }
      }
    } catch (Exception e) {
      Log.e("BMPFile", e.toString());
    }
  }

  public void write(FileOutputStream fos, byte[] imageBinary, int width, int height) {
    try {
      writeBitmap(fos, imageBinary, width, height);
    } catch (Exception e) {
      Logger2.logException(e);
    }
  }
}
