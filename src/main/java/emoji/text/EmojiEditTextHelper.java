/*
 * Adds emoji handling to an EditText. The constructor registers a text watcher on the edit text
 * and installs an editable factory, and callers then pass their key listener and input connection
 * through the wrap methods to get emoji-aware versions back. Every public call is forwarded to one
 * EmojiHelperBase implementation, which the constructor creates and which lasts as long as this
 * helper. setEnabled reaches only the watcher, so wrappers already handed out stay in place.
 */
package emoji.text;

import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import androidx.core.util.Preconditions;

public final class EmojiEditTextHelper {
  private final EmojiHelperBase helper;

  private int maxEmojiCount = Integer.MAX_VALUE;
  private int enabledState = 0;

  /**
   * The watcher is registered during construction, so building a second helper for the same
   * EditText adds a second watcher.
   */
  public EmojiEditTextHelper(EditText editText, boolean expectInitializedEmojiCompat) {
    Preconditions.checkNotNull(editText, "editText cannot be null");
    this.helper = new EmojiEditTextHelper.EmojiHelperImpl(editText, expectInitializedEmojiCompat);
  }

  public KeyListener wrapKeyListener(KeyListener listener) {
    return this.helper.wrapKeyListener(listener);
  }

  /**
   * A null connection returns null here without reaching the implementation, so the implementation
   * never wraps a null.
   */
  public InputConnection wrapInputConnection(InputConnection inputConnection, EditorInfo outAttrs) {
    if (inputConnection == null) {
      return null;
    } else {
      return this.helper.wrapInputConnection(inputConnection, outAttrs);
    }
  }

  public void setEnabled(boolean enabled) {
    this.helper.setEnabled(enabled);
  }

  /**
   * Split from the public class so that the public methods only delegate and the EditText wiring
   * lives in one subclass.
   */
  abstract static class EmojiHelperBase {
    abstract KeyListener wrapKeyListener(KeyListener keyListener);

    abstract InputConnection wrapInputConnection(InputConnection inputConnection, EditorInfo outAttrs);

    abstract void setEnabled(boolean enabled);
  }

  private static class EmojiHelperImpl extends EmojiHelperBase {
    private final EditText editText;
    private final EmojiTextWatcher watcher;

    /**
     * The watcher is created with the same flag the caller passed and is attached before the
     * editable factory is replaced.
     */
    EmojiHelperImpl(EditText editText, boolean expectInitializedEmoji) {
      this.editText = editText;
      this.watcher = new EmojiTextWatcher(this.editText, expectInitializedEmoji);
      this.editText.addTextChangedListener(this.watcher);
      this.editText.setEditableFactory(EmojiEditableFactory.getInstance());
    }

    /**
     * An EmojiKeyListener is returned unchanged, so wrapping twice does not nest wrappers, and
     * null stays null.
     */
    KeyListener wrapKeyListener(KeyListener keyListener) {
      if (keyListener instanceof EmojiKeyListener) {
        return keyListener;
      } else {
        // Number listeners are left unwrapped.
        return keyListener == null ? null : (!(keyListener instanceof NumberKeyListener) ? new EmojiKeyListener(keyListener) : keyListener);
      }
    }

    /**
     * An EmojiInputConnection is returned unchanged, so repeated wrapping does not stack layers.
     * Other connections are wrapped together with the edit text and the editor info.
     */
    InputConnection wrapInputConnection(InputConnection inputConnection, EditorInfo outAttrs) {
      return inputConnection instanceof EmojiInputConnection ? inputConnection : new EmojiInputConnection(this.editText, inputConnection, outAttrs);
    }

    /**
     * Only the watcher is switched on or off. Wrapped key listeners and input connections keep
     * their wrappers.
     */
    void setEnabled(boolean enabled) {
      this.watcher.setEnabled(enabled);
    }
  }
}
