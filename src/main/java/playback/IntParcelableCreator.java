/*
 * Walks the parcel's fields from the object header to its end offset, keeping only field 2. A
 * parcel without that field yields an IntParcelable holding 0.
 */
package playback;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads back what IntParcelable.writeToParcel wrote: field id 2 is the value, any other field is
 * skipped through its header.
 */
public final class IntParcelableCreator implements Parcelable.Creator<IntParcelable> {
  @Override
  public IntParcelable createFromParcel(Parcel source) {
    int end = SafeParcelReader.validateObjectHeader(source);
    int value = 0;
    while (source.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(source);
      if (SafeParcelReader.getFieldId(header) == 2) {
        // If field 2 appears twice, the later value wins.
        value = SafeParcelReader.readInt(source, header);
      } else {
        SafeParcelReader.skipUnknownField(source, header);
      }
    }
    // Checks that reading stopped exactly at the end offset.
    SafeParcelReader.ensureAtEnd(source, end);
    return new IntParcelable(value);
  }

  @Override
  public IntParcelable[] newArray(int size) {
    // The elements start as null.
    return new IntParcelable[size];
  }
}
