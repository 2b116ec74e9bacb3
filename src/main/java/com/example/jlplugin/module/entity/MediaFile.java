/*
 * Plain holder for one media item's details, with every field kept as text, numbers included:
 * size, width, height and duration. Each getter and setter reads or writes its field with no
 * checks, so a field stays null until it is set.
 */
package com.example.jlplugin.module.entity;

/**
 * 媒体文件信息
 */
public class MediaFile {
    private String name;
    private String path;
    private String addTime;
    private String type;
    private String size;
    /**
     * Width and height hold pixel counts as decimal text; MediaTest expects "4" and "3" for a 4 by
     * 3 image.
     */
    private String width;
    private String height;
    private String singer;
    private String duration;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getAddTime() {
        return addTime;
    }

    public void setAddTime(String addTime) {
        this.addTime = addTime;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getSinger() {
        return singer;
    }

    public void setSinger(String singer) {
        this.singer = singer;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }
}
