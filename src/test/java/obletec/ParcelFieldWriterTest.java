/*
 * Checks the byte layout ParcelFieldWriter produces by writing fields into a Parcel, rewinding to
 * position 0 and reading each value back by hand. Int, long and boolean fields are one int that
 * holds the field id in the low 16 bits and the value's byte size above them, followed by the
 * value. Object fields carry a two-int header whose length is patched after the value is written,
 * and the helpers header and assertField check that length against the read position. writeAll
 * feeds only the second test, and each test recycles its parcel at the end.
 */
package obletec;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import java.util.Arrays;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Robolectric runner lets Parcel, Bundle, Binder and Point work inside a plain JVM test.
 */
@RunWith(RobolectricTestRunner.class)
public class ParcelFieldWriterTest {
    /** Reads a header (the field id marked 0xffff, then the patched length); returns where the field ends. */
    private static int header(Parcel parcel, int fieldId) {
        // The low 16 bits hold the id and all 16 high bits are set, which marks that the length
        // comes in the next int.
        assertEquals(fieldId | 0xffff0000, parcel.readInt());
        int length = parcel.readInt();
        // The length counts from just after the length int, so a header at position 0 with a
        // length of 12 gives an end of 8 + 12 = 20.
        return parcel.dataPosition() + length;
    }

    @Test
    public void readmeExampleReadsBack() {
        Parcel parcel = Parcel.obtain();
        int header = ParcelFieldWriter.beginHeader(parcel);
        ParcelFieldWriter.writeInt(parcel, 1, 42);
        ParcelFieldWriter.writeLong(parcel, 2, 1L << 40);
        ParcelFieldWriter.writeBoolean(parcel, 3, true);
        ParcelFieldWriter.writeString(parcel, 4, "zen", false);
        ParcelFieldWriter.writeParcelableList(parcel, 5, Arrays.asList(new Point(3, 4), null), false);
        ParcelFieldWriter.endHeader(parcel, header);

        parcel.setDataPosition(0);
        // The outer header from beginHeader spans every field, so its end is the parcel's whole
        // data size.
        assertEquals(parcel.dataSize(), header(parcel, 20293));
        // Field id 1 with size 4 in the high bits, then the 4-byte value.
        assertEquals(1 | 4 << 16, parcel.readInt());
        assertEquals(42, parcel.readInt());
        // A long field carries size 8.
        assertEquals(2 | 8 << 16, parcel.readInt());
        assertEquals(1L << 40, parcel.readLong());
        assertEquals(3 | 4 << 16, parcel.readInt());
        // The boolean true is written as the int 1.
        assertEquals(1, parcel.readInt());
        int end = header(parcel, 4);
        assertEquals("zen", parcel.readString());
        assertEquals(end, parcel.dataPosition());
        end = header(parcel, 5);
        // The list's count is 2, then Point(3, 4) as its size 8 (two 4-byte ints) and its data,
        // then the null element as a single 0.
        assertEquals(2, parcel.readInt());
        assertEquals(8, parcel.readInt());
        assertEquals(new Point(3, 4), Point.CREATOR.createFromParcel(parcel));
        assertEquals(0, parcel.readInt());
        assertEquals(end, parcel.dataPosition());
        parcel.recycle();
    }

    /** Reads a field with a header: its value, which must end where the patched length says. */
    private static void assertField(Parcel parcel, int fieldId, Object expected, Supplier<Object> read) {
        int end = header(parcel, fieldId);
        assertEquals(expected, read.get());
        assertEquals(end, parcel.dataPosition());
    }

    /** Writes every kind of object field, all null or all set, asking for empty fields or not. */
    private static void writeAll(Parcel parcel, boolean set, boolean shouldCreate) {
        Bundle bundle = new Bundle();
        bundle.putString("k", "v");
        ParcelFieldWriter.writeBundle(parcel, 1, set ? bundle : null, shouldCreate);
        ParcelFieldWriter.writeStrongBinder(parcel, 2, set ? new Binder() : null, shouldCreate);
        ParcelFieldWriter.writeIntArray(parcel, 3, set ? new int[] { 7, 8 } : null, shouldCreate);
        ParcelFieldWriter.writeParcelable(parcel, 4, set ? new Point(5, 6) : null, 0, shouldCreate);
        ParcelFieldWriter.writeString(parcel, 5, set ? "s" : null, shouldCreate);
        ParcelFieldWriter.writeStringList(parcel, 6, set ? Arrays.asList("a", "b") : null, shouldCreate);
        ParcelFieldWriter.writeParcelableArray(parcel, 7, set ? new Point[] { null, new Point(1, 2) } : null, 0, shouldCreate);
        ParcelFieldWriter.writeParcelableList(parcel, 8, set ? Arrays.asList(new Point(9, 9)) : null, shouldCreate);
    }

    @Test
    public void emptyFieldsOnlyWhenAskedAndLengthsPatchedForEveryKind() {
        Parcel parcel = Parcel.obtain();
        writeAll(parcel, false, false);
        // With no value and shouldCreate false, every writer skips its field and writes no bytes.
        assertEquals(0, parcel.dataSize());
        writeAll(parcel, false, true);
        parcel.setDataPosition(0);
        // A null field written with shouldCreate true is a single int, the id with size 0 above
        // it, and no length follows.
        for (int field = 1; field <= 8; field++) {
            assertEquals(field, parcel.readInt());
        }
        assertEquals(parcel.dataSize(), parcel.dataPosition());

        parcel.setDataPosition(0);
        // Empties the parcel so that the set values start at position 0.
        parcel.setDataSize(0);
        writeAll(parcel, true, false);
        parcel.setDataPosition(0);
        assertField(parcel, 1, "v", () -> parcel.readBundle().getString("k"));
        // Only checks that some binder is read back, not which one.
        assertField(parcel, 2, true, () -> parcel.readStrongBinder() != null);
        assertField(parcel, 3, "[7, 8]", () -> Arrays.toString(parcel.createIntArray()));
        // writeParcelable puts the Point's data straight after the header, without the size prefix
        // that list elements get.
        assertField(parcel, 4, new Point(5, 6), () -> Point.CREATOR.createFromParcel(parcel));
        assertField(parcel, 5, "s", parcel::readString);
        assertField(parcel, 6, Arrays.asList("a", "b"), parcel::createStringArrayList);
        // arrays and lists: the count, then each element as 0 (null) or its size and data
        assertField(parcel, 7, Arrays.asList(2, 0, 8, new Point(1, 2)),
                () -> Arrays.asList(parcel.readInt(), parcel.readInt(), parcel.readInt(), Point.CREATOR.createFromParcel(parcel)));
        assertField(parcel, 8, Arrays.asList(1, 8, new Point(9, 9)),
                () -> Arrays.asList(parcel.readInt(), parcel.readInt(), Point.CREATOR.createFromParcel(parcel)));
        parcel.recycle();
    }
}
