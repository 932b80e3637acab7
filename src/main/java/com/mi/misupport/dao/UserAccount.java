/*
 * Plain data holder for one user account's identity, tokens, profile details and support limits.
 * It is filled through its constructors or setters and read through getters that return the stored
 * references unchanged.
 */
package com.mi.misupport.dao;

public class UserAccount {
    private String userId;
    private String encryptedUserId;
    private String passToken;
    private String serviceToken;
    private String pSecurity;
    private String sSecurity;
    private String userName;
    private String avatarAddress;
    private String phone;
    private String email;
    private String nickName;
    private String idCardNum;
    /**
     * The Boolean and Integer wrappers stay null until set, which keeps unknown apart from false
     * or 0. Unboxing a null one into boolean or int throws NullPointerException.
     */
    private Boolean verifiedState;
    private Integer supportLimit;
    private Integer changLimit;
    private Integer changeInterval;

    /**
     * Being primitive, it starts false; no constructor sets it, only setHasLimitTips does.
     */
    private boolean hasLimitTips;

    /**
     * Leaves every field null and hasLimitTips false.
     */
    public UserAccount() {
    }

    /**
     * Sets only userId; everything else stays null until a setter runs.
     */
    public UserAccount(String userId) {
        this.userId = userId;
    }

    /**
     * Sets all sixteen object fields in declaration order, storing arguments as given with nulls
     * included; hasLimitTips stays false.
     */
    public UserAccount(String userId, String encryptedUserId, String passToken, String serviceToken, String pSecurity,
                       String sSecurity, String userName, String avatarAddress, String phone, String email,
                       String nickName, String idCardNum, Boolean verifiedState, Integer supportLimit,
                       Integer changLimit, Integer changeInterval) {
        this.userId = userId;
        this.encryptedUserId = encryptedUserId;
        this.passToken = passToken;
        this.serviceToken = serviceToken;
        this.pSecurity = pSecurity;
        this.sSecurity = sSecurity;
        this.userName = userName;
        this.avatarAddress = avatarAddress;
        this.phone = phone;
        this.email = email;
        this.nickName = nickName;
        this.idCardNum = idCardNum;
        this.verifiedState = verifiedState;
        this.supportLimit = supportLimit;
        this.changLimit = changLimit;
        this.changeInterval = changeInterval;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getEncryptedUserId() {
        return encryptedUserId;
    }

    public void setEncryptedUserId(String encryptedUserId) {
        this.encryptedUserId = encryptedUserId;
    }

    public String getPassToken() {
        return passToken;
    }

    public void setPassToken(String passToken) {
        this.passToken = passToken;
    }

    public String getServiceToken() {
        return serviceToken;
    }

    public void setServiceToken(String serviceToken) {
        this.serviceToken = serviceToken;
    }

    /**
     * The getter and setter names use PSecurity and SSecurity for the pSecurity and sSecurity
     * fields.
     */
    public String getPSecurity() {
        return pSecurity;
    }

    public void setPSecurity(String pSecurity) {
        this.pSecurity = pSecurity;
    }

    public String getSSecurity() {
        return sSecurity;
    }

    public void setSSecurity(String sSecurity) {
        this.sSecurity = sSecurity;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAvatarAddress() {
        return avatarAddress;
    }

    public void setAvatarAddress(String avatarAddress) {
        this.avatarAddress = avatarAddress;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getIdCardNum() {
        return idCardNum;
    }

    public void setIdCardNum(String idCardNum) {
        this.idCardNum = idCardNum;
    }

    /**
     * Returns null when verifiedState was never set, so a caller using it as a boolean condition
     * must check for null first.
     */
    public Boolean getVerifiedState() {
        return verifiedState;
    }

    public void setVerifiedState(Boolean verifiedState) {
        this.verifiedState = verifiedState;
    }

    /**
     * May return null, as may the other Integer limits below.
     */
    public Integer getSupportLimit() {
        return supportLimit;
    }

    public void setSupportLimit(Integer supportLimit) {
        this.supportLimit = supportLimit;
    }

    /**
     * Returns the value stored under the name changLimit, which is separate from changeInterval
     * below; either may be null.
     */
    public Integer getChangLimit() {
        return changLimit;
    }

    public void setChangLimit(Integer changLimit) {
        this.changLimit = changLimit;
    }

    public Integer getChangeInterval() {
        return changeInterval;
    }

    public void setChangeInterval(Integer changeInterval) {
        this.changeInterval = changeInterval;
    }

    /**
     * Leaves out the tokens, security keys and ID card number, since accounts are logged.
     */
    @Override
    public String toString() {
        // Output starts with a space and prints a null field as the word null, e.g. " userId=null
        // encryptedUserId =null userName=null" for a new UserAccount().
        return " userId=" + userId
                + " encryptedUserId =" + encryptedUserId
                + " userName=" + userName;
    }

    /**
     * Stays false on an account built by either constructor unless setHasLimitTips(true) was
     * called.
     */
    public boolean isHasLimitTips() {
        return hasLimitTips;
    }

    public void setHasLimitTips(boolean hasLimitTips) {
        this.hasLimitTips = hasLimitTips;
    }
}
