/*
 * Helpers for app-wide tasks: clearing the activity stack, checking the app's own signing
 * signature, and reporting the last payment request that did not finish normally, with options to
 * share or delete it. It also renders a View to a Bitmap and writes a Bitmap to a file as packed
 * one-bit pixels. For the file, pixels are thresholded into a 0/1 byte per pixel with each row
 * padded to a multiple of 32, packed eight to a byte, and then written by BmpWriter. The pending
 * request is kept as JSON under the "LAST_REQUEST_JSON" preference key, and the dialog and its
 * buttons read or clear that key.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

import app.cardreader.ImmersiveModeHelper;
import app.cardreader.RealmDataFixer;
import kr.co.welbenia.andagent.app.activity.BaseActivity;
import kis.app.BmpWriter;
import kis.app.DialogUtils;
import kis.app.PrefsUtils;
import logging.Logger2;

public abstract class AppUtils {

  /**
   * Activity 스택을 모두 종료
   */
  public static void finishAllActivities(final Activity act) {
    // finishAffinity finishes this activity and the activities below it in the current task that
    // share its affinity, so one call clears the stack.
    act.finishAffinity();
  }

  /**
   * Returns true at once in debug mode; otherwise the first signing signature's hashCode must
   * equal the number decoded from a fixed string, and a missing signature or any exception gives
   * false.
   */
  public static boolean verifySignature(Context context) {
    if (RealmDataFixer.isDebugMode()) {
      return true;
    }
    PackageManager packageManager = null;
    packageManager = context.getPackageManager();
    PackageInfo packageInfo;
    try {
      packageInfo = packageManager.getPackageInfo(context.getPackageName(),
          PackageManager.GET_SIGNATURES);
      Signature[] signatures = packageInfo.signatures;
      if (signatures.length > 0) {
        // If the decoded text is not a valid int, parseInt throws, and the catch below turns that
        // into false.
        String scode = substitutionDecode("PIJ0OK33J0");
        int ncode = Integer.parseInt(scode);
        if (signatures[0].hashCode() != ncode) {
          return false;
        }
      } else {
        return false;
      }
    } catch (Exception e) {
      return false;
    }
    return true;
  }

  /**
   * 마지막 요청이 정상 처리되지 않았으면 거래 내용(단말기번호 일부 숨김)을 보여주고 공유/삭제를 선택하게 한다
   */
  public static void showUncheckedTransactions(Activity parent) {
    // For a BaseActivity parent this only logs a trace and shows no dialog.
    if (parent instanceof BaseActivity) {
      Logger2.trace("checkUncheckedTransaction");
    } else {
      // The default empty string means no pending request, so no lines are added and no dialog is
      // shown.
      String tid = PrefsUtils.getString2(parent, "LAST_REQUEST_JSON", "");
      StringBuffer tmpMsg = new StringBuffer();
      try {
        if (tid.length() > 0) {
          AppLog.d("Utils", "== 비정상 거래 건 : " + tid);
          JSONObject json = new JSONObject(tid);
          tmpMsg.append(String.format("- 종류 : %s", json.getString("TYPE"))).append("\n");
          tmpMsg.append(String.format("- 금액 : %s", json.getString("AMOUNT"))).append("\n");
          String catNo = json.getString("CATID");
          // Only 8-character numbers are masked: "12345678" becomes "12****78". Numbers of any
          // other length are shown as they are.
          if (catNo.length() == 8) {
            catNo = catNo.substring(0, 2) + "****" + catNo.substring(6, 8);
          }
          tmpMsg.append(String.format("- 단말기번호  : %s", catNo)).append("\n");
          tmpMsg.append(String.format("- 카드빈  : %s", json.getString("BIN"))).append("\n");
          tmpMsg.append(String.format("- 결제일시  : %s", json.getString("DATETIME")));
        }
      } catch (JSONException e) {
        // A malformed record keeps its stored value, so it is read again on the next call, and any
        // lines already appended are still shown.
        e.printStackTrace();
      } catch (Exception ignored) {
        ignored.printStackTrace();
        // Any other failure clears the stored request, so it is not retried.
        PrefsUtils.putString2(parent, "LAST_REQUEST_JSON", "");
      }

      try {
        ImmersiveModeHelper.dismissCountdown();
        // The dialog opens only if at least one line was appended.
        if (tmpMsg.toString().length() > 1) {
          DialogUtils.showCenteredDialog(parent, "승인이 정상적이지 않은 거래건이 있습니다.\n아래 메시지를 대리점에 문의하세요\n\n" +
                  tmpMsg, "공유", view -> {
                AppUtils.shareUncheckedTransaction(tmpMsg, parent, view);
              },
              "삭제",
              view -> deleteLastRequest(parent, view));
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Writes one byte per pixel into binArr: 0 when the weighted gray value is below 128, and 1
   * otherwise. Each row is then filled with 1s up to the padded width, so rows stay aligned for
   * packBits.
   */
  private static void toMonoPixels(Bitmap orgBitmap, int width, int height, byte[] binArr, int padding) {
    int grayScale;
    int pixel;
    byte b;
    int idx = 0;
    for (int y = 0; y < height; y++) {
      try {
        for (int x = 0; x < width; x++, idx++) {
          pixel = orgBitmap.getPixel(x, y);
          // Uses the 0.299/0.587/0.114 luma weights. Pure red gives about 76, which is below 128,
          // so it becomes 0.
          grayScale = (int) (((double) Color.red(pixel) * 0.299) + ((double) Color.green(pixel) * 0.587) + ((double) Color.blue(pixel) * 0.114));
          if (grayScale < 128) {
            b = (byte) (0);
          } else {
            b = (byte) (1);
          }
          binArr[idx] = b;
        }
        // With width 100 and padding 128, entries 100 to 127 of the row are set to 1.
        if (padding > width) {
          for (int j = width; j < padding; j++) {
            binArr[idx++] = 1;
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
        break;
      }
    }

  }

  /**
   * Packs eight 0/1 bytes into one byte, with the first pixel in the most significant bit.
   * binArr's length must be a multiple of 8, or binArr[i + j] goes out of bounds.
   */
  private static void packBits(byte[] binArr, byte[] packedBinary) {
    int idx = 0, n = binArr.length;
    byte tmpByte = 0;
    for (int i = 0; i < n; i += 8) {
      tmpByte = binArr[i];
      for (int j = 1; j < 8; j++) {
        tmpByte <<= 1;
        tmpByte |= binArr[i + j];
      }
      packedBinary[idx++] = tmpByte;
    }
  }

  /**
   * The view must already be laid out, because a zero width or height makes Bitmap.createBitmap
   * throw. The background, or white when there is none, is drawn first so the content has a fill
   * underneath.
   */
  public static Bitmap captureView(View view) {
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(),
        view.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    Drawable bgDrawable =view.getBackground();
    if (bgDrawable!=null)
      bgDrawable.draw(canvas);
    else
      canvas.drawColor(Color.WHITE);
    view.draw(canvas);
    return bitmap;
  }

  /**
   * Returns -1 when the package lookup fails.
   */
  public static int getVersionCode(Context context) {
    try {
      PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      return pInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      return -1;
    }
  }

  /**
   * Returns false when the package lookup fails.
   */
  public static boolean isDebuggable(Context context) {
    PackageManager pm = context.getPackageManager();
    boolean debuggable = false;
    try {
      debuggable = (0 != (pm.getApplicationInfo(context.getPackageName(), 0).flags & ApplicationInfo.FLAG_DEBUGGABLE));
    } catch (PackageManager.NameNotFoundException e) {
    }
    return debuggable;
  }

  private static void shareText(StringBuffer tmpMsg, Activity parent) {
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_SEND);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra(Intent.EXTRA_TEXT, "승인이 정상적이지 않은 거래건\n\n" + "[[내용]]\n\n" + tmpMsg);
    intent.setType("text/plain");
    parent.startActivity(Intent.createChooser(intent, "메시지 보내기"));
  }

  /**
   * The dialog is dismissed first, and the share chooser is posted to this thread's Handler, so it
   * starts after the current click callback returns.
   */
  private static void shareUncheckedTransaction(StringBuffer tmpMsg, Activity parent, View view) {
    DialogUtils.dismissDialog();
    new Handler().post(() -> {
      shareText(tmpMsg, parent);
    });
  }

  private static void deleteLastRequest(Activity parent, View view) {
    DialogUtils.dismissDialog();
    PrefsUtils.putString2(parent, "LAST_REQUEST_JSON", "");
  }

  /**
   * For example, "1234567" becomes "1,234,567" (grouping follows the default locale). An empty
   * string is returned unchanged, and non-numeric text throws NumberFormatException.
   */
  public static String formatAmount(String amount) {
    if (1 <= amount.length()) {
      long number = Long.parseLong(amount);
      amount = (new DecimalFormat("###,###")).format(number);
    }
    return amount;
  }

  /**
   * Example: width 100 and height 50 give rows of (100+31)/32*32 = 128 entries, so 6400 bytes
   * unpacked and 800 bytes packed. Returns false only when the file cannot be created or opened.
   */
  public static boolean saveBitmapAsImage(Bitmap orgBitmap, String fileName) {
    int width = orgBitmap.getWidth();
    int height = orgBitmap.getHeight();
    int monochromeArrSize = (width + 31) / 32;
    monochromeArrSize *= 32;
    monochromeArrSize *= height;
    byte[] monochromeBuff = new byte[monochromeArrSize];
    // 이전안에서 만들어진 monochromeArrSize 를 다시 할당한다.
    monochromeArrSize = monochromeArrSize / 8;

    // After the division above, monochromeArrSize holds the packed length, which is one eighth of
    // the unpacked size.
    byte[] packedBinary = new byte[monochromeArrSize];
    // 비트맵을 바이너리로 변환함
    toMonoPixels(orgBitmap, width, height, monochromeBuff, (width + 31) / 32 * 32);
    // 바이너리 0/1 => binary
    packBits(monochromeBuff, packedBinary);
    BmpWriter bp = new BmpWriter();
    FileOutputStream out = null;
    File targetFile = null;
    targetFile = new File(fileName);
    try {
      targetFile.createNewFile();
      out = new FileOutputStream(targetFile);

    } catch (IOException e) {
      e.printStackTrace();
      return false;
    }
    // The stream is opened only in the try above, so write runs only after the open succeeded. A
    // close failure is logged and still returns true.
    bp.write(out, packedBinary, width, height);
    try {
      out.close();
    } catch (Exception e) {
      e.printStackTrace();
    }

    return true;
  }

  /**
   * Each input character is looked up by its position in substitution, and the character at that
   * position in source is taken. The output always has 10 characters, and unused slots stay '\0'.
   * Input longer than 10, or a character not in substitution, throws.
   */
  public static String substitutionDecode(String value) {
    String source =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-";
    String substitution = "-Q9A8ZWS7XEDC6RFVT5GBY4HNU3J2MI1KO0LP";
    char[] target = new char[10];
    for (int i = 0; i < value.length(); i++) {
      target[i] =
          source.charAt(substitution.indexOf(value.charAt(i)));
    }
    return new String(target);
  }
}
