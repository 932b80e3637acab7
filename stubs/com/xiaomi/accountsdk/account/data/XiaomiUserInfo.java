// Stand-in for the account SDK's user profile: the names, phone, email and avatar of an account.
package com.xiaomi.accountsdk.account.data;

public class XiaomiUserInfo {
    private final String mUserName;
    private final String mNickName;
    private final String mPhone;
    private final String mEmail;
    private final String mAvatarAddress;

    public XiaomiUserInfo(String userName, String nickName, String phone, String email,
            String avatarAddress) {
        mUserName = userName;
        mNickName = nickName;
        mPhone = phone;
        mEmail = email;
        mAvatarAddress = avatarAddress;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getNickName() {
        return mNickName;
    }

    public String getPhone() {
        return mPhone;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getAvatarAddress() {
        return mAvatarAddress;
    }
}
