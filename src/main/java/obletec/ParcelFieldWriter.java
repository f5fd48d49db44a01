/*
 * Writes fields into an Android Parcel in a tagged layout: each field starts with an int holding
 * the field id in the low 16 bits and a size in the high 16 bits. Fixed-size values put their size
 * directly in the tag. Variable-length values put 0xffff there, follow it with a length
 * placeholder, and patch that placeholder once the payload is written. Callers open an object with
 * beginHeader, write its fields, then pass the returned position to endHeader. Null values write
 * nothing, or an empty tag of size 0 when shouldCreate is true.
 */
package obletec;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Provides static methods for writing parcelable fields.
 */
public abstract class ParcelFieldWriter {

    /**
     * Opens an object by writing a header with a fixed id; the returned position must be kept and
     * passed to endHeader after the last field so the object's total length is patched in.
     */
    public static int beginHeader(Parcel parcel) {
        return writeHeader(parcel, 20293);
    }

    public static void endHeader(Parcel parcel, int startPosition) {
        patchLength(parcel, startPosition);
    }

    /**
     * A boolean takes one 4-byte int, 1 or 0, so for field id 2 the tag is 2 | 4<<16 = 0x00040002.
     */
    public static void writeBoolean(Parcel parcel, int fieldId, boolean value) {
        writeTagWithSize(parcel, fieldId, 4);
        parcel.writeInt(value ? 1 : 0);
    }

    public static void writeBundle(Parcel parcel, int fieldId, Bundle value, boolean shouldCreate) {
        if (value == null) {
            if (shouldCreate) {
                writeTagWithSize(parcel, fieldId, 0);
            }
        } else {
            // The payload length is known only after writeBundle, so the header goes first and is
            // patched afterwards; the other nullable writers below repeat this pattern.
            int startPosition = writeHeader(parcel, fieldId);
            parcel.writeBundle(value);
            patchLength(parcel, startPosition);
        }
    }

    public static void writeStrongBinder(Parcel parcel, int fieldId, IBinder value, boolean shouldCreate) {
        if (value == null) {
            if (shouldCreate) {
                writeTagWithSize(parcel, fieldId, 0);
            }
        } else {
            int startPosition = writeHeader(parcel, fieldId);
            parcel.writeStrongBinder(value);
            patchLength(parcel, startPosition);
        }
    }

    public static void writeInt(Parcel parcel, int fieldId, int value) {
        writeTagWithSize(parcel, fieldId, 4);
        parcel.writeInt(value);
    }

    public static void writeIntArray(Parcel parcel, int fieldId, int[] value, boolean shouldCreate) {
        if (value == null) {
            if (shouldCreate) {
                writeTagWithSize(parcel, fieldId, 0);
            }
        } else {
            int startPosition = writeHeader(parcel, fieldId);
            parcel.writeIntArray(value);
            patchLength(parcel, startPosition);
        }
    }

    /**
     * A long is 8 bytes, so the tag carries size 8.
     */
    public static void writeLong(Parcel parcel, int fieldId, long value) {
        writeTagWithSize(parcel, fieldId, 8);
        parcel.writeLong(value);
    }

    public static void writeParcelable(Parcel parcel, int fieldId, Parcelable value, int flags, boolean shouldCreate) {
        if (value == null) {
            if (shouldCreate) {
                writeTagWithSize(parcel, fieldId, 0);
            }
        } else {
            int startPosition = writeHeader(parcel, fieldId);
            value.writeToParcel(parcel, flags);
            patchLength(parcel, startPosition);
        }
    }

    public static void writeString(Parcel parcel, int fieldId, String value, boolean shouldCreate) {
        if (value == null) {
            if (shouldCreate) {
                writeTagWithSize(parcel, fieldId, 0);
            }
        } else {
            int startPosition = writeHeader(parcel, fieldId);
            parcel.writeString(value);
            patchLength(parcel, startPosition);
        }
    }

    public static void writeStringList(Parcel parcel, int fieldId, List<String> value, boolean shouldCreate) {
        if (value == null) {
            if (shouldCreate) {
                writeTagWithSize(parcel, fieldId, 0);
            }
        } else {
            int startPosition = writeHeader(parcel, fieldId);
            parcel.writeStringList(value);
            patchLength(parcel, startPosition);
        }
    }

    /**
     * Layout is header, element count, then for each element either 0 for null or a size followed
     * by its data, via writeNestedParcelable.
     */
    public static <T extends Parcelable> void writeParcelableArray(Parcel parcel, int fieldId, T[] value, int flags, boolean shouldCreate) {
        if (value == null) {
            if (shouldCreate) {
                writeTagWithSize(parcel, fieldId, 0);
            }
        } else {
            int startPosition = writeHeader(parcel, fieldId);
            int length = value.length;
            parcel.writeInt(length);

            for(int i = 0; i < length; ++i) {
                T element = value[i];
                if (element == null) {
                    parcel.writeInt(0);
                } else {
                    writeNestedParcelable(parcel, element, flags);
                }
            }

            patchLength(parcel, startPosition);
        }
    }

    public static <T extends Parcelable> void writeParcelableList(Parcel parcel, int fieldId, List<T> value, boolean shouldCreate) {
        if (value == null) {
            if (shouldCreate) {
                writeTagWithSize(parcel, fieldId, 0);
            }
        } else {
            int startPosition = writeHeader(parcel, fieldId);
            int size = value.size();
            parcel.writeInt(size);

            for(int i = 0; i < size; ++i) {
                Parcelable element = value.get(i);
                if (element == null) {
                    parcel.writeInt(0);
                } else {
                    // List elements are written with flags 0, while the array variant forwards the
                    // caller's flags.
                    writeNestedParcelable(parcel, element, 0);
                }
            }

            patchLength(parcel, startPosition);
        }
    }


    /**
     * Writes the field tag and a length placeholder, and returns the position right after
     * the placeholder, which {@link #patchLength(Parcel, int)} later fills in.
     */
    private static int writeHeader(Parcel parcel, int fieldId) {
        // The OR fills the upper 16 bits with ones, marking that the size is stored in the
        // following int rather than in the tag.
        parcel.writeInt(fieldId | 0xffff0000);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    /**
     * Writes the length of the data between the given start position and the current
     * position into the placeholder just before the start position. The current position
     * of the {@code parcel} is unchanged.
     */
    private static void patchLength(Parcel parcel, int startPosition) {
        // Example: tag at 100, placeholder at 104, start 108; after 20 payload bytes the position
        // is 128, so 20 is written at 104 and the position returns to 128.
        int currentPosition = parcel.dataPosition();
        parcel.setDataPosition(startPosition - 4);
        parcel.writeInt(currentPosition - startPosition);
        parcel.setDataPosition(currentPosition);
    }

    private static void writeTagWithSize(Parcel parcel, int fieldId, int size) {
        // The size is shifted into the upper 16 bits, so the field id must stay below 65536 or it
        // overlaps the size bits.
        parcel.writeInt(fieldId | size << 16);
    }

    /**
     * Writes a Parcelable with its data size before the data: a placeholder is written first
     * and then replaced by the size of the data that follows it.
     */
    private static void writeNestedParcelable(Parcel parcel, Parcelable value, int flags) {
        int sizePosition = parcel.dataPosition();
        // This 1 is only a placeholder; it is overwritten below with the byte count of the value's
        // data, so the slot ends up holding a size.
        parcel.writeInt(1);
        int startPosition = parcel.dataPosition();
        value.writeToParcel(parcel, flags);
        int currentPosition = parcel.dataPosition();
        parcel.setDataPosition(sizePosition);
        parcel.writeInt(currentPosition - startPosition);
        parcel.setDataPosition(currentPosition);
    }

}
