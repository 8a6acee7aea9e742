package emoji.text;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;

/**
 * Hands each piece of typed text to EmojiCompat, which turns its emoji into spans, while the
 * watcher is enabled and EmojiCompat has loaded. Without expectInitializedEmojiCompat an
 * EmojiCompat that was never configured is simply not used.
 */
final class EmojiTextWatcher implements TextWatcher {
  private final boolean expectInitializedEmojiCompat;
  private boolean enabled = true;

  EmojiTextWatcher(EditText editText, boolean expectInitializedEmojiCompat) {
    this.expectInitializedEmojiCompat = expectInitializedEmojiCompat;
  }

  void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    if (!enabled || count == 0 || !(expectInitializedEmojiCompat || EmojiCompat.isConfigured())) {
      return;
    }
    EmojiCompat emojiCompat = EmojiCompat.get();
    if (emojiCompat.getLoadState() == EmojiCompat.LOAD_STATE_SUCCEEDED) {
      emojiCompat.process(s, start, start + count);
    }
  }

  @Override
  public void afterTextChanged(Editable s) {
  }
}
