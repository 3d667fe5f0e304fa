package com.mivorio.dev137436.app239225;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One entry of a playlist: a live stream, a remote or local audio file, or an asset file. */
public class AudioItem implements Parcelable {
    public enum Type {
        LIVE_STREAM, REMOTE_FILE, ASSET_FILE;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String title, artist, album, date, url, description;
    public Type type = Type.REMOTE_FILE;
    /** Length in seconds, 0 when unknown. */
    public int duration;

    public AudioItem() {
    }

    AudioItem(String url, Type type, String title, String description) {
        this.url = url;
        this.type = type;
        this.title = title;
        this.description = description;
    }

    /** An item that is the same as no other item. */
    public static AudioItem empty() {
        return new AudioItem();
    }

    /** True when the url is fetched over the network (a stream or a remote file). */
    public boolean isRemote() {
        return !isAsset() && url != null && url.matches("(?i)https?:.*");
    }

    /** True when the url is a file on this device. */
    public boolean isLocal() {
        return !isAsset() && url != null && (url.startsWith("/") || url.startsWith("file:"));
    }

    /** True when the url is a path in the app's assets (under the playlist's folder, if any). */
    public boolean isAsset() {
        return type == Type.ASSET_FILE;
    }

    public boolean hasShareableUrl() {
        return isRemote();
    }

    /** Same url and title; false for null and for items without a url. */
    public boolean isSameAs(AudioItem other) {
        return other != null && url != null && url.equals(other.url) && TextUtils.equals(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(date);
        out.writeString(url);
        out.writeString(description);
        out.writeString(type.name());
        out.writeInt(duration);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.date = in.readString();
            item.url = in.readString();
            item.description = in.readString();
            item.type = Type.valueOf(in.readString());
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
