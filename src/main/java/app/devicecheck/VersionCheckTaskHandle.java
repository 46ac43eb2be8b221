/*
 * Supplies fixed client and product identifiers, plus the serial number from the stored company
 * record, to VersionCheckResponse's request builders.
 */
package app.devicecheck;

import android.content.Context;

import java.util.Locale;

import app.receipt.Company;
import app.util.AppIdProvider;

public class VersionCheckTaskHandle {
    public final String clientId = "12";
    public final String productId = "1070";
    public final String checkVersion = String.format(Locale.KOREA, "", 70);
    public String serialNumber;

    public VersionCheckTaskHandle(Context context) {
        Company loadCompanyInfoFromDb = AppIdProvider.getCompany(context);
        // If there is no company record, serialNumber stays null.
        if (loadCompanyInfoFromDb != null) {
            serialNumber = loadCompanyInfoFromDb.getSerialNum();
        }
    }
}
