/*
 * Writes an IntParcelable to a Parcel and reads it back. It then builds a SafeParcel object by
 * hand, with string, int and long fields around field id 2, to show that the reader takes its
 * value from id 2 and skips the others.
 */
package playback;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntParcelableTest {
  @Test
  public void readsBackTheWrittenValueAndSkipsUnknownFields() {
    Parcel parcel = Parcel.obtain();
    new IntParcelable(-42).writeToParcel(parcel, 0);
    // Rewind before reading, since writing leaves the position at the end of the data.
    parcel.setDataPosition(0);
    assertEquals(-42, IntParcelable.CREATOR.createFromParcel(parcel).value);

    // a newer writer's fields around id 2
    parcel.setDataPosition(0);
    int header = SafeParcelWriter.beginObjectHeader(parcel);
    SafeParcelWriter.writeString(parcel, 1, "name", false);
    SafeParcelWriter.writeInt(parcel, 2, 7);
    SafeParcelWriter.writeLong(parcel, 3, 9L);
    // finishObjectHeader records the object's total size in its header, which is what lets a
    // reader skip past fields it does not read.
    SafeParcelWriter.finishObjectHeader(parcel, header);
    parcel.writeInt(99);
    parcel.setDataPosition(0);
    assertEquals(7, IntParcelable.CREATOR.createFromParcel(parcel).value);
    // Reading 99 next proves the creator left the position exactly at the object's end.
    assertEquals(99, parcel.readInt());
    parcel.recycle();
  }
}
