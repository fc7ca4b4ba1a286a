/* A replacement for the telnet library that channel was written for,
 * with only what channel calls. The telnet protocol is handed on to
 * Apache Commons Net's TelnetClient. */
package socket;

import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import org.apache.commons.net.telnet.InvalidTelnetOptionException;
import org.apache.commons.net.telnet.TelnetClient;
import org.apache.commons.net.telnet.TerminalTypeOptionHandler;
import org.apache.commons.net.telnet.WindowSizeOptionHandler;

public class TelnetIO {
  private TelnetClient client;
  private StatusPeer peer;
  private InputStream in;
  private OutputStream out;
  private byte[] buffer = new byte[4096];

  public void setPeer(StatusPeer obj) {
    peer = obj;
  }

  /**
   * Connect to the host. The peer is asked for the terminal type and the
   * window size, which are sent when the host asks for them.
   * Nothing shows what ns is for: it is accepted and left unused.
   */
  public void connect(String host, int port, String ns) throws IOException {
    client = new TelnetClient();
    if (peer != null) {
      String type = (String) peer.notifyStatus(status("TTYPE"));
      Dimension size = (Dimension) peer.notifyStatus(status("NAWS"));
      try {
        client.addOptionHandler(new TerminalTypeOptionHandler(type, false, false, true, false));
        client.addOptionHandler(new WindowSizeOptionHandler(size.width, size.height, false, false, true, false));
      } catch (InvalidTelnetOptionException e) {
        throw new IOException(e.toString());
      }
    }
    client.connect(host, port);
    in = client.getInputStream();
    out = client.getOutputStream();
  }

  private Vector status(String command) {
    Vector v = new Vector();
    v.addElement(command);
    return v;
  }

  /** Waits for bytes from the host; throws IOException when the host closes. */
  public byte[] receive() throws IOException {
    int n = in.read(buffer);
    if (n < 0) throw new IOException("connection closed by the host");
    byte[] b = new byte[n];
    System.arraycopy(buffer, 0, b, 0, n);
    return b;
  }

  public void send(byte b) throws IOException {
    out.write(b);
    out.flush();
  }

  public void send(byte[] b, int len) throws IOException {
    out.write(b, 0, len);
    out.flush();
  }

  public void disconnect() throws IOException {
    if (client != null) client.disconnect();
  }
}
