/*
 * Holds one shop product listing: title, image and detail URLs, keyword, shop name and city,
 * original and current price as text, Boolean flags for free shipping, discount and coupon, a
 * product id and a release time. The constructor sets the eight text fields. productId starts at 0
 * and releaseTime at null until their setters run, and the three flags start as false.
 */
package com.android.dk.simple.bean;

public class MallBean {

    /**
     * 商品id
     */

    private long productId;

    private String title;

    private String productImageUrl;

    private String detailUrl;

    private String keyword;

    private String shopName;

    /**
     * Prices are kept as strings, so no arithmetic, comparison or currency handling happens here.
     */
    private String originalPrice;

    private String price;

    /**
     * Boxed and started at false; passing null to the setter stores null, which the getter then
     * returns.
     */
    private Boolean isFreeShipping = false;

    private Boolean isDIscount = false;

    private String shopCity;

    private Boolean isCoupon = false;

    private String releaseTime;

    public MallBean(String title, String productImageUrl, String detailUrl, String keyword, String shopName, String originalPrice, String price, String shopCity) {
        this.title = title;
        this.productImageUrl = productImageUrl;
        this.detailUrl = detailUrl;
        this.keyword = keyword;
        this.shopName = shopName;
        this.originalPrice = originalPrice;
        this.price = price;
        this.shopCity = shopCity;
    }

    /**
     * getCoupon reads isCoupon; the flag accessors drop the field's is prefix, so the names differ
     * from the fields.
     */
    public Boolean getCoupon() {
        return isCoupon;
    }

    public Boolean getDIscount() {
        return isDIscount;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public Boolean getFreeShipping() {
        return isFreeShipping;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getOriginalPrice() {
        return originalPrice;
    }

    public String getPrice() {
        return price;
    }

    public long getProductId() {
        return productId;
    }

    public String getProductImageUrl() {
        return productImageUrl;
    }

    /**
     * Only setReleaseTime fills this field, so it is null for any object built by the constructor
     * alone.
     */
    public String getReleaseTime() {
        return releaseTime;
    }

    public String getShopCity() {
        return shopCity;
    }

    public String getShopName() {
        return shopName;
    }

    public String getTitle() {
        return title;
    }

    public void setCoupon(Boolean coupon) {
        isCoupon = coupon;
    }

    public void setDIscount(Boolean DIscount) {
        isDIscount = DIscount;
    }

    public void setDetailUrl(String detailUrl) {
        this.detailUrl = detailUrl;
    }

    public void setFreeShipping(Boolean freeShipping) {

        isFreeShipping = freeShipping;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setOriginalPrice(String originalPrice) {
        this.originalPrice = originalPrice;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    public void setProductImageUrl(String productImageUrl) {
        this.productImageUrl = productImageUrl;
    }

    public void setReleaseTime(String releaseTime) {
        this.releaseTime = releaseTime;
    }

    public void setShopCity(String shopCity) {
        this.shopCity = shopCity;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
