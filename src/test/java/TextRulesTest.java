import static org.junit.Assert.assertEquals;

import java.awt.Dimension;

import org.junit.Test;

/** The rules of the text, in a JVM of its own: Screen keeps its line feed state in a static field. */
public class TextRulesTest {
  @Test
  public void lineFeedsScrollingAndReset() throws Exception {
    try (Session s = new Session()) {
      assertEquals(new Dimension(1, 0), s.cursor("\nA")); // a lone LF at the very start is skipped
      assertEquals(new Dimension(0, 2), s.cursor("\n\n\r"));
      int last = s.term.term_size().height - 1;
      // Row last + 1, counted from 1, is the bottom row; the CR LF there scrolls instead of moving
      // down.
      s.put("\0330\033[" + (last + 1) + ";1HZ\r\n");
      assertEquals(new Dimension(0, last), s.term.getCursorPos());
      s.inked(0, last - 1, true); // scrolled up at the last line
      s.inked(0, last, false);
      s.put("\033[1m");
      s.inked(0, last - 1, false); // CSI 1 m clears the screen
    }
  }
}
