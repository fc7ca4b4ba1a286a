import display.Terminal;
import display.TerminalHost;

import java.applet.Applet;
import java.io.IOException;
import java.util.Vector;

import socket.StatusPeer;
import socket.TelnetIO;

/**
 * this is an example how to make use of VT100 connections
 *
 * it needs the following applet-tags:
 * <param name="VTcolumns" value="CO">  with CO the number of columns of the terminal
 * <param name="VTrows"    value="RO">  with RO the number of rows of the terminal
 * with ROCO being things like 40, 80 and 80
 * you don't have to define this
 *
 * @see Terminal
 * @see TelnetIO
 */
public class channel implements Runnable, StatusPeer, TerminalHost {
  /**
   * the socket connected to the host
   *
   * @see TelnetIO
   */
  protected  TelnetIO tio;
  /**
   * the actual terminal emulation
   *
   * @see Terminal
   */
  protected  Terminal term = null;
  /**
   * is a connection existent? true if we have a connection, false otherwise
   *
   * @see #connect
   */
  protected  boolean connected=false;
 /**
  * Gates connect: no connection is opened while this is false. It is set through set_active.
  */
 private boolean active=false;
  /**
   * the background-thread that is waiting for input from the host
   *
   * @see TelnetIO
   * @see #run
   */
  private Thread t;
   /**
    * Sent to the host, followed by a newline, right after a successful connect. Null sends
    * nothing.
    */
   private String login;
  /**
   * the default terminal type, maybe you want to change it
   *
   * @see #getTerminalType
   * @see #notifyStatus
   */
  private String terminalID = "vt320";

  /**
   * construct the channel-object (the connection) and initialize the terminal
   * the terminal is placed within the applet as it is a "subwindow"
   * of the applet
   *
   * @param a the applet
   */
  public channel(Applet a,String e,int type,int xSize,int ySize) {
   login=e;	
    try {
      // A missing parameter falls back to a default. A non-numeric one throws and is caught below,
      // which leaves term null.
      String attr1 = a.getParameter("VTcolumns");
      int cols = (attr1 == null) ? 80 : Integer.parseInt(attr1);
      String attr2 = a.getParameter("VTrows");
      int rows = (attr2 == null) ? 25 : Integer.parseInt(attr2);
      String attr3 = a.getParameter("FontSize");
      int fsize = (attr3 == null) ? 0 : Integer.parseInt(attr3);
      String attr4 = a.getParameter("font");
      String font=(attr4 == null) ? "Courier" : attr4;
      if (a.getParameter("VTid")!=null) terminalID=a.getParameter("VTid");
      if (cols == 0) cols = 80;
      if (rows == 0) rows = 80;
      term = new Terminal(cols, rows,font,type, a, null,fsize);
      term.setBottomMargin(rows);
      term.setBorder(2,false);
      term.setBounds(0,0,xSize,ySize);
    } catch (Exception e1) {
      e1.printStackTrace();
    }
  }

  /**
   * this method is the extra-thread that waits for incoming characters
   *
   * @see Runnable
   * @see #run
   */
  public void run() {
    // The loop ends once t is cleared, which disconnect does. The thread sees this only at its
    // next pass.
    while (t!=null) {
      try {
      	if (term==null) continue;
        byte[] b = tio.receive();
        // Data is shown at once and the loop reads again without sleeping. An empty read waits 100
        // ms before polling again.
        if (b.length > 0) {
          
          // The hibyte-0 String constructor maps each byte to the char of the same value, 0 to
          // 255, without using a charset.
          term.putString(new String(b,0));
         
          continue;
        }
        try {
          Thread.sleep(100);
        } catch (Exception ie) {
        }
      } catch (IOException e) {
        // A read failure closes the connection, and run then exits because disconnect clears t.
        disconnect();
      }
    }
  }

  /**
   * Connect to the host (hostname,port).
   * On success the channel sends the login to the host, maybe for 
   * auto-login.
   *
   * @param host the hostname
   * @param port the portnumber
   * @param ns passed on to TelnetIO.connect
   * @return true on success false on error
   * @see Terminal
   * @see TelnetIO
   */
  public boolean connect(String host,int port,String ns) {

    boolean rc = false;
    // Nothing happens for an empty host or while inactive. A live connection with a running thread
    // is left alone.
    if ((host != null) && (host.length() != 0) && active ) {
      if ((t == null) || (!connected)) {
        t = null;
        try {
          // Any previous socket is closed before a new one is made. A failed close is ignored.
          if (tio != null) {
            try {
              tio.disconnect();
              tio = null;
            } catch (IOException e1) {}
          }
         tio = new TelnetIO();
          tio.setPeer(this);
          try {
            tio.connect(host, port,ns);
            connected = true;
          } catch (IOException io_e) {
            tio = null;
            io_e.printStackTrace();
            // On failure tio is cleared and no thread is started, so send keeps returning false.
            return false;
          }
          t = new Thread(this);
          t.setPriority(Thread.MIN_PRIORITY);
          t.start();
          rc = true;
        } catch (Exception e) {
          e.printStackTrace();
          return false;
        }
        // The login goes out only after the reader thread has started.
        if (login != null) {
         	send(login);
  		 	send("\n");
		  
        }
      }
    }
    return rc;
  }

  /**
   * disconnect the channel and close the connection.
   *
   * @see TelnetIO
   */
  public boolean disconnect() {
    boolean rc=false;
    // Without a socket there is nothing to close, and false is returned.
    if (tio == null) return rc;
    try {
      // The flags are cleared before closing, so run and send stop even if the close throws.
      connected = false;
      t = null;
      term.putString("\n\rConnection closed.\n\r");
      tio.disconnect();
      rc=true;
    } catch (Exception e) {
      e.printStackTrace();
      tio = null;
      t = null;
    }
    return rc;
  }

  /**
   * send one byte to the host
   *
   * @param b the byte that goes to the host
   * @see TelnetIO
   * @see #send
   */
  public boolean send(byte b) {
    if (connected) {
      try {
        tio.send(b);
        return true;
      } catch (Exception e) {
        // Any send failure drops the whole connection.
        disconnect();
      }
    }
    return false;
  }

  /**
   * send an complete String to the host.
   *
   * @param s the string that goes to the host
   * @see TelnetIO
   * @see #send
   */
  public boolean send(String s) {
    if (connected) {
      try {
        // getBytes uses the platform default charset.
        byte[] b = s.getBytes();
        int len = b.length;
        tio.send(b,len);
        return true;
      } catch (Exception e) {
        disconnect();
      }
    }
    return false;
  }
  
public void set_active(boolean select)
{ active=select;
  // Requires the terminal built in the constructor.
  term.set_active(select);	
}
  //**
  // notifyStatus is a interface method for all classes that needs to know the
  // size of the terminal and the terminal-type
  // returns Object which can be cast to a string (TTYPE) or a dimension (NAWS)
  //
  public Object notifyStatus(Vector status) {
    // Element 0 names the telnet option being asked about. Any other command yields null.
    String command = (String) status.elementAt(0);
    if (command.equals("NAWS")) return term.term_size();
    if (command.equals("TTYPE")) return (getTerminalType() != null) ?
          getTerminalType() : "vt320";
    return null;
  }

  //**
  // returns the terminal type
  //
  public String getTerminalType() {
    return terminalID;
  }

} // end class channel
