/*
 * Checks, on a Robolectric EditText, that EmojiEditTextHelper wraps a text key listener in an
 * EmojiKeyListener. It also checks that the helper returns an already wrapped listener and a
 * DigitsKeyListener as the same objects, gives null for a null input connection, and leaves set
 * text unchanged when EmojiCompat was never configured.
 */
package emoji.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.text.method.DigitsKeyListener;
import android.text.method.KeyListener;
import android.text.method.TextKeyListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmojiEditTextHelperTest {
  @Test
  public void wrapsAKeyListenerOnceAndLeavesNullConnections() {
    EditText editText = new EditText(RuntimeEnvironment.getApplication());
    EmojiEditTextHelper helper = new EmojiEditTextHelper(editText, false);

    KeyListener wrapped = helper.wrapKeyListener(TextKeyListener.getInstance());
    assertTrue(wrapped instanceof EmojiKeyListener);
    // Passing the wrapped listener in again returns it unchanged, so repeated calls do not nest
    // wrappers.
    assertSame(wrapped, helper.wrapKeyListener(wrapped));
    DigitsKeyListener digits = DigitsKeyListener.getInstance("0123456789");
    // A digits-only listener comes back as the same object, unwrapped.
    assertSame(digits, helper.wrapKeyListener(digits));
    assertNull(helper.wrapInputConnection(null, new EditorInfo()));

    // typing with EmojiCompat never configured leaves the text as it is
    editText.setText("abc");
    assertEquals("abc", editText.getText().toString());
  }
}
