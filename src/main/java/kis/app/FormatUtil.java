package kis.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import app.payment.CompanyInfo;
import app.receipt.Company;
import app.receipt.Item;
import app.receipt.Receipt;
import io.realm.Realm;
import logging.Logger2;

/**
 * Amount text, the current company as CompanyInfo, receipt images and the app-to-app result of a
 * stored receipt. Thousands separators: app.util.AppUtils.formatAmount.
 */
public abstract class FormatUtil {

  /** "1,234" gives "1234"; spaces are dropped too. */
  public static String removeCommas(String text) {
    if (text == null) {
      return "";
    }
    return text.replace(",", "").trim();
  }

  /**
   * An amount sent as text, with or without separators. Text that is no whole number ("", "null",
   * "12a") gives 0.
   */
  public static int parseAmount(String text) {
    try {
      return Integer.parseInt(removeCommas(text));
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  /**
   * The company the user works with (Item with sequence number 1, the user, holds its company_no as quantity) as the
   * CompanyInfo the reader connector takes; the fields are filled the way
   * CompanyDbHelper.saveCompany stored them. Without a current company the CompanyInfo stays empty.
   */
  public static CompanyInfo loadStore(Context context, Realm realm) {
    CompanyInfo info = new CompanyInfo();
    Item user = realm.where(Item.class).equalTo("sequenceNo", 1).findFirst();
    if (user == null) {
      return info;
    }
    Company company = realm.where(Company.class).equalTo("company_no", user.getQuantity()).findFirst();
    if (company == null) {
      return info;
    }
    info.setBizNo(company.getCatId());
    info.setDownloadPw(company.getBizName());
    info.setPhone(company.getBizAddr());
    info.setSerialNum(company.getChipName());
    info.setAddress(company.getTelNo());
    info.setRemark(company.getAgencyTelephoneNumber());
    return info;
  }

  /** The bitmap as Base64 text of its PNG bytes (no line breaks). */
  public static String bitmapToString(Bitmap bitmap) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
  }

  /**
   * Stores the bitmap as a JPEG in the shared image collection and returns its content Uri, or
   * null when it could not be stored.
   */
  public static Uri saveToGallery(Context context, String fileName, String title, Bitmap bitmap) {
    ContentResolver resolver = context.getContentResolver();
    ContentValues values = new ContentValues();
    String displayName = fileName.startsWith("/") ? fileName.substring(1) : fileName;
    values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
    values.put(MediaStore.Images.Media.TITLE, title);
    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
    Uri uri = null;
    try {
      uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
      if (uri == null) {
        return null;
      }
      try (OutputStream out = resolver.openOutputStream(uri)) {
        if (out == null || !bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
          resolver.delete(uri, null, null);
          return null;
        }
      }
      return uri;
    } catch (Exception e) {
      Logger2.logException(e);
      if (uri != null) {
        resolver.delete(uri, null, null);
      }
      return null;
    }
  }

  /** The app-to-app result of a stored (successful) payment, in the out* names of the replies. */
  public static HashMap toResultMap(Receipt receipt) {
    HashMap<String, String> map = new HashMap<>();
    map.put("uuid", receipt.getCustomerUuid());
    map.put("outReplyCode", "0000");
    map.put("outDisplayMsg", receipt.getTradeType());
    map.put("inCatId", receipt.getCatId());
    map.put("inTranAmt", String.valueOf(receipt.getTotalAmount()));
    map.put("inVatAmt", String.valueOf(receipt.getTax()));
    map.put("inSvcAmt", String.valueOf(receipt.getService()));
    map.put("inTaxFreeAmt", String.valueOf(receipt.getTaxFree()));
    map.put("inInstallment", receipt.getInstallment());
    map.put("outAuthNo", receipt.getApprovalNo());
    map.put("outAuthDate", receipt.getTranDate());
    map.put("outApprovalNo", receipt.getApprovalNo());
    map.put("outApprovalDate", receipt.getTranDate());
    map.put("outTranDateTime", receipt.getTranDateWithTime());
    map.put("outIssuerCode", receipt.getCardIssuerCode());
    map.put("outIssuerName", receipt.getCardIssuerName());
    map.put("outAccepterCode", receipt.getCardAccepterCode());
    map.put("outAccepterName", receipt.getCardAccepterName());
    map.put("outMerchantRegNo", receipt.getCardMerchantRegNo());
    map.put("outCardNo", receipt.getCardNo());
    map.put("outJanAmt", String.valueOf(receipt.getJanAmt()));
    map.put("outAddedPoint", String.valueOf(receipt.getAddedPoint()));
    map.put("outUsablePoint", String.valueOf(receipt.getUsablePoint()));
    map.put("outTotalPoint", String.valueOf(receipt.getTotalPoint()));
    return map;
  }

  /** The same values as toResultMap, as extras of a result Intent. */
  public static Intent toResultIntent(Receipt receipt) {
    Intent intent = new Intent();
    for (Object entry : toResultMap(receipt).entrySet()) {
      Map.Entry e = (Map.Entry) entry;
      intent.putExtra((String) e.getKey(), (String) e.getValue());
    }
    return intent;
  }
}
