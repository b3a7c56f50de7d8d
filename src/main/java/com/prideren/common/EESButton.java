/*
 * Holds one button's stored fields and converts it between three forms: the object the database
 * reads and writes, a key-value map for partial updates, and an Android Parcel. toMap carries
 * vidPath through parent but not id, while the parcel also carries id. Neither toMap nor the
 * parcel carries the bitmap or the two temporary local paths, which only hand media to the upload
 * code. Buttons sort by order, ascending.
 */
package com.prideren.common;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.firebase.database.Exclude;

import java.util.HashMap;
import java.util.Map;

public class EESButton implements Parcelable, Comparable<EESButton> {

    public String vidPath;
    public long order;
    public String title;
    public String color;
    public String picPath;
    public String audPath;

    public String type;
    public String parent;
    /**
     * When non-null on a button that already has an id, UploadButton compresses it to JPEG,
     * uploads it as the picture and replaces picPath with the download link.
     */
    public Bitmap bitmap = null;
    /**
     * A local file that UploadButton uploads as the voice clip; on success audPath gets the
     * download link and type becomes audio.
     */
    public String audioTempLocalPath = null;
    public String videoTempLocalPath = null;

    /**
     * Database key of the node; SnapshotToEESButton fills it from the snapshot key. Null or empty
     * makes UploadButton push the button as new.
     */
    public String id;

    public EESButton(){}

    public EESButton(String vidPath, long order, String title, String color, String picPath, String audPath, String type, String parent) {
        this.vidPath = vidPath;
        this.order = order;
        this.title = title;
        this.color = color;
        this.picPath = picPath;
        this.audPath = audPath;
        this.type = type;
        this.parent = parent;
    }

    /**
     * Copies content fields only; order, parent, id and the local-only fields keep their own
     * values, so the copy methods set parent and order afterwards.
     */
    public void copyButton(EESButton buttonFrom) {
        this.title = buttonFrom.title;
        this.picPath = buttonFrom.picPath;
        this.vidPath = buttonFrom.vidPath;
        this.audPath = buttonFrom.audPath;
        this.type = buttonFrom.type;
        this.color = buttonFrom.color;
    }

    /**
     * Uses explicit comparisons rather than subtracting the longs, so extreme order values cannot
     * overflow into the wrong sign; order 3 against 7 gives -1.
     */
    @Override
    public int compareTo(@NonNull EESButton eesButton) {
        if(order<eesButton.order)
            return -1;
        else if(order>eesButton.order)
            return 1;
        else
            return 0;
    }

    /**
     * The keys equal the field names. id is left out, so updating a node with this map never
     * writes the key as a child of that node.
     */
    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("vidPath", vidPath);
        result.put("order", order);
        result.put("title", title);
        result.put("color", color);
        result.put("picPath", picPath);
        result.put("audPath", audPath);
        result.put("type", type);
        result.put("parent", parent);

        return result;
    }

    /**
     * Reads in exactly the order writeToParcel writes; any new parcelled field must be added to
     * both methods at the same position.
     */
    protected EESButton(Parcel in) {
        vidPath = in.readString();
        order = in.readLong();
        title = in.readString();
        color = in.readString();
        picPath = in.readString();
        audPath = in.readString();
        type = in.readString();
        parent = in.readString();
        id = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(vidPath);
        dest.writeLong (order);
        dest.writeString(title);
        dest.writeString(color);
        dest.writeString(picPath);
        dest.writeString(audPath);
        dest.writeString(type);
        dest.writeString(parent);
        dest.writeString(id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Static CREATOR is what Android uses to rebuild the button from a Parcel, through the
     * protected constructor.
     */
    public static final Creator<EESButton> CREATOR = new Creator<EESButton>() {
        @Override
        public EESButton createFromParcel(Parcel in) {
            return new EESButton(in);
        }

        @Override
        public EESButton[] newArray(int size) {
            return new EESButton[size];
        }
    };
}
