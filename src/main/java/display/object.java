/*
 * Holds one item drawn on a terminal screen: its kind (arg), bounding corners, color, fill flag,
 * two extra sizes r0 and r1, an optional image and description, and a point list for vector
 * shapes. The second constructor makes a SCREEN entry that owns a nested Terminal. Add_Vector
 * grows the bounding box to cover each added point.
 */
package display;

import java.applet.Applet;
import java.awt.Image;
import java.awt.Point;
import java.util.Vector;

/** Simple data structure to store information about one of the
  * objects that may be displayed on the terminal screen. */
public class object
  { public int arg;
    public int x0;
    public int y0;
    public int x1;
    public int y1;
    public int r0;
    public int r1;
    public int color;
    boolean fill;
    public Image img;
    String description;
    public double p;
    Vector v;
    Terminal term;

    private void init(int arg, int x0, int y0, int x1, int y1, int col, boolean fill, int r0, int r1, Image img, String description){
      this.arg = arg;
      this.x0 = x0;
      this.y0 = y0;
      this.x1 = x1;
      this.y1 = y1;
      this.color = col;
      this.fill = fill;
      this.r0 = r0;
      this.r1 = r1;
      this.img = img;
      this.description = description;
      term=null;
   	}

    public
      object(int arg, int x0, int y0, int x1, int y1,
      int col, boolean fill, int r0, int r1, Image img, String description)
      { init(arg, x0, y0, x1, y1, col, fill, r0, r1, img, description);
        // p starts at 0, and v stays null until the first Add_Vector call.
        this.p = 0.0;
        v = null;
      }

    public
      object(int x0,int y0,int x1,int y1,String font,int color,int width,int height, Applet a, Terminal t)
      { init(Terminal.SCREEN, x0, y0, x1, y1, color, false, width, height, null, font);
		// y1 goes where channel passes columns and x1 where it passes rows, color fills channel's
		// type slot, and the description field holds the font name.
		term= new Terminal(y1,x1,font,color, a, t,0);
		term.setBottomMargin(0);
		term.setBorder(0,false);

      }

    /** Add a point to a vector object. */
    public void Add_Vector(int x, int y)
      { if (v==null) v = new Vector();
        v.addElement(new Point(x,y));
        // Each point only widens the box: adding (5,9) to the box (10,10)-(20,20) gives
        // (5,9)-(20,20).
        if (x0   > x) x0 = x;
        if (y0   > y) y0 = y;
        if (x1   < x) x1 = x;
        if (y1   < y) y1 = y;
      }
  }
