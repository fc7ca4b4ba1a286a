import static org.junit.Assert.assertTrue;

import display.Terminal;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.IntPredicate;

/** The tests' host: a loopback socket that the applet, started in the
  * browser stand-in, connects to. */
public class Session implements AutoCloseable {
  public Frame frame;
  public Terminal term;
  private ServerSocket server;
  private Socket socket;
  private InputStream in;
  private OutputStream out;
  private ByteArrayOutputStream received = new ByteArrayOutputStream();

  public Session(String... parameters) throws Exception {
    // Port 0 takes a free port; loopback only; a backlog of 1 lets the applet's connect finish
    // before accept runs.
    server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    String[] args = new String[parameters.length + 3];
    args[0] = "host=localhost";
    args[1] = "port=" + server.getLocalPort();
    args[2] = "login=guest";
    // Further parameters follow the three fixed ones, as name=value.
    System.arraycopy(parameters, 0, args, 3, parameters.length);
    new Browser(args);
    Frame[] frames = Frame.getFrames();
    // The applet's frame is taken as the newest frame, so nothing else may open one meanwhile.
    frame = frames[frames.length - 1];
    term = (Terminal) ((client) frame.getComponent(0)).getComponent(0);
    socket = server.accept();
    // A read that waits more than 5 s throws, so a missing reply fails the test instead of hanging
    // it.
    socket.setSoTimeout(5000);
    in = socket.getInputStream();
    out = socket.getOutputStream();
    // The applet sends its login first, ended by CR LF.
    expect("guest\r\n");
  }

  public void send(String s) throws Exception {
    // ISO-8859-1 turns each char 0 to 255 into one byte, so telnet bytes such as \377 go out
    // unchanged.
    out.write(s.getBytes("ISO-8859-1"));
    out.flush();
  }

  /** Reads until the terminal has sent text; returns all it sent so far. */
  public String expect(String text) throws Exception {
    // Reading one byte at a time stops right after the match, so no later reply is taken; earlier
    // unread replies are returned with it.
    while (!received.toString("ISO-8859-1").contains(text)) {
      int b = in.read();
      if (b < 0) throw new EOFException(received.toString("ISO-8859-1"));
      received.write(b);
    }
    String all = received.toString("ISO-8859-1");
    received.reset();
    return all;
  }

  /** Sends s and waits until the terminal has handled it: the second
    * status request is read after the first has been put on the screen. */
  public void put(String s) throws Exception {
    send(s + "\033[5n");
    expect("\033[0n");
    send("\033[5n");
    expect("\033[0n");
  }

  public Dimension cursor(String s) throws Exception {
    put(s);
    return term.getCursorPos();
  }

  public interface Condition {
    boolean holds() throws Exception;
  }

  public static void waitFor(String what, Condition condition) throws Exception {
    // At most 100 tries 50 ms apart, about 5 s, then one last check that asserts.
    for (int i = 0; i < 100 && !condition.holds(); i++) Thread.sleep(50);
    assertTrue(what, condition.holds());
  }

  public int offset() {
    // For example, an 800-pixel-wide terminal with 80 columns of 9 pixels gives (800 - 720) / 2 =
    // 40; drawn and same use the same margin vertically too.
    return (term.getSize().width - term.term_size().width * term.charWidth) / 2;
  }

  /** A copy of the terminal's image, made on the event thread, where paint draws it. */
  public BufferedImage image() throws Exception {
    BufferedImage[] copy = new BufferedImage[1];
    EventQueue.invokeAndWait(() -> {
      BufferedImage b = (BufferedImage) term.buff_image;
      // A copy, so pixels are read from a fixed image while paint may keep drawing into the
      // buffer.
      copy[0] = new BufferedImage(b.getColorModel(), b.copyData(null), false, null);
    });
    return copy[0];
  }

  public Color pixel(int x, int y) throws Exception {
    return new Color(image().getRGB(x, y));
  }

  /** Waits until the pixel at x,y of the terminal's image has colour c. */
  public void pixel(int x, int y, Color c) throws Exception {
    waitFor(x + "," + y + " is " + c, () -> pixel(x, y).equals(c));
  }

  /** Whether a pixel of the cell has an RGB value that matches. */
  public boolean drawn(int col, int row, IntPredicate rgb) throws Exception {
    BufferedImage img = image();
    int x0 = offset() + col * term.charWidth, y0 = offset() + row * term.charHeight;
    // The last column or row of cells is cut at the image edge.
    for (int x = x0; x < Math.min(x0 + term.charWidth, img.getWidth()); x++)
      for (int y = y0; y < Math.min(y0 + term.charHeight, img.getHeight()); y++)
        if (rgb.test(img.getRGB(x, y))) return true;
    return false;
  }

  /** Whether anything but black is drawn in the cell. */
  public boolean inked(int col, int row) throws Exception {
    return drawn(col, row, rgb -> rgb != Color.black.getRGB());
  }

  /** Whether two cells of a row are drawn alike. */
  public boolean same(int col1, int col2, int row) throws Exception {
    BufferedImage img = image();
    int o = offset(), w = term.charWidth, h = term.charHeight;
    // There is no clipping here, so both cells must lie inside the image.
    for (int x = 0; x < w; x++)
      for (int y = o + row * h; y < o + row * h + h; y++)
        if (img.getRGB(o + col1 * w + x, y) != img.getRGB(o + col2 * w + x, y)) return false;
    return true;
  }

  public void inked(int col, int row, boolean ink) throws Exception {
    waitFor("cell " + col + "," + row + (ink ? " drawn" : " blank"), () -> inked(col, row) == ink);
  }

  public void hangUp() throws Exception {
    socket.close();
  }

  public void close() throws Exception {
    hangUp();
    server.close();
    frame.dispose();
  }
}
