import display.Terminal;
import display.TerminalHost;

import java.applet.Applet;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

/**
 * the applet: a channel whose terminal covers the whole applet,
 * connected to the host
 *
 * it needs the following applet-tags:
 * <param name="host"  value="HO">  with HO the name of the host
 * <param name="port"  value="PO">  with PO the port of the host
 * <param name="login" value="LO">  with LO the login sent to the host
 *
 * @see channel
 */
public class client extends Applet implements TerminalHost {
  /**
   * the connection and its terminal
   *
   * @see channel
   */
  private channel ch;

  public void init() {
    // With no layout manager the terminal keeps the bounds it is given and is never resized by the
    // applet's layout.
    setLayout(null);
    ch = new channel(this, getParameter("login"), 0, getSize().width, getSize().height);
    final Terminal term = ch.term;
    add(term);
    term.addKeyListener(new KeyAdapter() {
      public void keyTyped(KeyEvent e) {
        ch.send(String.valueOf(e.getKeyChar()));
      }
    });
    term.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        // Keys only reach the listener above once the terminal has focus, and a click is what
        // gives it.
        term.requestFocus();
      }
    });
    term.addMouseMotionListener(new MouseMotionAdapter() {
      public void mouseMoved(MouseEvent e) {
        term.check_coord(e.getX(), e.getY(), 0);
      }
    });
    ch.set_active(true);
    // A missing or non-numeric port parameter makes parseInt throw, so init ends before any
    // connection is made.
    ch.connect(getParameter("host"), Integer.parseInt(getParameter("port")), null);
  }

  /**
   * send a String to the host: the terminal's replies and menu choices
   *
   * @see channel#send
   */
  public boolean send(String s) {
    return ch.send(s);
  }
}
