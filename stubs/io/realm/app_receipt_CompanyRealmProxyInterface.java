// Stand-in for Realm Java: in-memory store. Stands in for the accessor interface Realm's annotation processor
// generates for the model app.receipt.Company; the in-memory store reads the model's fields directly.
package io.realm;

public interface app_receipt_CompanyRealmProxyInterface {
    String getRemark();
    int getCompanyNo();
    int getUserNo();
    String getBizName();
    String getCatId();
    String getChipName();
    String getWorkingKey();
    String getDownloadPw();
    String getBizAddr();
    String getTelNo();
    String getAgencyTelephoneNumber();
    boolean isNosignUse();
    int getNosignAmount();
    boolean isServiceTrue();
    int getServiceType();
    int getServicePercent();
    String getSerialNum();
    int getServiceAmount();
    int getTaxAddType();
    String getBizNo();
    int getExemptedTaxpayer();
    int getTaxRatePercent();
}
