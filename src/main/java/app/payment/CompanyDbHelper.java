/*
 * Stores and repairs merchant company records in a Realm database, using Item rows as the app's
 * user record. findCompany and saveCompany locate a company by business number, download password
 * and serial number. saveCompany updates that record or inserts one with the next company number.
 * fixRealmData leaves one user with sequence number 1, one company per cat id and receipts
 * pointing at the surviving company numbers, then makes the user's current company (kept in the
 * Item quantity) one that exists. Every write runs in its own begin/commit transaction on the
 * Realm passed in.
 */
package app.payment;

import app.receipt.Company;
import app.receipt.Item;
import app.receipt.Receipt;

import io.realm.Realm;
import io.realm.RealmResults;

import kis.app.DebugLog;

import logging.Logger2;

import java.util.Hashtable;
import java.util.Set;

public abstract class CompanyDbHelper {
  /**
   * Returns the first company whose three key fields all equal the arguments, or null when none
   * matches; it only reads, so no transaction is opened.
   */
  public static Company findCompany(Realm realm, String bizNo,
      String downloadPw, String serialNum) {
    return realm.where(Company.class)
      .equalTo("bizNo", bizNo)
      .equalTo("downloadPw", downloadPw)
      .equalTo("serialNum", serialNum)
      .findFirst();
  }

  // Keeps a single user object, removes companies duplicated by cat id and repairs the references to them.
  public static void fixRealmData(Realm realm) {
    RealmResults<Item> allUsers = realm.where(Item.class).findAll();
    RealmResults<Company> allCompanies = realm.where(Company.class).findAll();

    DebugLog.debug("REALM:"+allUsers.size()+" users / "+allCompanies.size()+" companies");

    if (allUsers.size()>1) {
        realm.beginTransaction();
        for (int k=allUsers.size()-1;k>=1;k--) { // from the end: the live results shrink as rows go
            Item rc = allUsers.get(k);
            if (rc!=null) {
                rc.deleteFromRealm();
            }
        }
        realm.commitTransaction();
    }

    // Re-queried after the deletes; when no Item exists at all the method returns here and no
    // company or receipt is repaired.
    RealmResults<Item> users = realm.where(Item.class).findAll();
    if (users.size()<1) {
        DebugLog.debug("REALM:CANNOT FIND USER OBJECT");
        return;
    }

    Item user = users.get(0);
    // A user whose sequence number is not 1 is replaced by a new row with sequence number 1 and
    // current company 1, matching the user number 1 given to every company below; a stored user
    // numbered 3, for example, is deleted and a user numbered 1 inserted.
    if (user.getSequenceNo()!=1) {
        realm.beginTransaction(); // delete this and add new
        user.deleteFromRealm();
        realm.commitTransaction();

        user = new Item();
        user.setSequenceNo(1);
        user.setQuantity(1);

        realm.beginTransaction();
        user = realm.copyToRealm(user); // the stored copy: the current company is set on it below
        realm.commitTransaction();

        users = realm.where(Item.class).findAll();
        DebugLog.debug("REALM:ADDED USER OBJECT");
    }

    // Maps each cat id to the first company seen with it, so later duplicates drop out; cat ids A,
    // A and B give two entries, and the size check below compares 2 with 3. Hashtable rejects null
    // keys, so a null cat id throws NullPointerException here.
    Hashtable<String,Company> companyHash = new Hashtable<>();
    for (int k=0;k<allCompanies.size();k++) {
        Company cc = allCompanies.get(k);
        String cat_id = cc.getCatId();
        if (!companyHash.containsKey(cat_id))
            companyHash.put(cat_id,cc);
    }

    if (companyHash.size()!=allCompanies.size()) {
        // fix redundant records
        DebugLog.debug("REALM:FIXING REDUNDANT COMPANIES");

        // Putting a new value under a key that already exists is not a structural change, so the
        // key set can be iterated while its values are replaced.
        Set<String> companyKeys = companyHash.keySet();
        for (String companyKey : companyKeys) {
            Company old_value = companyHash.get(companyKey);

            // The copies are unmanaged, so they stay readable after every stored company is
            // deleted below and can then be inserted again.
            Company cc = new Company();	// make a copy
            cc.setBizAddr(old_value.getBizAddr());
            cc.setBizName(old_value.getBizName());
            cc.setBizNo(old_value.getBizNo());
            cc.setCatId(old_value.getCatId());
            cc.setChipName(old_value.getChipName());
            cc.setCompanyNo(old_value.getCompanyNo());
            cc.setDownloadPw(old_value.getDownloadPw());
            cc.setNosignAmount(old_value.getNosignAmount());
            cc.setNosignUse(old_value.isNosignUse());
            cc.setSerialNum(old_value.getSerialNum());
            cc.setServiceAmount(old_value.getServiceAmount());
            cc.setServicePercent(old_value.getServicePercent());
            cc.setServiceTrue(old_value.isServiceTrue());
            cc.setServiceType(old_value.getServiceType());
            cc.setTelNo(old_value.getTelNo());
            cc.setAgencyTelephoneNumber(old_value.getAgencyTelephoneNumber());
            cc.setRemark(old_value.getRemark());
            cc.setUserNo(1);							// fix the corresponding user no
            cc.setWorkingKey(old_value.getWorkingKey());

            // The tax fields are copied only when the Realm schema version is above 0; at version
            // 0 the copies keep their defaults.
            if (realm.getVersion()>0) {
                cc.setExemptedTaxpayer(old_value.getExemptedTaxpayer());
                cc.setTaxRatePercent(old_value.getTaxRatePercent());
                cc.setTaxAddType(old_value.getTaxAddType());
            }

            companyHash.put(companyKey, cc);	// replaces the old value
        }

        // The delete and the reinsert are separate transactions, so between the two commits no
        // company is stored.
        realm.beginTransaction();
        realm.where(Company.class).findAll().deleteAllFromRealm();	// delete all companies
        realm.commitTransaction();

        realm.beginTransaction();
        for (String companyKey : companyKeys) {
            Company cc = companyHash.get(companyKey);
            realm.copyToRealm(cc);
        }
        realm.commitTransaction();

        // replace the company numbers in all receipt records
        RealmResults<Receipt> allReceipts = realm.where(Receipt.class).findAll();
        // Receipts are matched by cat id. company_no is set to the surviving company's number, and
        // only receipts that differ are written.
        for (int k=0;k<allReceipts.size();k++) {
            Receipt rc = allReceipts.get(k);
            String cat_id = rc.getCatId();
            // Receipts whose cat id has no surviving company keep their number, and each changed
            // receipt is written in its own transaction.
            if (companyHash.containsKey(cat_id)) {
                Company old_c = companyHash.get(cat_id);
                if (rc.getCompanyNo()!=old_c.getCompanyNo()) {
                    realm.beginTransaction();
                    rc.setCompanyNo(old_c.getCompanyNo());
                    DebugLog.debug("REALM:CHANGE "+rc.toString()+" COMPANY_NO = "+old_c.getCompanyNo());
                    realm.commitTransaction();
                }
            }
        }

        // Re-queried so the loop below works on the reinserted companies, not the deleted ones.
        allCompanies = realm.where(Company.class).findAll();
    }

    // The loop gives every company the user's sequence number and checks whether the current
    // company number still exists.
    int currentCompany = user.getQuantity();
    boolean isReady = false;
    for (int k=0;k<allCompanies.size();k++) {
        Company cc = allCompanies.get(k);
        if (cc.getUserNo()!=user.getSequenceNo()) {
            realm.beginTransaction();
            cc.setUserNo(user.getSequenceNo());
            DebugLog.debug("REALM:CHANGE "+cc.getBizName()+" USER_NO = "+user.getSequenceNo());
            realm.commitTransaction();
        }
        if (cc.getCompanyNo()==currentCompany)
            isReady = true;
    }
    // When the current number is gone the company at index 0 becomes current; a user whose
    // quantity is 3, with only companies 1 and 2 left, switches to one of them. With no companies
    // the quantity stays.
    if ((isReady==false)&&(allCompanies.size()>0)) {
        // current company number may not exist any longer
        DebugLog.debug("REALM:CHANGING USER CURRENT COMPANY NO");
        Company cc = allCompanies.get(0);
        realm.beginTransaction();
        user.setQuantity(cc.getCompanyNo());
        realm.commitTransaction();
    }
}

  /**
   * Updates the company found by the three keys or inserts a new one. A new record gets the
   * highest company_no plus one, or 1 when none exist (the receipt lists skip 0); 4 gives 5.
   */
  public static Company saveCompany(Realm realm, String bizNo,
      String downloadPw, String serialNum, CompanyInfo companyInfo) {
    // max returns null on an empty table, leaving 1; the value is only used when a new record is
    // inserted.
    Number n = realm.where(Company.class).max("company_no");
    int companyNo = 1;
    if (n != null) {
      companyNo = n.intValue() + 1;
    }

    realm.beginTransaction();
    Company company = realm.where(Company.class)
      .equalTo("bizNo", bizNo)
      .equalTo("downloadPw", downloadPw)
      .equalTo("serialNum", serialNum)
      .findFirst();
    // An existing record keeps its key fields, company number and user number. CompanyInfo values
    // land in other Company fields: bizNo becomes the cat id, downloadPw the business name, phone
    // the address, serialNum the chip name and address the telephone number.
    if (company != null) {
      Logger2.logMessage("TransparentCardPaymentActivity | company update");
      company.setCatId(companyInfo.getBizNo());
      company.setBizName(companyInfo.getDownloadPw());
      company.setBizAddr(companyInfo.getPhone());
      company.setChipName(companyInfo.getSerialNum());
      company.setTelNo(companyInfo.getAddress());
      // The merchant download hands the working key on in the email field.
      company.setWorkingKey(companyInfo.getEmail());
      // A null remark is stored as an empty string, so the agency telephone number is never null
      // after a save.
      if (companyInfo.getRemark() == null) {
        company.setAgencyTelephoneNumber("");
      } else {
        company.setAgencyTelephoneNumber(companyInfo.getRemark());
      }

    } else {
      Logger2.logMessage("TransparentCardPaymentActivity | new company add");
      company = new Company();
      company.setUserNo(1);
      company.setCompanyNo(companyNo);
      company.setBizNo(bizNo);
      company.setDownloadPw(downloadPw);
      company.setSerialNum(serialNum);
      company.setCatId(companyInfo.getBizNo());
      company.setBizName(companyInfo.getDownloadPw());
      company.setBizAddr(companyInfo.getPhone());
      company.setChipName(companyInfo.getSerialNum());
      company.setTelNo(companyInfo.getAddress());
      // The merchant download hands the working key on in the email field.
      company.setWorkingKey(companyInfo.getEmail());
      if (companyInfo.getRemark() == null) {
        company.setAgencyTelephoneNumber("");
      } else {
        company.setAgencyTelephoneNumber(companyInfo.getRemark());
      }
    }

    // One call serves both branches and is committed with the field changes above.
    realm.copyToRealmOrUpdate(company);
    realm.commitTransaction();
    return company;
  }
}
