/*
 * Holds one merchant's settings as a Realm object keyed by companyNo: business identity strings,
 * terminal values, and the defaults for no-signature payment, service charge and tax. The
 * constructor first lets a Realm proxy inject its context and then writes those defaults through
 * the setters, so a managed copy and a plain object start with the same values. Values are read
 * through the getters, which implement the generated proxy interface, and written through the
 * setters; toString reads every value it prints through those getters.
 */
package app.receipt;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.app_receipt_CompanyRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class Company extends RealmObject implements app_receipt_CompanyRealmProxyInterface {
    // 사업자번호 biz_no
    public String bizNo;
    // 다운로드 비밀번호
    public String downloadPw;
    // 밴사 serial_num
    public String serialNum;
    // 회사키(웹) company_no
    @PrimaryKey
    public int companyNo;
    // 유저 키 user_no
    public int userNo;
    // 밴사 가맹점ID cat_id
    public String catId;
    // 밴사 working key working_key
    public String workingKey;
    // 사업자명  biz_name
    public String bizName;
    // 사업장 주소 biz_addr
    public String bizAddr;
    // 제품이름 chip_name
    public String chipName;

    // 전화번호
    public String telNo;

    // 대리점전화번호
    public String agencyTelephoneNumber;

    // 무서명결제 사용 유무
    public boolean nosignUse;

    // 무서명결제 한도
    public int nosignAmount;

    // 봉사료 사용 유무
    public boolean serviceTrue;

    // 봉사료 타입
    public int serviceType;

    // 봉사료 퍼센트
    public int servicePercent;

    // 봉사료 금액
    public int serviceAmount;

    /**
     * Starts at 0 from the constructor; it is an int, not a boolean, and its setter stores any
     * value as given.
     */
    public int exemptedTaxpayer;

    /**
     * Starts at 10 from the constructor, the same default as servicePercent; the setter applies no
     * range check, so 0, negatives or values over 100 are kept as given.
     */
    public int taxRatePercent;

    // 부가세 정산 타입
    public int taxAddType;

    // 비고
    public String remark;

    /**
     * bizNo, downloadPw, serialNum, catId, workingKey, bizName, bizAddr, chipName and telNo get no
     * default, so on a fresh object they stay null and toString prints, for example, bizNo='null';
     * companyNo and userNo stay 0.
     */
    public Company() {
        // Runs only when this object is a proxy, and it comes before the setter calls below so
        // that those calls act on a proxy whose context is already in place.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // agencyTelephoneNumber and remark are the only strings given a default, both "", so their
        // getters return "" rather than null on a new object.
        setAgencyTelephoneNumber("");

        // No-signature payment is on by default, with a limit of 50000 that getNosignAmount() returns.
        setNosignUse(true);
        setNosignAmount(50000);

        // The service charge starts off with type 0 and amount 0, but servicePercent is still
        // preset to 10, so getServicePercent() reads 10 even while serviceTrue is false.
        setServiceTrue(false);
        setServiceType(0);
        setServicePercent(10);
        setServiceAmount(0);

        setRemark("");

        // Tax defaults are exemptedTaxpayer 0, taxRatePercent 10 and taxAddType 0; none of these
        // setters checks its range.
        setExemptedTaxpayer(0);
        setTaxRatePercent(10);

        setTaxAddType(0);
    }

    /**
     * Each getter returns its field and implements the generated proxy interface; toString reads
     * values through these getters rather than through the fields.
     */
    @Override
    public String getRemark() {
        return remark;
    }

    @Override
    public int getCompanyNo() {
        return companyNo;
    }

    @Override
    public int getUserNo() {
        return userNo;
    }

    @Override
    public String getBizName() {
        return bizName;
    }

    @Override
    public String getCatId() {
        return catId;
    }

    @Override
    public String getChipName() {
        return chipName;
    }

    @Override
    public String getWorkingKey() {
        return workingKey;
    }

    @Override
    public String getDownloadPw() {
        return downloadPw;
    }

    @Override
    public String getBizAddr() {
        return bizAddr;
    }

    @Override
    public String getTelNo() {
        return telNo;
    }

    @Override
    public String getAgencyTelephoneNumber() {
        return agencyTelephoneNumber;
    }

    @Override
    public boolean isNosignUse() {
        return nosignUse;
    }

    @Override
    public int getNosignAmount() {
        return nosignAmount;
    }

    @Override
    public boolean isServiceTrue() {
        return serviceTrue;
    }

    @Override
    public int getServiceType() {
        return serviceType;
    }

    @Override
    public int getServicePercent() {
        return servicePercent;
    }

    @Override
    public String getSerialNum() {
        return serialNum;
    }

    @Override
    public int getServiceAmount() {
        return serviceAmount;
    }

    @Override
    public int getTaxAddType() {
        return taxAddType;
    }

    /**
     * remark is the only field left out of this text, and string fields that were never set appear
     * as 'null' inside the quotes, for example serialNum='null' on a fresh object.
     */
    @Override
    public String toString() {
        return "Company{" +
                "company_no=" + getCompanyNo() +
                ", bizNo='" + getBizNo() + '\'' +
                ", downloadPw='" + getDownloadPw() + '\'' +
                ", serialNum='" + getSerialNum() + '\'' +
                ", user_no=" + getUserNo() +
                ", catId='" + getCatId() + '\'' +
                ", workingKey='" + getWorkingKey() + '\'' +
                ", bizName='" + getBizName() + '\'' +
                ", bizAddr='" + getBizAddr() + '\'' +
                ", chipName='" + getChipName() + '\'' +
                ", telNo='" + getTelNo() + '\'' +
                ", agencyTelephoneNumber='" + getAgencyTelephoneNumber() + '\'' +
                ", nosign_use=" + isNosignUse() +
                ", nosign_amount=" + getNosignAmount() +
                ", service_true=" + isServiceTrue() +
                ", service_type=" + getServiceType() +
                ", service_percent=" + getServicePercent() +
                ", service_amount=" + getServiceAmount() +
                ", exempted_taxpayer=" + getExemptedTaxpayer() +
                ", tax_rate_percent=" + getTaxRatePercent() +
                ", tax_add_type=" + getTaxAddType() +
                '}';
    }

    @Override
    public String getBizNo() {
        return bizNo;
    }

    @Override
    public int getExemptedTaxpayer() {
        return exemptedTaxpayer;
    }

    @Override
    public int getTaxRatePercent() {
        return taxRatePercent;
    }

    /**
     * Setters store the argument unchanged, null included; none validates its input or updates any
     * other field.
     */
    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setAgencyTelephoneNumber(String agencyTelephoneNumber) {
        this.agencyTelephoneNumber = agencyTelephoneNumber;
    }

    public void setBizAddr(String bizAddr) {
        this.bizAddr = bizAddr;
    }

    public void setBizName(String bizName) {
        this.bizName = bizName;
    }

    public void setBizNo(String bizNo) {
        this.bizNo = bizNo;
    }

    public void setCatId(String catId) {
        this.catId = catId;
    }

    public void setChipName(String chipName) {
        this.chipName = chipName;
    }

    public void setCompanyNo(int companyNo) {
        this.companyNo = companyNo;
    }

    public void setTelNo(String telNo) {
        this.telNo = telNo;
    }

    public void setUserNo(int userNo) {
        this.userNo = userNo;
    }

    public void setWorkingKey(String workingKey) {
        this.workingKey = workingKey;
    }

    public void setDownloadPw(String downloadPw) {
        this.downloadPw = downloadPw;
    }

    public void setExemptedTaxpayer(int exemptedTaxpayer) {
        this.exemptedTaxpayer = exemptedTaxpayer;
    }

    /**
     * Accepts any int, 0 and negatives included; the constructor's 50000 remains until this is
     * called.
     */
    public void setNosignAmount(int nosignAmount) {
        this.nosignAmount = nosignAmount;
    }

    public void setNosignUse(boolean nosignUse) {
        this.nosignUse = nosignUse;
    }

    public void setSerialNum(String serialNum) {
        this.serialNum = serialNum;
    }

    public void setServiceAmount(int serviceAmount) {
        this.serviceAmount = serviceAmount;
    }

    /**
     * No range check: the constructor's default of 10 stays until replaced, and any int passed
     * here is stored as given.
     */
    public void setServicePercent(int servicePercent) {
        this.servicePercent = servicePercent;
    }

    public void setServiceTrue(boolean serviceTrue) {
        this.serviceTrue = serviceTrue;
    }

    public void setServiceType(int serviceType) {
        this.serviceType = serviceType;
    }

    public void setTaxAddType(int taxAddType) {
        this.taxAddType = taxAddType;
    }

    public void setTaxRatePercent(int taxRatePercent) {
        this.taxRatePercent = taxRatePercent;
    }
}
