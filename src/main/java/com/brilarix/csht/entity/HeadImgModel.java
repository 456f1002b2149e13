package com.brilarix.csht.entity;

/**
 * Posted on EventBus when the user's head image path changes.
 */
public class HeadImgModel {
    private String headImg;
    public HeadImgModel(String headImg) {
        this.headImg = headImg;
    }

    public String getHeadImg() {
        return headImg;
    }
}
