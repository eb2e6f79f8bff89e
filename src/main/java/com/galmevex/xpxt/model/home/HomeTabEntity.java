/*
 * Holds a bottom-tab label and two image resource ids, one for the selected state and one for the
 * normal state, and carries all three across a Parcel.
 */
package com.galmevex.xpxt.model.home;

import android.os.Parcel;
import android.os.Parcelable;

/** 首页底部标签 */
public class HomeTabEntity implements Parcelable {

    private String name;//名字
    private int imageChoiceResId;//选中图片id
    private int imageNormalResId;//未选中图片id



    public HomeTabEntity() {
    }

    /**
     * Stores the values as passed; nothing checks the name or that the ids are nonzero.
     */
    public HomeTabEntity(String name, int imageChoiceResId,int imageNormalResId) {
        this.name = name;
        this.imageChoiceResId = imageChoiceResId;
        this.imageNormalResId = imageNormalResId;
    }



    public String getName() {
        return name;
    }

    public int getImageChoiceResId() {
        return imageChoiceResId;
    }

    public int getImageNormalResId() {
        return imageNormalResId;
    }

    /** 往Parcel中写数据 */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is name, selected id, normal id, and the Parcel constructor must read in that
        // same order. writeString also accepts a null name.
        dest.writeString(this.name);
        dest.writeInt(this.imageChoiceResId);
        dest.writeInt(this.imageNormalResId);

    }

    /** 从Parcel中读数据 */
    public HomeTabEntity(Parcel in) {
        this.name = in.readString();
        this.imageChoiceResId = in.readInt();
        this.imageNormalResId = in.readInt();

    }

    /**
     * Lets Android rebuild tabs through the Parcel constructor; newArray returns null-filled
     * arrays.
     */
    public static final Parcelable.Creator<HomeTabEntity> CREATOR = new Parcelable.Creator<HomeTabEntity>() {
        @Override
        public HomeTabEntity createFromParcel(Parcel source) {
            return new HomeTabEntity(source);
        }

        @Override
        public HomeTabEntity[] newArray(int size) {
            return new HomeTabEntity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }


}
