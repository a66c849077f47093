/*
 * Immutable description of an animation as a three-level tree: TCEffectAnimInfo holds one MixInfo,
 * which holds a text list and an image list of MixItem. Every level writes its fields to a Parcel
 * in writeToParcel. Its CREATOR rebuilds it through the protected Parcel constructor, which reads
 * the same fields in the same order, so the whole tree goes through a Bundle in one write.
 */
package com.tencent.tcmediax.tceffectplayer.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * What an animation is: type (1 MP4, 2 TCMP4), duration in ms, size, frame rate and its
 * editable layers. It travels to the view inside a Bundle, hence Parcelable.
 */
public class TCEffectAnimInfo implements Parcelable {

    public final int type;
    public final long duration;
    public final int width;
    public final int height;
    public final int frameRate;
    public final MixInfo mixInfo;

    public TCEffectAnimInfo(int type, long duration, int width, int height, int frameRate,
                            MixInfo mixInfo) {
        this.type = type;
        this.duration = duration;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.mixInfo = mixInfo;
    }

    protected TCEffectAnimInfo(Parcel in) {
        // Reads must mirror writeToParcel field for field: an int, a long, three ints, then the
        // typed MixInfo; reading width and height in swapped order would turn a 1080x1920
        // animation into 1920x1080 without any error.
        this(in.readInt(), in.readLong(), in.readInt(), in.readInt(), in.readInt(),
                in.readTypedObject(MixInfo.CREATOR));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeLong(duration);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(frameRate);
        // writeTypedObject marks a null mixInfo and readTypedObject gives null back, so an
        // animation without layers survives the round trip.
        dest.writeTypedObject(mixInfo, flags);
    }

    @Override
    public int describeContents() {
        // Nothing written carries a file descriptor, so no content flags are reported.
        return 0;
    }

    public static final Creator<TCEffectAnimInfo> CREATOR = new Creator<TCEffectAnimInfo>() {
        @Override
        public TCEffectAnimInfo createFromParcel(Parcel in) {
            return new TCEffectAnimInfo(in);
        }

        @Override
        public TCEffectAnimInfo[] newArray(int size) {
            return new TCEffectAnimInfo[size];
        }
    };

    /**
     * The editable layers; either list is null when the animation has none of that kind.
     */
    public static class MixInfo implements Parcelable {

        public final List<MixItem> textItems;
        public final List<MixItem> imageItems;

        public MixInfo(List<MixItem> textItems, List<MixItem> imageItems) {
            this.textItems = textItems;
            this.imageItems = imageItems;
        }

        protected MixInfo(Parcel in) {
            // Text items come first on both sides; a list written as null comes back as null from
            // createTypedArrayList, so the none-of-that-kind rule still holds after parcelling.
            this(in.createTypedArrayList(MixItem.CREATOR), in.createTypedArrayList(MixItem.CREATOR));
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeTypedList(textItems);
            dest.writeTypedList(imageItems);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<MixInfo> CREATOR = new Creator<MixInfo>() {
            @Override
            public MixInfo createFromParcel(Parcel in) {
                return new MixInfo(in);
            }

            @Override
            public MixInfo[] newArray(int size) {
                return new MixInfo[size];
            }
        };

        /**
         * One editable layer: its id (key or index), tag (MP4 layer value or TAG_TPEG) and
         * default text ("" for images).
         */
        public static class MixItem implements Parcelable {

            public final String id;
            public final String tag;
            public final String text;

            public MixItem(String id, String tag, String text) {
                this.id = id;
                this.tag = tag;
                this.text = text;
            }

            protected MixItem(Parcel in) {
                // Strings are read as id, tag, text, the order writeToParcel writes them; a null
                // field written by writeString reads back as null.
                this(in.readString(), in.readString(), in.readString());
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(id);
                dest.writeString(tag);
                dest.writeString(text);
            }

            @Override
            public int describeContents() {
                return 0;
            }

            public static final Creator<MixItem> CREATOR = new Creator<MixItem>() {
                @Override
                public MixItem createFromParcel(Parcel in) {
                    return new MixItem(in);
                }

                @Override
                public MixItem[] newArray(int size) {
                    return new MixItem[size];
                }
            };
        }
    }
}
