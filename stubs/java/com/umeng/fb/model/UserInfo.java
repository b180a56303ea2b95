// Stand-in for UMeng feedback's UserInfo: contact and remark fields sent along with the feedback.
package com.umeng.fb.model;

import java.util.Map;

public class UserInfo {
    private Map<String, String> mContact;
    private Map<String, String> mRemark;

    public Map<String, String> getContact() {
        return mContact;
    }

    public void setContact(Map<String, String> contact) {
        mContact = contact;
    }

    public Map<String, String> getRemark() {
        return mRemark;
    }

    public void setRemark(Map<String, String> remark) {
        mRemark = remark;
    }
}
