package app.coupon;

import java.io.Serializable;

/**
 * Serializable holder for one member's id, name, mobile number and address. Every field can be
 * changed after construction, and none is checked for null.
 */
public class MemberRecord implements Serializable {
    private String mobile;
    private String address;
    private String name;
    private String memberId;

    public MemberRecord(String memberId, String name, String mobile, String address){
        setMemberId(memberId);
        setName(name);
        setMobile(mobile);
        setAddress(address);
    }

    public String getMobile() {
        return mobile;
    }

    public String getMemberId() {
        return memberId;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setName(String name) {
        this.name = name;
    }
}
