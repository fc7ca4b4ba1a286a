/* A stand-in for the web browser that ran the applet (a browser is a host
 * program and is not rebuilt): it shows the applet in a Frame, with the
 * applet parameters given as name=value arguments, width and height among
 * them. The code base and the document base are the current directory. */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class Browser implements AppletStub, AppletContext {
  private HashMap<String, String> parameters = new HashMap<String, String>();
  private Applet applet = new client();
  private URL base;

  public static void main(String[] args) throws Exception {
    new Browser(args);
  }

  public Browser(String[] args) throws Exception {
    for (String arg : args) {
      int i = arg.indexOf('=');
      if (i > 0) parameters.put(arg.substring(0, i), arg.substring(i + 1));
    }
    base = new File(".").getCanonicalFile().toURI().toURL();
    int width = Integer.parseInt(getParameter("width", "800"));
    int height = Integer.parseInt(getParameter("height", "600"));
    Frame frame = new Frame("client");
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        System.exit(0);
      }
    });
    applet.setStub(this);
    applet.setPreferredSize(new Dimension(width, height));
    frame.add(applet);
    frame.pack();
    frame.setVisible(true);
    applet.init();
    applet.start();
    frame.validate();
  }

  private String getParameter(String name, String value) {
    return parameters.containsKey(name) ? parameters.get(name) : value;
  }

  // AppletStub

  public boolean isActive() {
    return true;
  }

  public URL getDocumentBase() {
    return base;
  }

  public URL getCodeBase() {
    return base;
  }

  public String getParameter(String name) {
    return parameters.get(name);
  }

  public AppletContext getAppletContext() {
    return this;
  }

  /**
   * Ignores the request in this stub, where a browser resizes the applet's area on the page.
   */
  public void appletResize(int width, int height) {
  }

  // AppletContext

  public AudioClip getAudioClip(URL url) {
    // Always gives null in this stub, where a browser loads the clip from the URL.
    return null;
  }

  public Image getImage(URL url) {
    return Toolkit.getDefaultToolkit().getImage(url);
  }

  public Applet getApplet(String name) {
    return null;
  }

  public Enumeration<Applet> getApplets() {
    Vector<Applet> applets = new Vector<Applet>();
    applets.addElement(applet);
    return applets.elements();
  }

  public void showDocument(URL url) {
    showDocument(url, "_self");
  }

  public void showDocument(URL url, String target) {
    // Only prints the URL and target, where a browser opens the document in that frame or window.
    System.out.println("showDocument " + url + " " + target);
  }

  public void showStatus(String status) {
  }

  public void setStream(String key, InputStream stream) {
  }

  public InputStream getStream(String key) {
    return null;
  }

  public Iterator<String> getStreamKeys() {
    return null;
  }
}
