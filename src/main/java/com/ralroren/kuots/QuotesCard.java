package com.ralroren.kuots;

/**
 * One quote of a feed, as the server lists it. The adapter changes quote_likeNames and
 * quote_likeCount when the user likes the card.
 */
public class QuotesCard {
    public String _id;
    public String quote_ownerID;
    public String quote_title;
    public long quote_likeCount;
    public String quote_img;
    public long quote_time;
    public String quote_remark;
    public String quote_likeNames[];
    public String user_pic;
    public String quote_public;

    public QuotesCard(String _id, String quote_ownerID, String quote_title, long quote_likeCount, String quote_img,
                      long quote_time, String quote_remark, String quote_likeNames[], String user_pic, String quote_public) {
        this._id = _id;
        this.quote_ownerID = quote_ownerID;
        this.quote_title = quote_title;
        this.quote_likeCount = quote_likeCount;
        this.quote_img = quote_img;
        this.quote_time = quote_time;
        this.quote_remark = quote_remark;
        this.quote_likeNames = quote_likeNames;
        this.user_pic = user_pic;
        this.quote_public = quote_public;
    }
}
