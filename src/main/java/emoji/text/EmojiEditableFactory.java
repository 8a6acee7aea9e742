package emoji.text;

import android.text.Editable;
import android.text.SpannableStringBuilder;

/**
 * Makes the EditText's editables: SpannableStringBuilders, which keep the emoji spans EmojiCompat
 * adds. One instance serves every EditText.
 */
final class EmojiEditableFactory extends Editable.Factory {
  private static final EmojiEditableFactory INSTANCE = new EmojiEditableFactory();

  public static EmojiEditableFactory getInstance() {
    return INSTANCE;
  }

  @Override
  public Editable newEditable(CharSequence source) {
    return new SpannableStringBuilder(source);
  }
}
