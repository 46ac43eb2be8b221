/*
 * Plain holder for the strings of one merchant download, filled through setters and read by
 * saveCompany. saveCompany stores them under other Company fields: bizNo becomes the cat id and
 * downloadPw the business name.
 */
package app.payment;

public class CompanyInfo {
    private String bizNo;
    private String downloadPw;
    private String phone;
    private String userName;
    private String address;
    private String serialNum;
    /**
     * saveCompany stores this as the company's working key.
     */
    private String email;
    /**
     * A null remark is saved as an empty agency telephone number.
     */
    private String remark;

    public String getRemark() {
        return remark;
    }

    public String getBizNo() {
        return bizNo;
    }

    public String getUserName() {
        return userName;
    }

    public String getSerialNum() {
        return serialNum;
    }

    public String getPhone() {
        return phone;
    }

    public String getDownloadPw() {
        return downloadPw;
    }

    public String getAddress() {
        return address;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setBizNo(String bizNo) {
        this.bizNo = bizNo;
    }

    public void setSerialNum(String serialNum) {
        this.serialNum = serialNum;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setDownloadPw(String downloadPw) {
        this.downloadPw = downloadPw;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
