/*
 * Holds the identity values that DownloadResponse writes into requests: three passed in by the
 * caller and a serial number read from the stored company record.
 */
package app.devicecheck;

import android.content.Context;

import app.receipt.Company;
import app.util.AppIdProvider;

public class TransferConfig {
    public final String clientId;
    public final String productId;
    public final String checkVersion;
    public String serialNumber;

    public TransferConfig(Context context, String clientId, String productId, String checkVersion) {
        Company loadCompanyInfoFromDb = AppIdProvider.getCompany(context);
        this.clientId = clientId;
        this.productId = productId;
        this.checkVersion = checkVersion;
        // If no company record is found, serialNumber stays null.
        if (loadCompanyInfoFromDb != null) {
            serialNumber = loadCompanyInfoFromDb.getSerialNum();
        }
    }
}
