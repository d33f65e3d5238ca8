/*
 * Holds one ranking entry: user id, image, location, nickname, total mileage and circle count, an
 * instruction text, creation time, and a like value paired with a like flag. It is built through
 * one of two partial constructors or the empty one plus setters, and each constructor leaves
 * different fields at their defaults.
 */
package com.android.dk.simple.bean;

public class Ranks {

    private String _id;
    private long number;
    private String imageUrl;
    private String city;
    private String province;
    private String nickName;
    private double sumMileage;
    private int sumCircle;
    private String instruction;
    private String createTime;
    private String like;
    /**
     * Separate from the String like: setLike(boolean) and isLike() use this field, while
     * setLike(String) and getLike() use the other.
     */
    private boolean isLike;


    /**
     * Fills identity, location and createTime only; number, mileage, circle count, both like
     * fields and instruction stay at defaults. A null imageUrl throws NullPointerException from
     * length(); any other value, including an empty one, ends up stored unchanged.
     */
    public Ranks(String _id, String imageUrl, String province, String city, String nickName,
                 String createTime) {
        this._id = _id;
        this.imageUrl = imageUrl.length() > 0 ? imageUrl : "";
        this.province = province;
        this.city = city;
        this.nickName = nickName;
        this.createTime = createTime;
    }


    /**
     * Used when the entry is filled field by field through setters.
     */
    public Ranks() {
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public void setSumMileage(double sumMileage) {
        this.sumMileage = sumMileage;
    }

    public void setSumCircle(int sumCircle) {
        this.sumCircle = sumCircle;
    }

    /**
     * Overload chosen by argument type: a boolean goes to isLike, while setLike(String) writes the
     * like text.
     */
    public void setLike(boolean isLike) {
        this.isLike = isLike;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setInstruction(String instruction) {
        this.instruction = instruction;
    }

    public void setLike(String like) {
        this.like = like;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setNumber(long number) {
        this.number = number;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getInstruction() {
        return instruction;
    }

    public String getLike() {
        return like;
    }

    public boolean isLike() {
        return isLike;
    }

    public String getNickName() {
        return nickName;
    }

    public long getNumber() {
        return number;
    }

    public String getProvince() {
        return province;
    }

    public int getSumCircle() {
        return sumCircle;
    }

    public double getSumMileage() {
        return sumMileage;
    }

    public String get_id() {
        return _id;
    }

    /**
     * Fills every field except createTime, which stays null; imageUrl gets the same null and empty
     * handling as the shorter constructor.
     */
    public Ranks(String _id, long number, String imageUrl, String province, String city, String nickName,
                 double sumMileage, String like, boolean isLike, String instruction, int sumCircle) {
        this._id = _id;
        this.imageUrl = imageUrl.length() > 0 ? imageUrl : "";
        this.number = number;
        this.province = province;
        this.city = city;
        this.nickName = nickName;
        this.sumMileage = sumMileage;
        this.like = like;
        this.isLike = isLike;
        this.instruction = instruction;
        this.sumCircle = sumCircle;
    }

}
