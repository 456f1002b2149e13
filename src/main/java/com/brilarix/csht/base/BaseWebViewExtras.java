/*
 * Parcelable holder for a web page URL and an action bar flag, so both can travel in an Intent or
 * Bundle. writeToParcel and the Parcel constructor must handle the fields in the same order: the
 * url first, then one byte for the flag.
 */
package com.brilarix.csht.base;

import android.os.Parcel;
import android.os.Parcelable;

public class BaseWebViewExtras implements Parcelable{
    private String url;
    private boolean showActionbar;
    public static final Creator<BaseWebViewExtras> CREATOR = new Creator<BaseWebViewExtras>() {
        @Override
        public BaseWebViewExtras createFromParcel(Parcel in) {
            return new BaseWebViewExtras(in);
        }

        @Override
        public BaseWebViewExtras[] newArray(int size) {
            return new BaseWebViewExtras[size];
        }
    };

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isShowActionbar() {
        return showActionbar;
    }

    public void setShowActionbar(boolean showActionbar) {
        this.showActionbar = showActionbar;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.url);
        // The flag is stored as a byte: true writes 1, and the reader treats any nonzero byte as
        // true, so 1 comes back as true and 0 as false.
        dest.writeByte(this.showActionbar ? (byte) 1 : (byte) 0);
    }
    public BaseWebViewExtras() {
    }

    protected BaseWebViewExtras(Parcel in) {
        this.url = in.readString();
        this.showActionbar = in.readByte() != 0;
    }
}
