/*
 * Drives the applet end to end: each test opens a Session, which starts the applet, accepts its
 * connection on a loopback socket and reads the login, then writes bytes as the host would.
 * Results are checked on the terminal's image, its cursor, its child components or the bytes it
 * sends back. Most checks wait and retry, since the image is drawn on the event thread after the
 * text is handled. Pixel positions are cell counts times charWidth and charHeight, plus the margin
 * that offset() returns where the check reads the screen image.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import display.Terminal;

import java.awt.Choice;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import javax.imageio.ImageIO;

import org.junit.Test;

/** What the terminal does, a test for each part, through the applet in the browser stand-in. */
public class ClientTest {
  /**
   * The pixel checks compare exact RGB values, so this must match the terminal's default colour
   * exactly.
   */
  private static final Color GREY = new Color(176, 192, 192); // the default text colour

  /** An image file in the code base, the current directory. */
  private static void image(String name, int w, int h, Color c) throws Exception {
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < w; x++)
      for (int y = 0; y < h; y++) img.setRGB(x, y, c.getRGB());
    // A relative name, so the file lands in the working directory, the same one the document test
    // takes as its base.
    ImageIO.write(img, "png", new File(name));
  }

  @Test
  public void showsTheHostsText() throws Exception {
    try (Session s = new Session()) {
      // Traced: "ab" leaves column 2, the tab jumps to 8, 'c' goes to 8, backspace returns to 8,
      // 'd' overwrites it, CR LF goes to row 1, and "xy" ends at column 2, giving (2,1).
      assertEquals(new Dimension(2, 1), s.cursor("ab\tc\bd\r\nxy"));
      s.inked(8, 0, true);
      s.inked(2, 0, false);
      s.inked(1, 1, true);
    }
  }

  @Test
  public void sendsTypedKeys() throws Exception {
    try (Session s = new Session()) {
      // Events dispatched on the terminal reach the key listener that client.init added, which
      // sends each typed char.
      s.term.dispatchEvent(new KeyEvent(s.term, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'n'));
      s.term.dispatchEvent(new KeyEvent(s.term, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\u044f'));
      // Enter goes out as CR LF, and expect reads up to its LF.
      s.term.dispatchEvent(new KeyEvent(s.term, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\n'));
      // a Cyrillic letter goes out whole, as the login does: in the platform's encoding
      assertEquals("n" + new String("\u044f".getBytes(), "ISO-8859-1") + "\r\n", s.expect("\n"));
    }
  }

  @Test
  public void movesTheCursorAndEdits() throws Exception {
    try (Session s = new Session()) {
      // CSI H is 1-based while getCursorPos is 0-based, with width the column and height the row:
      // row 5, column 10 gives (9,4).
      assertEquals(new Dimension(9, 4), s.cursor("\033[5;10H"));
      assertEquals(new Dimension(9, 2), s.cursor("\033[2A"));
      assertEquals(new Dimension(9, 5), s.cursor("\033[3B"));
      assertEquals(new Dimension(13, 5), s.cursor("\033[4C"));
      assertEquals(new Dimension(11, 5), s.cursor("\033[2D"));
      // CSI 20 G and CSI 7 d land on column 20 and row 7 here, unlike H and F.
      assertEquals(new Dimension(20, 5), s.cursor("\033[20G"));
      assertEquals(new Dimension(20, 7), s.cursor("\033[7d"));
      assertEquals(new Dimension(3, 2), s.cursor("\033[3;4F"));
      // Tab stops are set at columns 2 and 4 with ESC H, CSI g clears the one under the cursor at
      // column 2, so CR and tab land on column 4.
      assertEquals(new Dimension(4, 0), s.cursor("\033[1;3H\033H\033[1;5H\033H\033[1;3H\033[g\r\t"));
      int cols = s.term.term_size().width;
      // With every stop cleared by CSI 3 g, the tab goes to the last column.
      assertEquals(new Dimension(cols - 1, 0), s.cursor("\033[3g\r\t"));
      assertEquals(new Dimension(cols - 1, 0), s.cursor("\033[g")); // cleared at the cursor, past the last column
      assertEquals(new Dimension(0, 0), s.cursor("\033[H"));
      // Each edit gets its own row, reached by an absolute CSI H, so each check below looks at one
      // row; on row 0, X inserted at column 0 pushes abcde to columns 1 to 5.
      s.put("\0330abcde\r\033[4hX\033[4l" + "\033[2;1Habcdef\033[2;3H\033[K" + "\033[3;1Habc\033[3;1H\033[@"
          + "\033[4;1Hline\033[4;1H\033[L" + "\033[6;1Hxy\033[6;1H\033[P" + "\033[7;1Hgone\033[7;1H\033[2K");
      s.inked(5, 0, true);  // 'X' inserted
      s.inked(1, 1, true);
      s.inked(2, 1, false); // cleared to the end of the line
      s.inked(0, 2, false); // a blank inserted
      // abc moved one cell right, to columns 1 to 3.
      s.inked(3, 2, true);
      s.inked(0, 3, false); // a line inserted
      // The inserted line pushed "line" down to row 4.
      s.inked(0, 4, true);
      s.inked(0, 5, true);  // a char deleted
      s.inked(1, 5, false);
      s.inked(0, 6, false); // the line cleared
      s.put("\033[6;2H\033[1J");
      s.inked(0, 4, false); // cleared from the start of the screen to the cursor
      s.inked(0, 5, false);
      s.put("\033[8;1Hdown\033[8;1H\033M");
      s.inked(0, 7, false); // pushed down by ESC M
      s.inked(0, 8, true);
      // CSI M on the top row deletes it, so "ab", written on row 1, moves up to row 0, where cell
      // 1 is checked after the cursor checks.
      s.put("\033[J\033[2;1Hab\033[1;1H\033[M");
      s.inked(0, 8, false); // cleared to the end of the screen
      // Cell (9,9) holds no text, so any ink there comes from the cursor.
      s.put("\033[10;10H\0331");
      s.inked(9, 9, true);   // the cursor on
      s.put("\033?25l");
      s.inked(9, 9, false);
      s.inked(1, 0, true);  // a line deleted
      // Two blanks push abc to columns 2 to 4; two deletes leave c at column 0; on row 14,
      // deleting Y moves Z from the last column to the one before it.
      s.put("\033[12;1Habc\033[12;1H\033[2@" + "\033[13;1Habc\033[13;1H\033[2P"
          + "\033[14;" + cols + "HQ\033[14;" + cols + "H\033[P" + "\033[15;" + (cols - 1) + "HYZ\033[15;" + (cols - 1) + "H\033[P");
      s.inked(1, 11, false); // two blanks inserted
      s.inked(2, 11, true);
      s.inked(0, 12, true);  // two chars deleted
      s.inked(1, 12, false);
      s.inked(cols - 1, 13, false); // deleted at the last column
      s.inked(cols - 2, 14, true);
      s.inked(cols - 1, 14, false); // the last column blanked when the line moves left
      s.put("\033[16;" + cols + "HQ\033[16;" + cols + "H\033[K" + "\033[17;" + cols + "HQ\033[17;" + cols + "H\033[J");
      s.inked(cols - 1, 15, false); // cleared to the end of the line from the last column
      s.inked(cols - 1, 16, false); // and to the end of the screen
    }
  }

  @Test
  public void colours() throws Exception {
    try (Session s = new Session()) {
      s.put("\0330\033[31;42mX\033[0m\033[4bY\033[0m\033[70;10;200;50I\033[70bZ\033[0mC\033[3;0;1;1;1c"
          + "\033?0;0fW\033?0;2fW");
      // Each pixel check reads the top-left pixel of cells 0 to 3, where X, Y, Z and C stand.
      int o = s.offset(), w = s.term.charWidth;
      s.pixel(o, o, new Color(0, 184, 0));          // CSI 42 m
      s.pixel(o + w, o, new Color(160, 0, 96));     // CSI 4 b
      s.pixel(o + 2 * w, o, new Color(10, 200, 50)); // colour 70 set by CSI I
      s.pixel(o + 3 * w, o, new Color(0, 64, 192)); // CSI c
      // The two f sequences differ only in their second number, 0 then 2, and their W chars land
      // in cells 4 and 5.
      s.waitFor("bold W unlike plain W", () -> s.inked(5, 0) && !s.same(4, 5, 0));
      s.put("\033[0;0;1;1X");
      s.pixel(o, o, new Color(64, 125, 64));
      s.put("\033[1;1H\033[31mX");
      s.waitFor("blue text", () -> s.drawn(0, 0, rgb -> rgb == new Color(0, 64, 192).getRGB()));
    }
  }

  @Test
  public void cyrillicAndPseudographics() throws Exception {
    try (Session s = new Session()) {
      // Chars sit on even columns 0 to 8: 0x80, a full block 0xDB, 0xC4 and a light shade 0xB0;
      // SoftFont's table gives 0xC4 the code 0011, a single line left and right through the
      // middle, and its light shade inks only pixels with both coordinates even.
      s.put("\0330A \200 \333 \304 \260");
      int o = s.offset(), w = s.term.charWidth, h = s.term.charHeight;
      s.waitFor("Cyrillic A drawn as Latin A", () -> s.inked(2, 0) && s.same(0, 2, 0));
      s.pixel(o + 4 * w, o, GREY);                 // full block
      s.pixel(o + 4 * w + w - 1, o + h - 1, GREY);
      s.pixel(o + 6 * w, o + h / 2, GREY);         // line across the middle
      s.pixel(o + 6 * w, o, Color.black);
      s.pixel(o + 8 * w, o, GREY);                 // light shade
      s.pixel(o + 8 * w + 1, o, Color.black);
    }
  }

  @Test
  public void shapes() throws Exception {
    try (Session s = new Session()) {
      int o = s.offset(), w = s.term.charWidth, h = s.term.charHeight;
      // The rect, line and polygon checks below use plain image coordinates with no offset added,
      // while the slice and oval checks count in cells.
      s.put("\033[100;200;50;20;2t\033[200;10;260;10;12x\033[10;1;4;4z\033[90;4w\033[90;9w"
          + "\033?4;20;1;4;2;10;1;0;0`\033?400;10L\033?440;50L\033[400;50y\033[300;100;340;100;14x\033?320;140P\033[200;300;260;300;12x");
      s.pixel(120, 210, new Color(0, 184, 0));      // rect, below the shapes placed in cells
      s.pixel(230, 300, new Color(255, 128, 128));  // line
      s.pixel(10 * w + 3 * h, 2 * h, new Color(160, 0, 96));       // the first slice, 0 to 90 degrees
      s.pixel(10 * w + h, 2 * h, new Color(152, 152, 255));        // the second, 90 to 180
      s.pixel(22 * w, 2 * h, new Color(128, 255, 128));            // oval
      s.pixel(420, 30, new Color(255, 128, 128));   // the line, gone on as a polyline
      s.pixel(320, 115, new Color(255, 220, 120));  // polygon
    }
  }

  @Test
  public void images() throws Exception {
    image("red.png", 40, 30, Color.red);
    try (Session s = new Session()) {
      int o = s.offset(), w = s.term.charWidth, h = s.term.charHeight;
      // The first image goes at row 2, column 4, so its 40 by 30 centre sits 20 and 15 pixels into
      // that cell.
      s.put("\033[3;5H\033#red.png=A red box!\033?\"red.png\"7;300;200;80;60*\033[10;2H\033?\"red.png\"2;1!");
      s.pixel(o + 4 * w + 20, o + 2 * h + 15, Color.red);
      s.pixel(o + 375, o + 255, Color.red);
      s.pixel(o + w + 2 * w - 2, o + 9 * h + h - 2, Color.red);
      // The event reaches the mouse-motion listener from client.init, which calls check_coord with
      // these coordinates; a pale area then shows just right of the image.
      s.term.dispatchEvent(new MouseEvent(s.term, MouseEvent.MOUSE_MOVED, 0, 0, 4 * w + 20, 2 * h + 15, 0, false));
      s.pixel(o + 4 * w + 40 + w + 1, o + 2 * h + 1, new Color(255, 255, 200));
      s.put("\033[4;2!");
      s.pixel(o + 4 * w + 20, o + 2 * h + 15, Color.black);
      s.put("\033#!");
      s.pixel(o + 375, o + 255, Color.black);
    }
  }

  @Test
  public void imageWindow() throws Exception {
    image("wide.png", 60, 20, Color.blue);
    try (Session s = new Session()) {
      s.put("\033#wide.png%");
      Frame[] frames = Frame.getFrames();
      // The newest frame is taken as the window just opened, as Session does for the applet's
      // frame.
      Frame window = frames[frames.length - 1];
      assertEquals("wide.png", window.getTitle());
      s.waitFor("the image shown", () -> window.isShowing()
          && window.getComponent(0).getSize().equals(new Dimension(60, 20)));
      window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
      // The closing event disposes the window before dispatchEvent returns.
      assertFalse(window.isDisplayable());
    }
  }

  @Test
  public void opensADocument() throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try (Session s = new Session()) {
      s.put("\033#help.html&\033?\"doc/a.html\"&");
    } finally {
      System.setOut(out);
    }
    // The expected lines are this base plus the name given, so both relative names resolve against
    // the working directory.
    String base = new File(".").getCanonicalFile().toURI().toURL().toString();
    assertTrue(printed.toString(), printed.toString().contains(base + "help.html _blank"));
    assertTrue(printed.toString(), printed.toString().contains(base + "doc/a.html _blank"));
  }

  @Test
  public void menus() throws Exception {
    try (Session s = new Session()) {
      // As in RulesTest, the first header number is the width in cells and the second the selected
      // index, here 1, South.
      s.put("\033[3;5H\033#10 1 2 0:North;South;East;|");
      Choice menu = (Choice) s.term.getComponent(0);
      assertEquals(3, menu.getItemCount());
      assertEquals("South", menu.getSelectedItem());
      menu.select(2);
      // Choice.select fires no ItemEvent in AWT, so the change is dispatched by hand.
      menu.dispatchEvent(new ItemEvent(menu, ItemEvent.ITEM_STATE_CHANGED, "East", ItemEvent.SELECTED));
      // The numbers 4;2;2 fit the menu's 0-based column 4 and row 2 and the chosen index 2.
      assertEquals("\033!4;2;2~", s.expect("~"));
      s.put("\033#|");
      assertEquals(0, s.term.getComponentCount());
    }
  }

  @Test
  public void subScreens() throws Exception {
    try (Session s = new Session()) {
      // send, not put: the CSI 6 n reply is read here; 0;5 is row 0, column 5, just past "hello"
      // in the sub-screen, and after ESC ? 0 < it is column 2, past "ab" on the main screen.
      s.send("ab\033?10;5;5;20;1;30;6>\033?1<hello\033[6n");
      assertEquals("\033[0;5R", s.expect("R"));
      s.pixel(10 * s.term.charWidth + s.offset(), 5 * s.term.charHeight + s.offset() + 1, Color.white);
      s.send("\033?0<\033[6n");
      assertEquals("\033[0;2R", s.expect("R"));
    }
  }

  @Test
  public void replies() throws Exception {
    try (Session s = new Session()) {
      // The replies come back in the order asked; CSI 3;7 H is answered as the 0-based 2;6.
      s.send("\033[5n\033[3;7H\033[6n\033[Z");
      Terminal t = s.term;
      assertEquals("\033[0n\033[2;6R" + t.charHeight + ";" + t.charWidth + ";"
          + t.term_size().width + ";" + t.term_size().height + "H", s.expect("H"));
    }
  }

  @Test
  public void telnetOptions() throws Exception {
    try (Session s = new Session("VTid=xterm")) {
      // IAC DO TTYPE, a TTYPE SEND subnegotiation, then IAC DO NAWS; the type sent back is the one
      // named by the VTid parameter.
      s.send("\377\375\030\377\372\030\001\377\360\377\375\037");
      Dimension d = s.term.term_size();
      // NAWS sends each size as two bytes, high first, so this string holds only while width and
      // height are below 256.
      String naws = "\377\373\037\377\372\037\000" + (char) d.width + "\000" + (char) d.height + "\377\360";
      assertEquals("\377\373\030\377\372\030\000xterm\377\360" + naws, s.expect(naws));
    }
  }

  @Test
  public void hostClosesTheConnection() throws Exception {
    // No try-with-resources: the socket is closed mid-test, and close() is called at the end.
    Session s = new Session();
    s.put("\0330login:");
    s.hangUp();
    s.inked(0, 1, true);
    s.waitFor("the cursor below the message", () -> s.term.getCursorPos().equals(new Dimension(0, 2)));
    s.close();
  }

  @Test
  public void pointerToCell() throws Exception {
    image("red.png", 40, 30, Color.red);
    try (Session s = new Session()) {
      Terminal t = s.term;
      int o = s.offset(), w = t.charWidth, h = t.charHeight;
      s.put("\033[3;5H\033#red.png=box!");
      s.pixel(o + 4 * w + 20, o + 2 * h + 15, Color.red);
      // get_coord counts from 1: a pixel in cell column 2, row 1 gives (3,2).
      assertEquals(new Point(3, 2), t.get_coord(o + 2 * w + 1, o + h + 1));
      // image_coord takes coordinates with no offset and returns the image's cell from 1, column 4
      // and row 2 giving (5,3); (-1,-1) where no image lies.
      assertEquals(new Point(5, 3), t.image_coord(4 * w + 20, 2 * h + 15));
      assertEquals(new Point(-1, -1), t.image_coord(1, 1));
      assertTrue(t.check_coord(4 * w + 20, 2 * h + 15, 0));
      assertFalse(t.check_coord(4 * w + 21, 2 * h + 15, 0));
      assertTrue(t.check_coord(1, 1, 0));
      s.put("\033?10;5;5;20;1;30;6>\033?1<");
      // After ESC ? 1 < switches to the sub-screen, this pixel maps to (1,1).
      Point p = t.get_coord(10 * w + 1, 5 * h + 1);
      assertEquals(1, p.x);
      assertEquals(1, p.y);
    }
  }
}
