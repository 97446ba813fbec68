/*
 * Records timestamps for a load and for a page's begin, ready and finish points, plus two int page
 * metrics, and derives three durations from them by subtraction. AdTiming nests it in its own
 * parcel.
 */
package com.tencent.klevin.ads.timing;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds load timestamps and page timings. Durations are plain subtractions, so an unset time (0) makes
 * the result meaningless.
 */
public class AdTimingDetail implements Parcelable {
    private long startTime;
    private long endTime;
    private long beginTime;
    private long readyTime;
    private long finishTime;
    /**
     * domParseTime and firstScreenTime have setters only and are carried through the parcel;
     * nothing here reads them.
     */
    private int domParseTime;
    private int firstScreenTime;

    public AdTimingDetail() {
    }


    /**
     * Example: a start of 1000 and an end of 1800 give 800; if end was never set, the result is
     * -1000.
     */
    public long getTotalDuration() {
        return endTime - startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setReadyTime(long readyTime) {
        this.readyTime = readyTime;
    }

    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    public void setFinishTime(long finishTime) {
        this.finishTime = finishTime;
    }

    public long getProcessDuration() {
        // Measured between begin and finish, independent of startTime, so it is valid without the
        // load timestamps.
        return finishTime - beginTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setDomParseTime(int domParseTime) {
        this.domParseTime = domParseTime;
    }

    public void setFirstScreenTime(int firstScreenTime) {
        this.firstScreenTime = firstScreenTime;
    }

    public long getReadyDuration() {
        // Example: a start of 1000 and a ready time of 1250 give 250.
        return readyTime - startTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        // readyTime is written before beginTime, unlike the field order. The Parcel constructor
        // reads in this same order, so both must change together.
        dest.writeLong(readyTime);
        dest.writeLong(beginTime);
        dest.writeLong(finishTime);
        dest.writeInt(domParseTime);
        dest.writeInt(firstScreenTime);
    }

    protected AdTimingDetail(Parcel in) {
        this.startTime = in.readLong();
        this.endTime = in.readLong();
        this.readyTime = in.readLong();
        this.beginTime = in.readLong();
        this.finishTime = in.readLong();
        this.domParseTime = in.readInt();
        this.firstScreenTime = in.readInt();
    }

    public static final Parcelable.Creator<AdTimingDetail> CREATOR =
            new Parcelable.Creator<AdTimingDetail>() {
        @Override
        public AdTimingDetail createFromParcel(Parcel source) {
            return new AdTimingDetail(source);
        }

        @Override
        public AdTimingDetail[] newArray(int size) {
            return new AdTimingDetail[size];
        }
    };
}
