import static org.junit.Assert.assertEquals;

import java.awt.Choice;
import java.awt.Color;

import org.junit.Test;

/** The rules that the terminal's parts rest on. */
public class RulesTest {
  @Test
  public void menusWithAndWithoutTheirHeader() throws Exception {
    try (Session s = new Session()) {
      s.put("\033[2;1H\033#5 2 4 15:a;b;c;|\033[4;1H\033#x;y;|\033[4;1H\033#z;|");
      // The third menu lands where the second was and replaces it, so there are two, not three.
      assertEquals(2, s.term.getComponentCount());
      Choice with = (Choice) s.term.getComponent(0), without = (Choice) s.term.getComponent(1);
      // The header's first number, 5, is the width in chars; its second, 2, selects "c".
      assertEquals(5 * s.term.charWidth, with.getWidth());
      assertEquals("c", with.getSelectedItem());
      assertEquals(new Color(160, 0, 96), with.getBackground());
      // Without a header a menu is 32 chars wide on the default grey.
      assertEquals(32 * s.term.charWidth, without.getWidth());
      assertEquals(1, without.getItemCount()); // the menu at the same place replaced
      assertEquals(new Color(176, 192, 192), without.getBackground());
    }
  }

  @Test
  public void objectsDeletedByKindAndByPlace() throws Exception {
    try (Session s = new Session()) {
      int w = s.term.charWidth, h = s.term.charHeight;
      Color green = new Color(0, 184, 0), oval = new Color(128, 255, 128);
      s.put("\033[10;10;40;20;2t\033[10;100;40;20;2t\033[100;10;40;20;2t\033?4;20;1;4;2;10;1;0;0`"
          + "\033[30;5;4;4z\033[360;12w");
      s.pixel(110, 20, green);
      s.pixel(30 * w + 2 * h, 7 * h, new Color(255, 128, 128));
      // CSI z with no arguments removes every pie slice and nothing else.
      s.put("\033[z");              // the pie slices
      s.pixel(30 * w + 2 * h, 7 * h, Color.black);
      // Removes only the kind-2 object at x 10, y 100; the one at 10,10 stays.
      s.put("\033?2;10;100$");      // by place
      s.pixel(20, 110, Color.black);
      s.pixel(20, 20, green);
      s.put("\033[30;5;4;4z\033[360;12w");
      s.pixel(30 * w + 2 * h, 7 * h, new Color(255, 128, 128));
      // Only the most recent kind-2 rect, the one at 100,10, goes.
      s.put("\033[2v");             // the last of a kind
      s.pixel(110, 20, Color.black);
      s.pixel(30 * w + 2 * h, 7 * h, new Color(255, 128, 128)); // the pie slices kept
      s.pixel(20, 20, green);
      s.put("\033?2$");             // all of a kind
      s.pixel(20, 20, Color.black);
      s.pixel(22 * w, 2 * h, oval);
      // A shape of kind 4 with no size and no place removes all of that kind.
      s.put("\033?4;0;0;0;0`");     // all of a kind, by a shape at no place
      s.pixel(22 * w, 2 * h, Color.black);
    }
  }
}
