/*
 * Holds one news item as eight strings, filled through setters and read through getters: id,
 * title, introduction, thumbnail path, release time, content, and column id and name. As a
 * Parcelable it can be passed between Android components. writeToParcel writes the strings in a
 * fixed order, and the Parcel constructor, reached through CREATOR, reads them back in that same
 * order.
 */
package com.galmevex.xpxt.model.news;

import android.os.Parcel;
import android.os.Parcelable;

public class NewsEntity implements Parcelable {
        private String id;
        // 新闻标题
        private String title;

        // 新闻简介
        private String introduction;

        // 缩略图封面
        private String thumbnailPath;

        //发布时间
        private String releaseTime;

        // 内容
        private String content;

    //栏目id
    private String columnId;
    private String columnName;

    public void setColumnId(String columnId) {
        this.columnId = columnId;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public NewsEntity() {
    }


    /**
     * Reads must follow writeToParcel's order exactly. Parcel strings carry no field names, so
     * swapping two reads would silently put, for example, the title into introduction. A null
     * string written out comes back as null.
     */
    public NewsEntity(Parcel in) {
        id = in.readString();
        title = in.readString();
        introduction = in.readString();
        thumbnailPath = in.readString();
        releaseTime = in.readString();
        content = in.readString();
        columnId = in.readString();
        columnName = in.readString();
    }

    /**
     * The Parcelable contract requires this public static field. Android looks it up by name to
     * rebuild single items and arrays from a Parcel.
     */
    public static final Creator<NewsEntity> CREATOR = new Creator<NewsEntity>() {
        @Override
        public NewsEntity createFromParcel(Parcel in) {
            return new NewsEntity(in);
        }

        @Override
        public NewsEntity[] newArray(int size) {
            return new NewsEntity[size];
        }
    };

    public String getColumnName() {
        return columnName;
    }

    public String getContent() {
        return content;
    }

    public String getIntroduction() {
        return introduction;
    }

    public String getReleaseTime() {
        return releaseTime;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public String getTitle() {
        return title;
    }
    public void setReleaseTime(String releaseTime) {
        this.releaseTime = releaseTime;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns 0 because none of the fields is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(title);
        parcel.writeString(introduction);
        parcel.writeString(thumbnailPath);
        parcel.writeString(releaseTime);
        parcel.writeString(content);
        parcel.writeString(columnId);
        parcel.writeString(columnName);

    }
}
