/*
 * Carries one int through a Parcel as a safe-parcel object whose single field has id 2. The field
 * is written between an object header and its finish call.
 */
package playback;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class IntParcelable extends AbstractSafeParcelable {
  public final int value;

  public IntParcelable(int value) {
    this.value = value;
  }

  public static final Parcelable.Creator<IntParcelable> CREATOR = new IntParcelableCreator();

  @Override
  public final void writeToParcel(Parcel dest, int flags) {
    // The start position returned here must be passed to finishObjectHeader, which completes the
    // header once the field is written.
    int headerStart = SafeParcelWriter.beginObjectHeader(dest);
    SafeParcelWriter.writeInt(dest, 2, this.value);
    SafeParcelWriter.finishObjectHeader(dest, headerStart);
  }
}
