/*
 * Holds one Drive entry's id, name, parent id and folder flag, and carries it between components
 * as a Parcelable.
 */
package com.onegogo.clouddisk.domain.model;

import android.os.Parcel;
import android.os.Parcelable;

/** A file or folder on Google Drive. */
public class CloudFile implements Parcelable {
    public final String id;
    public final String name;
    private final String parentId;
    public final boolean isFolder;

    public CloudFile(String id, String name, String parentId, boolean isFolder) {
        this.id = id;
        this.name = name;
        this.parentId = parentId;
        this.isFolder = isFolder;
    }

    /** The id of the folder holding this one; null for the Drive root. */
    public String getParentId() {
        return parentId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in the order createFromParcel reads them back, so changing one order
        // without the other mixes up the strings.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(parentId);
        // The flag travels as an int, 1 for a folder and 0 otherwise, and only 1 reads back as
        // true.
        dest.writeInt(isFolder ? 1 : 0);
    }

    public static final Creator<CloudFile> CREATOR = new Creator<CloudFile>() {
        @Override
        public CloudFile createFromParcel(Parcel in) {
            return new CloudFile(in.readString(), in.readString(), in.readString(), in.readInt() == 1);
        }

        @Override
        public CloudFile[] newArray(int size) {
            return new CloudFile[size];
        }
    };
}
