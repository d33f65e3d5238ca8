/*
 * Holds one news item's text, link and image fields plus a banner flag, release time, type, id and
 * like, comment and read counts. The four constructors each fill a different subset and leave the
 * rest at Java defaults (null or 0), so setters complete whatever the chosen constructor skipped.
 * No constructor sets newsId; it is assigned only through setNewsId.
 */
package com.android.dk.simple.bean;

public class NewsBean{

    private String title;
    private String subtitle;
    private String newsUrl;
    private String keyword;
    private String newsImageUrl;
    private String releaseTime;
    private String type;
    private long newsId;
    private String bannerImageUrl;
    /**
     * Boxed Boolean, so it stays null unless the flag constructor or setBannered assigns it;
     * unboxing a null result of getBannered into a boolean throws NullPointerException.
     */
    private Boolean bannered;
    /**
     * Counters stay 0 when the constructor used does not take them.
     */
    private int likeSum;
    private int comment;
    private int readSum;

    /**
     * Builds a plain list item with newsImageUrl; banner fields, release time, type and counters
     * keep their defaults.
     */
    public NewsBean(String title, String subtitle, String newsUrl, String keyword, String newsImageUrl) {
        this.title = title;
        this.subtitle = subtitle;
        this.newsUrl = newsUrl;
        this.keyword = keyword;
        this.newsImageUrl = newsImageUrl;
    }


    public String getBannerImageUrl() {
        return bannerImageUrl;
    }

    public Boolean getBannered() {
        return bannered;
    }

    public int getComment() {
        return comment;
    }

    public String getKeyword() {
        return keyword;
    }

    public int getLikeSum() {
        return likeSum;
    }

    public long getNewsId() {
        return newsId;
    }

    public String getNewsImageUrl() {
        return newsImageUrl;
    }

    public String getNewsUrl() {
        return newsUrl;
    }

    public int getReadSum() {
        return readSum;
    }

    public String getReleaseTime() {
        return releaseTime;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public void setBannerImageUrl(String bannerImageUrl) {
        this.bannerImageUrl = bannerImageUrl;
    }

    public void setBannered(Boolean bannered) {
        this.bannered = bannered;
    }

    public void setComment(int comment) {
        this.comment = comment;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setLikeSum(int likeSum) {
        this.likeSum = likeSum;
    }

    public void setNewsId(long newsId) {
        this.newsId = newsId;
    }

    public void setNewsImageUrl(String newsImageUrl) {
        this.newsImageUrl = newsImageUrl;
    }

    public void setNewsUrl(String newsUrl) {
        this.newsUrl = newsUrl;
    }

    public void setReadSum(int readSum) {
        this.readSum = readSum;
    }

    public void setReleaseTime(String releaseTime) {
        this.releaseTime = releaseTime;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Builds a banner entry: the image goes into bannerImageUrl rather than newsImageUrl, and flag
     * is boxed into bannered, so getBannered is non-null for objects made here.
     */
    public NewsBean(String title, String subtitle, String newsUrl,
                    String keyword, String bannerImageUrl, boolean flag) {
        super();
        this.title = title;
        this.subtitle = subtitle;
        this.newsUrl = newsUrl;
        this.keyword = keyword;
        this.bannerImageUrl = bannerImageUrl;
        this.bannered = flag;
    }


    /**
     * Takes bannerImageUrl first, unlike the flag constructor where it is fifth, then the text
     * fields, release time and the three counters; newsImageUrl, newsId and bannered are not set
     * here.
     */
    public NewsBean(String bannerImageUrl,String title, String subtitle, String newsUrl, String keyword, 
                    String releaseTime,int likeSum, int comment, int readSum) {
        super();
        this.title = title;
        this.subtitle = subtitle;
        this.newsUrl = newsUrl;
        this.keyword = keyword;
        this.bannerImageUrl = bannerImageUrl;
        this.releaseTime = releaseTime;
        this.type = type;
        this.likeSum = likeSum;
        this.comment = comment;
        this.readSum = readSum;
    }

    /**
     * Takes the same release time and counters as the previous constructor, but with newsImageUrl
     * and type instead of a banner image, so bannerImageUrl and bannered stay null.
     */
    public NewsBean(String title, String subtitle, String newsUrl, String keyword, String newsImageUrl,
                     String releaseTime, String type,int likeSum, int comment, int readSum) {
        this.title = title;
        this.subtitle = subtitle;
        this.newsUrl = newsUrl;
        this.keyword = keyword;
        this.newsImageUrl = newsImageUrl;
        this.releaseTime = releaseTime;
        this.type = type;
        this.likeSum = likeSum;
        this.comment = comment;
        this.readSum = readSum;
    }

}
