/*
 * Drives the game's system text box through CDAndroidSystemTextbox's static calls under
 * Robolectric. It checks the Android views that result and the strings sent back, which
 * Game.received() lists in order. The first test runs one session from creation to kill on the
 * activity from Game.start(). The second nulls the class's static view fields and expects every
 * later call to do nothing.
 */
package com.dorralio.mynba2k21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Job 2: the engine drives the system text box. */
@RunWith(RobolectricTestRunner.class)
public class TextBoxTest {
  @Test
  public void textBoxTalksToTheEngine() {
    StaticLibLoader game = Game.start();
    EditText box = game.findViewById(R.id.simpleEditText);
    View parent = (View) box.getParent();

    // The four numbers become the left, top, right and bottom margins of the box's parent, as the
    // next assertion reads them.
    CDAndroidSystemTextbox.CreateTextBox("Name", 10, 20, 30, 40);
    assertEquals(View.VISIBLE, parent.getVisibility());
    ViewGroup.MarginLayoutParams at = (ViewGroup.MarginLayoutParams) parent.getLayoutParams();
    assertEquals(Arrays.asList(10, 20, 30, 40),
        Arrays.asList(at.leftMargin, at.topMargin, at.rightMargin, at.bottomMargin));
    assertEquals(game.findViewById(android.R.id.content), parent.getParent());

    // The first argument becomes the box text and the second its hint.
    CDAndroidSystemTextbox.SetStrings("Bo", "Your name");
    assertEquals("Your name", box.getHint().toString());
    box.append("b");
    box.onEditorAction(EditorInfo.IME_ACTION_SEND);
    CDAndroidSystemTextbox.SetFontSizeLengthColor(12, 4, "#FF0000");
    // The length of 4 set just before caps the text: "Bob" plus "cdef" keeps only "Bobc", the
    // value the final list expects.
    box.append("cdef");
    assertEquals(Color.RED, box.getCurrentTextColor());
    CDAndroidSystemTextbox.DoClear();
    CDAndroidSystemTextbox.SetStrings("Al", "");
    CDAndroidSystemTextbox.GetFocus();
    assertTrue(box.hasFocus());
    assertTrue(shadowOf(game.getApplicationContext().getSystemService(InputMethodManager.class))
        .isSoftInputVisible());
    // KillTextBox returns the current text, here "Al", and hides the parent with GONE.
    assertEquals("Al", CDAndroidSystemTextbox.KillTextBox(""));
    assertEquals(View.GONE, parent.getVisibility());
    // The list holds one empty delivery, ahead of "Bo", and none after "Bobc", so DoClear as
    // tested delivers nothing of its own.
    assertEquals(Arrays.asList("deliverString(74, )", "deliverString(74, Bo)", "deliverString(74, Bob)",
        "deliverString(75, returned)", "deliverString(74, Bobc)", "deliverString(74, Al)"), Game.received());
  }

  @Test
  public void withoutTheLayoutLaterCallsReturnEarly() {
    // Nulling these fields by reflection makes the class act as if its layout was never found.
    for (String field : new String[] {"LCE", "TextBoxParent", "TextBoxChild"}) {
      ReflectionHelpers.setStaticField(CDAndroidSystemTextbox.class, field, null);
    }
    CDAndroidSystemTextbox.PrepareFutureTextBox(null, 0, 0);
    CDAndroidSystemTextbox.SetStrings("Bo", "Your name");
    CDAndroidSystemTextbox.SetFontSizeLengthColor(12, 4, "#FF0000");
    CDAndroidSystemTextbox.DoClear();
    // With no box, KillTextBox returns an empty string and no delivery is recorded.
    assertEquals("", CDAndroidSystemTextbox.KillTextBox(""));
    assertTrue(Game.received().isEmpty());
  }
}
