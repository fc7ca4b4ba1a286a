/* A replacement for the telnet library that channel was written for:
 * the interface through which TelnetIO asks its peer for the terminal
 * type ("TTYPE", a String) and the window size ("NAWS", a Dimension). */
package socket;

import java.util.Vector;

public interface StatusPeer {
  public Object notifyStatus(Vector status);
}
