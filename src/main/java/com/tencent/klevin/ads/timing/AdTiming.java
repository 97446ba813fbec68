/*
 * Carries an ad's load, cache and show timestamps, plus a nested AdTimingDetail, through a Parcel.
 * Apart from getStats, this class has setters only, so the timestamps leave the object through the
 * parcel.
 */
package com.tencent.klevin.ads.timing;

import android.os.Parcel;
import android.os.Parcelable;

public class AdTiming implements Parcelable {
    private long startTime;
    private long endTime;
    private long cacheTime;
    private AdTimingDetail stats;
    private long showTime;

    public AdTiming() {
        // The public constructor always creates stats, so getStats is non-null unless the object
        // came from a parcel that held null there.
        stats = new AdTimingDetail();
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setCacheTime(long cacheTime) {
        this.cacheTime = cacheTime;
    }

    public void recordShowTime(long showTime) {
        this.showTime = showTime;
    }

    public AdTimingDetail getStats() {
        return stats;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor exactly: start, end, cache, stats,
        // show. Reordering one side breaks every later field.
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeLong(cacheTime);
        dest.writeParcelable(stats, flags);
        dest.writeLong(showTime);
    }

    protected AdTiming(Parcel in) {
        this.startTime = in.readLong();
        this.endTime = in.readLong();
        this.cacheTime = in.readLong();
        // AdTimingDetail's class loader is passed so the nested parcelable can be recreated.
        this.stats = in.readParcelable(AdTimingDetail.class.getClassLoader());
        this.showTime = in.readLong();
    }

    public static final Parcelable.Creator<AdTiming> CREATOR =
            new Parcelable.Creator<AdTiming>() {
        @Override
        public AdTiming createFromParcel(Parcel source) {
            return new AdTiming(source);
        }

        @Override
        public AdTiming[] newArray(int size) {
            return new AdTiming[size];
        }
    };
}
