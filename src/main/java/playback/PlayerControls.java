/*
 * Binder-facing interface of player transport commands, where only setRepeatMode declares
 * RemoteException.
 */
package playback;

import android.os.IInterface;
import android.os.RemoteException;

public interface PlayerControls extends IInterface {
  void play();

  void pause();

  void stop();

  void next();

  void previous();

  void setRepeatMode(int repeatMode) throws RemoteException;

  void setListener(PlayerCallback callback);

  void release();

}
