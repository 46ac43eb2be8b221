package app.receipt;

import io.realm.RealmObject;
import io.realm.Z_2;
import io.realm.internal.RealmObjectProxy;

/**
 * Realm-persisted settings for one merchant. The constructor leaves these fields null until their
 * setters run: business number, download password, serial number, cat ID, working key, business
 * name, address, chip name and phone.
 */
public class Company extends RealmObject implements Z_2 {
    // 사업자번호 biz_no
    public String bizNo;
    // 다운로드 비밀번호
    public String downloadPw;
    // 밴사 serial_num
    public String serialNum;
    // 회사키(웹) company_no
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

    public int exemptedTaxpayer;

    public int taxRatePercent;

    // 부가세 정산 타입
    public int taxAddType;

    // 비고
    public String remark;

    public Company() {
        // This must run before any setter below. On a Realm proxy the setters write through the
        // injected object context, so that context has to exist first.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // The agency number starts empty rather than null, so it prints as '' in toString.
        setAgencyTelephoneNumber("");

        // No-signature payment is on by default, with a limit of 50000 that k() returns.
        setNosignUse(true);
        setNosignAmount(50000);

        // Service charge starts off. The 10 percent rate is preset so switching it on already has
        // a value, and the fixed amount starts at 0.
        setServiceTrue(false);
        setServiceType(0);
        setServicePercent(10);
        setServiceAmount(0);

        setRemark("");

        // Both tax fields are plain ints, starting at 0 and a 10 percent rate.
        setExemptedTaxpayer(0);
        setTaxRatePercent(10);

        setTaxAddType(0);
    }

    /**
     * These accessors implement the interface. toString reads through them rather than the fields,
     * so a Realm proxy reports its stored values.
     */
    @Override
    public String N() {
        return remark;
    }

    @Override
    public int a() {
        return companyNo;
    }

    @Override
    public int b() {
        return userNo;
    }

    @Override
    public String A() {
        return bizName;
    }

    @Override
    public String c() {
        return catId;
    }

    @Override
    public String J() {
        return chipName;
    }

    @Override
    public String H() {
        return workingKey;
    }

    @Override
    public String f() {
        return downloadPw;
    }

    @Override
    public String i() {
        return bizAddr;
    }

    @Override
    public String h() {
        return telNo;
    }

    @Override
    public String Y() {
        return agencyTelephoneNumber;
    }

    @Override
    public boolean q() {
        return nosignUse;
    }

    @Override
    public int k() {
        return nosignAmount;
    }

    @Override
    public boolean t0() {
        return serviceTrue;
    }

    @Override
    public int p0() {
        return serviceType;
    }

    @Override
    public int r() {
        return servicePercent;
    }

    @Override
    public String s0() {
        return serialNum;
    }

    @Override
    public int v0() {
        return serviceAmount;
    }

    @Override
    public int l() {
        return taxAddType;
    }

    /**
     * Fields that were never set print as null. The remark is not included in this output.
     */
    @Override
    public String toString() {
        return "Company{" +
                "company_no=" + a() +
                ", bizNo='" + I() + '\'' +
                ", downloadPw='" + f() + '\'' +
                ", serialNum='" + s0() + '\'' +
                ", user_no=" + b() +
                ", catId='" + c() + '\'' +
                ", workingKey='" + H() + '\'' +
                ", bizName='" + A() + '\'' +
                ", bizAddr='" + i() + '\'' +
                ", chipName='" + J() + '\'' +
                ", telNo='" + h() + '\'' +
                ", agencyTelephoneNumber='" + Y() + '\'' +
                ", nosign_use=" + q() +
                ", nosign_amount=" + k() +
                ", service_true=" + t0() +
                ", service_type=" + p0() +
                ", service_percent=" + r() +
                ", service_amount=" + v0() +
                ", exempted_taxpayer=" + S() +
                ", tax_rate_percent=" + U() +
                ", tax_add_type=" + l() +
                '}';
    }

    @Override
    public String I() {
        return bizNo;
    }

    @Override
    public int S() {
        return exemptedTaxpayer;
    }

    @Override
    public int U() {
        return taxRatePercent;
    }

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
