/*
 * Binder-facing interface for querying and driving a remote player. It has getters for position,
 * volume, speed, repeat mode and playing, muted and shuffle flags, and commands to mute, stop,
 * pause and skip. A callback is registered through setListener.
 */
package playback;

import android.os.IInterface;
import android.os.RemoteException;

public interface PlaybackControl extends IInterface {
  float getPosition() throws RemoteException;
  float getVolume() throws RemoteException;
  float getSpeed() throws RemoteException;
  int getRepeatMode() throws RemoteException;

  boolean isPlaying() throws RemoteException;
  boolean isMuted() throws RemoteException;
  boolean isShuffled() throws RemoteException;

  void setMuted(boolean muted) throws RemoteException;

  void stop() throws RemoteException;
  void pause() throws RemoteException;

  void skipToNext() throws RemoteException;

  void setListener(PlaybackCallback callback) throws RemoteException;

  /**
   * Unlike the other methods here, this one declares no RemoteException.
   */
  PlaybackCallback getQueue();
}
