/*
 * Offers each delete request from the keyboard to EmojiCompat along with the EditText's editable
 * text, and passes the request on to the wrapped connection only when EmojiCompat does not handle
 * it.
 */
package emoji.text;

import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;

/**
 * Wraps an EditText's input connection so that a keyboard's delete removes an emoji as a whole
 * (EmojiCompat.handleDeleteSurroundingText).
 */
final class EmojiInputConnection extends InputConnectionWrapper {
  private final EditText editText;

  EmojiInputConnection(EditText editText, InputConnection inputConnection, EditorInfo outAttrs) {
    // False makes the wrapped connection fixed, so setTarget cannot replace it.
    super(inputConnection, false);
    this.editText = editText;
  }

  @Override
  public boolean deleteSurroundingText(int beforeLength, int afterLength) {
    // False tells EmojiCompat the lengths count chars.
    return EmojiCompat.handleDeleteSurroundingText(this, editText.getEditableText(), beforeLength, afterLength, false)
        || super.deleteSurroundingText(beforeLength, afterLength);
  }

  @Override
  public boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
    // True tells EmojiCompat the lengths count code points.
    return EmojiCompat.handleDeleteSurroundingText(this, editText.getEditableText(), beforeLength, afterLength, true)
        || super.deleteSurroundingTextInCodePoints(beforeLength, afterLength);
  }
}
