/*
 * Renders a character-grid terminal as an AWT Panel. Cell text and attributes live in a Screen
 * object, and overlay objects (shapes, labels, images and nested terminals) plus choice menus sit
 * on top of it. Text enters through putString and marks rows dirty in the update flags. redraw
 * turns the dirty rows into a repaint, and paint composes the character layer, then the objects,
 * then the cursor into buff_image before copying it out. setBounds must run before any drawing,
 * because it picks the font size, builds the Screen and allocates the buffer. A top-level terminal
 * sends text and pointer coordinates to whichever nested SCREEN object is current.
 */
package display;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.net.URL;
import java.util.Vector;

/**
 * Each instance is either a top-level panel (parent null) or a nested screen owned by a SCREEN
 * object, whose parent is the top-level terminal.
 */
public class Terminal extends Panel
{ private int w0,h0;
  /**
   * Grid size in cells (width = columns, height = rows), not pixels; it is rebuilt by setBounds.
   */
  private Dimension size;
  private Insets insets;
  private boolean raised;

  private TerminalHost host = null;
  
  public Image buff_image;
  private Vector objects, choice;
  private URL url;
  /**
   * multi_screen selects the panel background in Init (entry 39 + multi_screen*4 of the standard
   * palette).
   */
  private int multi_screen, topMargin, bottomMargin;
  public int charHeight,charWidth;
  /**
   * A fixed font height taken from the constructor; 0 or less lets setBounds search for a height.
   */
  private int charHeightFixed;
  private String[] font_name;
  private Font[][] FontList;
  private FontMetrics fm;
  private int charDescent;
  public int cursorX,cursorY;
  private Point selectBegin,selectEnd;
  /**
   * Set by putObject through delay(true) so that the next paint waits before drawing, letting a
   * burst of objects appear together.
   */
  private boolean erase;
  private SoftFont sf=new SoftFont();
  /**
   * While true, paint returns without drawing; menu add and removal set it so that a repaint
   * cannot run halfway through.
   */
  private boolean screenLocked=false;
  /**
   * update[0] requests a full redraw, and update[i+1] marks row i dirty; draw_char_screen clears
   * each row flag after drawing that row.
   */
  private boolean[] update;
  private boolean no_cursor=false;
  private Screen Screen;
  /**
   * Pixel offsets that centre the cell grid inside the panel; only a top-level terminal computes
   * them in setBounds.
   */
  private int xoffset=0,yoffset=0;
  public boolean active;
  /**
   * Last pointer position passed to check_coord for the image hover test.
   */
  private int coord_x,coord_y;
  private Vector thread_vector;
  /**
   * current_screen is the colour id of the nested SCREEN that receives input (0 means this
   * terminal). last_screen is an index that get_screen checks first before it searches.
   */
  private int  current_screen,last_screen;
  Terminal parent;
  private Applet applet;

  public Dimension term_size()
  { return size; }

  /**
   * The applet becomes the host only if it implements TerminalHost; otherwise host stays null and
   * send and menu selections do nothing. Init runs before the code base is read, so url is still
   * null while Init executes.
   */
  public Terminal(int x,int y,String font,int m,Applet a,Terminal parent,int h)
  { applet=a;
    multi_screen=m;
    this.parent=parent;
    try { this.host = (TerminalHost)a;
        } catch(ClassCastException e)
        { this.host = null;
        }
    charHeightFixed=h;
    Init(x,y,font);
    url=applet.getCodeBase();
   }

  /**
   * The colour table has 128 slots: 0..63 are copied from the standard palette, and 64..127 stay
   * null until set_color fills them. update is sized from the requested rows only until setBounds
   * replaces it.
   */
  private void Init(int x,int y,String font)
  { color = new Color[128];
    h0=y;w0=x;
    init_color();
    FontList= new Font[4][4];

    FontList[0][0] = new Font(font,Font.PLAIN,16);
    setFont(FontList[0][0]);
    font_name=new String[4];
    font_name[0]="Monospaced";
    font_name[1]="Serif";
    font_name[2]="SansSerif";
    font_name[3]="Dialog";

    size = new Dimension(x,y);
    choice = new Vector();
    objects= new Vector();
    topMargin= 0;
    erase=false;
    selectBegin= new Point(0,0);
    selectEnd= new Point(0,0);
    setLayout(null);
    setBackground(color_std[39+multi_screen*4]);
    coord_x=0;
    coord_y=0;
    thread_vector= new Vector();
    current_screen=0;
    update= new boolean[y+1];
  }

  public void delay(boolean c)
  { erase=c; }

  /**
   * Resets slots 0..63 to the standard palette and leaves any set_color overrides in 64..127
   * untouched.
   */
  public void init_color()
  { int k;
    for(k=0;k < 64;k++)
     color[k]=color_std[k]; }

  public void set_color(int i,int r,int g,int b)
  {
	// Only the override slots 64..127 can be set; create_color reads slot col+64 as the
	// brightness-1 variant of colour col.
	if( (i < 64) || (i >= 128) ) return;
    color[i]= new Color(r,g,b);
  }
  public void no_cursor(boolean i)
  { no_cursor=i;
    markLine(cursorY,1);
  }

  /**
   * Reports font and grid size as "height;width;columns;rowsH", for example "18;10;80;24H".
   */
  public String get_dimention()
  { String s;
    s=String.valueOf(charHeight)+";"+charWidth+";"+size.width+";"+size.height+"H";
    return s;
  }

  /**
   * Marks row 0 and every row flag as dirty; redraw then sees update[0] and repaints the whole
   * panel.
   */
  public void flush_screen()
  { for(int i=0;i <= size.height;i++)
      update[i]=true;
  }

  /**
   * Searches from the end, so the most recently added object of that kind is found; returns -1 if
   * there is none.
   */
  private int Find_Last_Object(int arg)
  { for(int i=(objects.size()-1);i >=0 ;i--) {
      object ob=(object) objects.elementAt(i);
      if( ob.arg == arg ) return i;
    }
    return -1;
  }

  public synchronized void Delete_Last_Object(int arg)
  { int i;
    if( (i=Find_Last_Object(arg)) >= 0) Delete_Object(i);
    return;
  }

  /**
   * The index stays at 0 because each removal shifts the remaining objects down. All choice menus
   * are removed as well.
   */
  public void Delete_Object()
  { for(int i=0;i < objects.size();)
      Delete_Object(i);
    del_choice();
  }

  /**
   * Removes only the first object of this kind whose origin matches (x, y) exactly, and reports
   * whether one was found.
   */
  public synchronized boolean Delete_Object(int arg,int x,int y)
  { int i;
    for(i=0;i < objects.size();i++) {
      object ob=(object) objects.elementAt(i);
      if( ob.arg == arg )
      { if( (x == ob.x0) && (y == ob.y0) )
        { Delete_Object(i);
	  return true;
	}
      } }
    return false;
  }

  /**
   * An arg of 0 removes every object regardless of kind; the index advances only when nothing was
   * removed.
   */
  public synchronized void Delete_All_Objects(int arg)
  { for(int i=0;i < objects.size();)
     if( (((object) objects.elementAt(i)).arg == arg ) || (arg == 0) )
	Delete_Object(i);
     else i++;
  }

  /**
   * Releases the object's image, flushes a nested terminal's buffer and empties polyline points
   * before removal, then forces a full repaint because the freed area may span any rows.
   */
  public synchronized void Delete_Object(int i)
  { object ob=(object) objects.elementAt(i);
    ob.img=null;
    if( (ob.arg == SCREEN) && (ob.term != null) )
      ob.term.buff_image.flush();
    if( (ob.arg == POLYLINE) || (ob.arg == POLYGON) )
	ob.v.removeAllElements();
    objects.removeElementAt(i);
    update[0]=true;
    repaint();
  }

  /**
   * Places a nested terminal at cell (x0, y0) that is cl columns by rw rows. Any screen at the
   * same origin and any screen with the same id col is removed first, so each id maps to one
   * nested screen.
   */
  public void putScreen(int x0,int y0,int w,int h,int col,int cl,int rw)
  { int i;
   if( (rw == 0) || (cl == 0) || (w == 0) || (h == 0) )
	return;

    Delete_Object(SCREEN,x0,y0);
    for(i=0;i < objects.size();)
      { object ob=(object) objects.elementAt(i);
        if( (ob.arg == SCREEN) && (ob.color == col) )
           Delete_Object(i);
        else i++;
      }
    // The parent passed on is always the top-level terminal, so nested screens never chain more
    // than one level deep.
    object ter=new object(x0,y0,w,h,font_name[0],col,
				cl*charWidth,rw*charHeight,applet,
				(parent==null)?this:parent);
    // The nested panel is positioned in pixels derived from cell units, and its own setBounds then
    // sizes its font and Screen.
    ter.term.setBounds(x0*charWidth,y0*charHeight,cl*charWidth,rw*charHeight);
    ter.term.set_active(active);
    ter.term.draw_buff_image();
    objects.addElement(ter);
    repaint();
  }

  /**
   * Adds a drawing object with pixel coordinates. For RECT, RECT3D, ORECT, OVAL and LABEL, x1 and
   * y1 act as width and height. For LINE they are the second endpoint. r0 and r1 carry arc angles,
   * corner radii, or a label's text colour and font code.
   */
  public void putObject(int arg,int x0,int y0,int x1,int y1,int r0,
			int r1,int col,int fill,Image im,String n)
   { int k;
     if( arg == 0 ) return;
     delay(true);
     char c[]=null;
     if( n != null )
     { c=n.toCharArray();
       // CP866 Cyrillic codes to Unicode
       for(k=0;k < n.length();k++)
         if( (c[k] >= 128) && (c[k] <= 175) )
            c[k]+=912;
         else if( (c[k] >= 224) && (c[k] <= 239) )
                    c[k]+=864;
     }
     if( (arg == POLYLINE) || (arg == POLYGON) )
     { putVect(x0,y0,arg,((n==null)?null:new String(c)));
       return;
     }
     // Only one image is kept per origin; a new IMAGE at the same pixel origin replaces the old
     // one.
     if( arg == IMAGE ) Delete_Object(IMAGE,x0,y0);
     // All-zero coordinates act as a clear command for the rectangle family, labels and ovals; for
     // LINE the clear also removes polylines. Any other kind is still added at (0,0).
     if( (x0 == 0) && (y1 == 0) && (x1 == 0) && (y0 == 0) )
       { if( (arg == RECT) || (arg == RECT3D) || (arg == ORECT) ||
			(arg == LABEL) || (arg == OVAL) )
         { Delete_All_Objects(arg);
           screenLocked=false;
           return;
         }
         if( arg == LINE)
         { Delete_All_Objects(LINE);
	   Delete_All_Objects(POLYLINE);
           screenLocked=false;
           return;
         } }
        else
         { if( (arg == RECT) || (arg == RECT3D) || (arg == ORECT) ||
	       (arg == LABEL) || (arg == OVAL) )
             markLine(y0/charHeight,y1/charHeight+1);
           if( arg == LINE )
	      { int top,height;
		// A line may run upward, so the top row and height are taken from the smaller y.
		if( y0 > y1 ) { top=y1;height=y0-y1; }
		   else { top=y0; height=y1-y0; }
                markLine(top/charHeight,height/charHeight+1);
	      } }
     objects.addElement(new object(arg,x0,y0,x1,y1,r0,(r1>0),col,fill,im,(n==null)?null:new String(c)) );
   }

  public void putVect(int x,int y,int arg)
  { putVect(x,y,arg,null);
  }

  /**
   * Extends the newest POLYLINE or POLYGON, provided it was added after the newest LINE. Otherwise
   * it turns the newest LINE into a polyline or polygon, keeping its two endpoints and appending
   * the new point. With neither present it adds a LINE at the point so that the next call can
   * convert it.
   */
  public void putVect(int x,int y,int arg,String n)
   { int k0,k1;
     if( arg == POLYLINE ) k0=Find_Last_Object(POLYLINE);
       else k0=Find_Last_Object(POLYGON);
     k1=Find_Last_Object(LINE);
     if( (k0 >= 0) && (k0 > k1) )
	((object) objects.elementAt(k0)).Add_Vector(x,y);
       else if( k1 >= 0 )
         { object ob=(object) objects.elementAt(k1);
           int x0,y0,x1,y1;
           x0=ob.x0; y0=ob.y0; x1=ob.x1; y1=ob.y1;
           // Any arg other than POLYLINE converts the line into a POLYGON.
           ob.arg=(arg==POLYLINE)?POLYLINE:POLYGON;
           ob.Add_Vector(x0,y0);
           ob.Add_Vector(x1,y1);
           ob.Add_Vector(x,y);
         }
         else
         objects.addElement(new object(1,x,y,x,y,14,false,0,0,null,n));
   }


  /**
   * Sleeps the calling thread; interruption and other exceptions are ignored.
   */
  void delay(long i)
  { try { Thread.sleep(i); }
	catch(Exception e) {}
  }

  /**
   * The old and new cursor rows are both marked dirty so that the cursor is erased from one row
   * and drawn on the other.
   */
  public void setCursorPos(int x,int y)
   { x=Screen.checkBounds(x,0,size.width-1);
     y=Screen.checkBounds(y,0,size.height-1);
     markLine(cursorY,1);
     cursorX=(x < size.width)?x:size.width;
     cursorY=(y < size.height)?y:size.height;
     markLine(cursorY,1);
   }

  public Dimension getCursorPos()
  { return new Dimension(cursorX,cursorY); }

  public int getTopMargin()
  { return topMargin; }

  /**
   * A value above the top margin becomes the bottom margin. A smaller value makes the old top
   * margin the bottom and the value the new top, for example top=5, i=2 gives top 2 and bottom 5.
   * Both are then kept inside 0..height-1.
   */
  public void setBottomMargin(int i)
  { if( i < topMargin)
	{ bottomMargin=topMargin;
	  topMargin=i;
	}
	else bottomMargin=i;
    if( topMargin < 0 ) topMargin=0;
    if( bottomMargin >= size.height ) bottomMargin=size.height-1;
  }


  public int getBottomMargin()
  { return bottomMargin; }

  /**
   * A width of 0 removes the border; otherwise the inset on every side is the width plus one
   * pixel.
   */
  public void setBorder(int i,boolean raised)
  { if( i == 0 ) insets=null;
     else insets=new Insets(i+1,i+1,i+1,i+1);
    this.raised=raised;
  }


  /**
   * The start row goes through checkBounds with the range 0..height-1. Rows past the grid or past
   * the update array are skipped, and row r maps to flag update[r+1].
   */
  public void markLine(int i,int count)
  { i=Screen.checkBounds(i,0,size.height-1);
    for(int j=0;j < count;j++)
    { if( i+j >= size.height ) break;
      if( i+j+1 < update.length )
            update[i+j+1]=true;
    }
  }

  /**
   * Repaints the smallest strip that covers all dirty rows, for example rows 3 and 7 dirty gives
   * five rows from row 3. update[0] forces a full repaint. With nothing dirty, only the cursor
   * cell is repainted.
   */
  public void redraw()
  { int start=-1,end=-1;
    for(int j=0;j < size.height;j++)
      if( update[j+1] )
       { if( start < 0 ) start=j;
         end=j;
       }
    if( update[0] ) repaint();
     else if( start >= 0 )
	repaint(xoffset,yoffset+start*charHeight,size.width*charWidth,
			(end+1-start)*charHeight);
       else repaint(xoffset+cursorX*charWidth,yoffset+cursorY*charHeight,
				charWidth,charHeight);
  }

  /**
   * Skips the default clear-before-paint, because paint always covers the whole panel from the
   * off-screen buffer.
   */
  public synchronized void update(Graphics gg)
  { paint(gg); }

  /**
   * Returns the pixel x at which column x1 of row y starts, following the same run and word layout
   * that draw_char_screen uses. The start of each word snaps to the cell grid at column*charWidth.
   * Inside a word, x advances by the real glyph widths of the attribute's font. Control characters
   * are rewritten to spaces here, as they are when drawing.
   */
  public int get_cursor_pos(int y,int x1)
  { int x0,k,k0,k1,attr,l;
    x0=0;

    for(k=0;(k < size.width) && (k < x1);k++)
      { k0=0;
	attr=Screen.Attr(y,k);
        if( !sf.inSoftFont(Screen.Char(y,k)) )
	{ while((k+k0 < size.width) &&
		(Screen.Attr(y,k+k0) == attr) &&
                ( !sf.inSoftFont(Screen.Char(y,k+k0)) ) ) {
		if( Screen.Char(y,k+k0) < 32 )
		    Screen.Set_Char(y,k+k0,' ');
		k0++; }
	  FontMetrics fm=getFontMetrics(FontList[attr&3][(attr&0x30)>>4]);
	  k1=0;
	  while( (k1 < k0) && (k+k1 < x1) )
	  { l=k0;
	    // For these attributes, leading spaces are skipped one cell at a time and the word's end l
	    // is found, so each word is measured from its own grid position.
	    if( (attr&7) < 3 )
	    { while((k1 < k0) &&
		(Screen.Char(y,k+k1) == ' ') )
	      { k1++;
		x0=(k+k1)*charWidth;
		if( k+k1 == x1 ) return x0;
	      }
	      l=k1;
	      while((l < k0) &&
		(Screen.Char(y,k+l) != ' ') )
		l++;
	    }
	    while(k1 < l)
	    { if( k+k1 == x1 )
		return x0-(charWidth-fm.charWidth(Screen.Char(y,k+k1)))/2;
              x0+=fm.charWidth(Screen.Char(y,k+k1));
	      k1++;
	    }
	    k1++;
	    x0=(k+k1)*charWidth;
	  }
	}
        // Columns past the measured run fall back to plain grid positions.
        x0=(k+1)*charWidth;
      }
    return x0;
  }


   /**
    * col's low six bits index the palette. Values 64..127 become greys of col1*4 (col 80 gives
    * 64,64,64) with brightness 1 by default; 128..191 default to brightness 2 and 192 and above to
    * 3. Brightness 1 prefers the override in slot col1+64. Brightness 2 lightens: /1.5, +30, *1.5,
    * so 200 becomes 244. Brightness 3 darkens. Brightness 4 lightens with a factor of 2, so 200
    * becomes 326 and is clamped to 255. Any other brightness returns the plain palette entry.
    */
   public Color create_color(int col,int bright)
  { double k0=1.5,k1=1.5,k2=1.5;
    int r,g,b,col1=(col&63);
    if( (col > 63) && (col < 128) )
    { r=g=b=col1*4;
      if( bright == 0 ) bright=1;
    }
    else
      { if( (col >= 128) && (col < 192) && ( bright == 0)) bright=2;
        if( col >= 192 ) if( bright == 0 ) bright=3;
        r=color[col1].getRed();
        g=color[col1].getGreen();
        b=color[col1].getBlue();
      }
    switch(bright)
    { case 1: if( color[col1+64] != null )
		return color[col1+64];
	      else return new Color(r,g,b);
      case 2: break;
      // Darkening subtracts a little from each channel and then divides by 1.5, for example red
      // 200 becomes 116.
      case 3: r-=25;g-=20;b-=15;
	      r=(int)(r/k0);g=(int)(g/k1);b=(int)(b/k2);
	      if( r > 255 ) r=255;
              if( g > 255 ) g=255;
              if( b > 255 ) b=255;
              if( r < 0 ) r=0;
              if( g < 0 ) g=0;
              if( b < 0 ) b=0;
	      return new Color(r,g,b);
      case 4: k2=2.0;
	      break;
      default: return color[col1];
    }
    r=(int)(r/k0);g=(int)(g/k0);b=(int)(b/k0);
    r+=30;g+=30;b+=30;
    r=(int)(r*k2);
    g=(int)(g*k2);
    b=(int)(b*k2);

    if( r > 255 ) r=255;
    if( g > 255 ) g=255;
    if( b > 255 ) b=255;
    if( r < 0 ) r=0;
    if( g < 0 ) g=0;
    if( b < 0 ) b=0;
    return new Color(r,g,b);
  }

  /**
   * Drops finished animation entries first, so the list only holds running ones. An IMAGE
   * placeholder of size w by h then replaces any image at this origin before a new animation
   * thread starts.
   */
  public void Load_Image(String img,int x,int y,int w,int h)
  { int k=0;
    while(k < thread_vector.size())
	if( !( (animation) thread_vector.elementAt(k)).alive )
	  { thread_vector.removeElementAt(k);
	  }
	  else k++;
    putObject(IMAGE,x,y,w,h,0,0,0,0,null,null);
    animation ab=new animation(img,x,y,w,h,this,url,applet);
    if( ab != null )
    { thread_vector.addElement(ab);
      Thread t=new Thread(ab);
      t.start();
    }
  }

  /**
   * The address is appended to the applet code base and opened in a new browser window; failures
   * are only printed to standard error.
   */
  public void Show_Document(String address)
  { try { applet.getAppletContext().showDocument(
                new URL(url+address),
		"_blank");
        } catch( Exception err)
          { System.err.println(err.toString());
          }

  }


  /**
   * Cell coordinates are converted to pixels. Width and height are left 0, so drawing uses the
   * image's natural size; the description becomes the hover tooltip.
   */
  public void Get_Image(String img,int x,int y,String desciption)
  { Image im=applet.getImage(url,img);
    putObject(IMAGE,x*charWidth,y*charHeight,0,0,0,0,0,0,
		im,desciption);
  }

  /**
   * Blocks the caller, polling every 100 ms until the animation reports a non-zero load state,
   * then sizes the window to the animation's dimensions and shows it. The closure listener
   * receives the frame and thread for when the window closes.
   */
  public void Show_Image(String im)
  { Class co=applet.getClass();
    Frame fm=new Frame(im);
    animation f=new animation(im,5000,co);
    Thread t=new Thread(f);
    try { fm.addWindowListener(new TerminalClosure(f,t,fm));
    } catch(Exception e) { }
    if( f != null ) {
      fm.add("North",f);
      t.start();
    try
    { while(f.load() == 0)
      {  Thread.sleep(100); }
      Dimension d =f.dim();
      fm.setSize(d);
      fm.show();
    } catch(Exception ce) { }
 }
 }

  /**
   * Returns the foreground (colr 0) or background (colr 1) colour for an attribute; any other colr
   * returns the background's unadjusted RGB. Foreground colour sits in bits 8..15 and background
   * in bits 16..23, with brightness read from bits 14..15 and 22..23. When both colour fields are
   * 0, the standard pair from slots 7 and 0 is used.
   */
  private Color tcolor(int m,int colr)
  { int r,g,b;
    Color cc,cc1;
    cc=create_color((m&COLOR_FG)>>8,m>>14&3);
    cc1=create_color((m&COLOR_BG)>>16,m>>22&3);
    if( ((m&COLOR_FG) == 0) && ((m&COLOR_BG) == 0) )
    {  cc=color[COLOR_FG_STD];
       cc1=color[COLOR_BG_STD];
    }
    r=cc1.getRed();g=cc1.getGreen();b=cc1.getBlue();
    // A relief cell on a bright background (channel sum above 300) has that background dimmed to
    // 80% so that its edges show.
    if( (r+g+b > 300) && ( (m&RELIEF) != 0) )
     cc1=new Color ( (int) (r*0.8),(int) (g*0.8),(int) (b*0.8));
    // BLWT washes both colours toward grey: each channel becomes c/3+64, so 255 becomes 149 and 0
    // becomes 64.
    if( (m&BLWT) != 0)
    { cc1=new Color( cc1.getRed()/3+64,
                     cc1.getGreen()/3+64,
                     cc1.getBlue()/3+64);
      cc=new Color( cc.getRed()/3+64,
                    cc.getGreen()/3+64,
                    cc.getBlue()/3+64);
    }
    if(colr == 0) return cc;
    if( colr == 1)return cc1;
    return new Color(r,g,b);
  }


  /**
   * Draws only rows flagged in update, unless update[0] forces every row, and clears each row flag
   * once the row is drawn. Cells are grouped into runs that share the low 24 attribute bits; each
   * run gets one background fill and then its text.
   */
  private void draw_char_screen(Graphics g)
   { int k, k1, k0, y0, x0, x1, attr, red, green, blue;
     Color fore,back;
     String s;
     for (int i = 0; i < size.height; i++)
     { if ( (update[0] == false) && (update[i+1] == false) ) continue;
       update[i+1]=false;
       for (int j = 0; j < size.width; j++) {
 	  k=0;
 	  attr = Screen.Attr(i, j);
          fore=tcolor(attr,0);
          back=tcolor(attr,1);
	  // A run stops at a change of attribute or at a soft-font character. A cell with bits
	  // 0x0C000000 set (the left or right box edge bits) is included but ends the run.
	  while( ((j+k) < size.width) &&
 	  	 ((Screen.Attr(i, j + k)&0xffffff) == (attr&0xffffff)) &&
                 ( !sf.inSoftFont(Screen.Char(i,j+k)) ) ) {
		if( Screen.Char(i,j+k) < 32 )
		    Screen.Set_Char(i,j+k,' ');
		if( (Screen.Attr(i, j + k)&0x0C000000) != 0 )
	        { attr=Screen.Attr(i, j + k);
		  k++;
                  break; }
		k++; }
	    // A soft-font cell at the start yields an empty run, so it is treated as a single cell and
	    // drawn by the soft-font branch.
	    if( k == 0 ) k=1;
 	    g.setColor(back);
 	    g.fillRect(xoffset+j * charWidth,yoffset+i * charHeight,
 		       charWidth * k, charHeight);
 	       if( !sf.inSoftFont(Screen.Char(i,j)) )
 	       { g.setFont(FontList[attr&3][(attr&0x30)>>4]);
 	         k0=0;
 	         while(k0 < k)
 	         { k1=k;
 	           // When attribute bit 2 is clear, text is drawn word by word, each at its own
 	           // column, so proportional glyphs stay aligned with the grid; otherwise the whole
 	           // run is drawn as one string.
 	           if( (attr&4) == 0 )
 	           { while((k0 < k) && (Screen.Char(i,j+k0) == ' ') )
 	              k0++;
 	             k1=k0;
 	             while((k1 < k) && (Screen.Char(i,j+k1) != ' ') )
 	               k1++;
 	           }
 		   s = Screen.Chars(i,j+k0,k1-k0);
                   // For tall fonts, non-black text gets a black copy one pixel to the right, at
                   // two heights, as a shadow.
                   if( (!fore.equals(Color.black)) && (charHeight > 20) )
                   {   g.setColor(Color.black);
                       g.drawString(s, xoffset+(k0+j) * charWidth+1,
				(i + 1) * charHeight - charDescent+yoffset);
                       g.drawString(s, xoffset+(k0+j) * charWidth+1,
				(i + 1) * charHeight - charDescent+yoffset-1);
                   }
		   g.setColor(fore);

		   g.drawString(s, xoffset+(j+k0) * charWidth,
                      			(i + 1) * charHeight - charDescent+yoffset-1);
 		   k0=k1+1;
 	         }
 	         // Skips past the run; the loop's own increment then moves to the next cell.
 	         j+= (k-1);
 	       }
                  else for(k0=0;k0 < k;k0++)
		       if(Screen.Char(i,j+k0) != 0)
  		    sf.drawChar(g,Screen.Char(i,j+k0),xoffset+(j+k0)*charWidth,
  		       i*charHeight+yoffset,charWidth,charHeight,fore,0);

 	  }

	// A second pass over the row draws box edges and relief on top of the text for every cell,
	// dirty or not.
	for(int l=0;l < size.width;l++)
	{ attr = Screen.Attr(i, l);
          double kof=1.4;
	  if( (attr&BOX) != 0 )
          { int shdw=(attr>>24)&15, mask=(attr>>24)&16;
             x0 = xoffset+l * charWidth;
             y0 = i * charHeight+yoffset;
             x1 = charWidth;
             fore=tcolor(attr,2);
             red=fore.getRed();green=fore.getGreen();blue=fore.getBlue();
             if((red=(int)(red*kof)) > 255) red=255;
             if((green=(int)(green*kof)) > 255) green=255;
             if((blue=(int)(blue*kof)) > 255) blue=255;
             if( (shdw&1) != 0)
             { if(mask == 0) g.setColor(new Color(red,green,blue));
		else g.setColor(new Color(red>>1,green>>1,blue>>1)) ;
	       g.drawLine(x0,y0,x0+x1,y0);
	       g.drawLine(x0,y0+1,x0+x1,y0+1); }
             if( (shdw&2) != 0)
             { if(mask == 0) g.setColor(new Color(red>>1,green>>1,blue>>1));
	       else g.setColor(new Color(red,green,blue)) ;
	       g.drawLine(x0,y0+charHeight-2,x0+x1,y0+charHeight-2);
	       g.drawLine(x0,y0+charHeight-1,x0+x1,y0+charHeight-1); }
             if( (shdw&4) != 0 )
             { if(mask == 0) g.setColor(new Color(red,green,blue));
	       else g.setColor(new Color(red>>1,green>>1,blue>>1)) ;
             // Shortens the inner vertical line where a top or bottom edge is also drawn, so the
             // corners do not overlap.
             k0=0;k1=1;
             if( (shdw&1) != 0) k0=1;
             if( (shdw&2) != 0) k1=2;
             g.drawLine(x0,y0,x0,y0+charHeight-1);
             g.drawLine(x0+1,y0+k0,x0+1,y0+charHeight-k1);
           }
             if( (shdw&8) != 0 )
             { if(mask == 0) g.setColor(new Color(red>>1,green>>1,blue>>1));
	       else g.setColor(new Color(red,green,blue)) ;
             k0=0;k1=1;
             if( (shdw&1) != 0) k0=1;
             if( (shdw&2) != 0) k1=2;
             g.drawLine(x0+charWidth-1,y0,x0+charWidth-1,y0+charHeight-1);
             g.drawLine(x0+charWidth-2,y0+k0,x0+charWidth-2,y0+charHeight-k1); }
           }
           // A relief value of 1 paints the bottom and right in black and the top and left in a
           // lightened background; other values swap the two. Vertical edges are drawn only where
           // the background colour changes from the neighbouring cell, so adjacent relief cells
           // form one shape.
           if( (attr&RELIEF) != 0 )
            {
              Color ff=Color.black;
              Color fill=create_color((attr&COLOR_BG)>>16,4);
              if( (attr&BLWT) != 0)
              { int sr;
                sr=(int)(fill.getRed()*0.3)+(int)(fill.getGreen()*0.3)+
                      (int)(fill.getBlue()*0.3);
                fill=new Color( (int)(sr*0.8),(int)(sr*0.9),sr );
                sr=(int)(ff.getRed()*0.3)+(int)(ff.getGreen()*0.3)+
                   (int)(ff.getBlue()*0.3);
                ff=new Color( (int)(sr*0.8),(int)(sr*0.9),sr );
              }
              if( (attr&RELIEF)>>6 == 1)
                 g.setColor(ff);
              else g.setColor(fill);
              if( (l >= size.width) || ((attr&COLOR_BG) != (Screen.Attr(i,l)&COLOR_BG)) )
               g.drawLine(xoffset+l*charWidth+charWidth-1,yoffset+i*charHeight,
                                xoffset+l*charWidth+charWidth-1,yoffset+(i+1)*charHeight-1);
              g.drawLine(xoffset+l*charWidth,yoffset+(i+1)*charHeight-1,
                                xoffset+l*charWidth+charWidth,yoffset+(i+1)*charHeight-1);
              if( (attr&RELIEF)>>6 == 1 )
                 g.setColor(fill);
              else g.setColor(ff);
              if( (l == 0) || ((attr&COLOR_BG) != (Screen.Attr(i,l-1)&COLOR_BG)) )
               g.drawLine(xoffset+l*charWidth,yoffset+i*charHeight,xoffset+l*charWidth,
                                yoffset+(i+1)*charHeight-1);
              g.drawLine(xoffset+l*charWidth,yoffset+i*charHeight,
                                xoffset+l*charWidth+charWidth,yoffset+i*charHeight);
            if( (attr&COLOR_BG) != (Screen.Attr(i,l+1)&COLOR_BG) )
              { if( (attr&RELIEF)>>6 == 1 ) g.setColor(ff);
                 else g.setColor(fill);
               g.drawLine(xoffset+(1+l)*charWidth,yoffset+i*charHeight,
                                xoffset+(1+l)*charWidth,yoffset+(i+1)*charHeight-1);
           }
         }
       } }
  }


  /**
   * Draws objects in insertion order, so later objects cover earlier ones. y0 records the last
   * image that is both hovered and described, so its tooltip can be drawn after everything else.
   */
  private void draw_image_screen(Graphics g)
   { int y0=-1,k,l,w;
     for(int i=0;i < objects.size();i++)
      { object ob=(object) objects.elementAt(i);
        g.setColor(color[ob.color]);
        if( ( (ob.arg == POLYLINE) || (ob.arg == POLYGON) ) &&
            (ob.v != null) )
        { int kl=ob.v.size();
          if( kl > 0 )
          { int[] x=new int[kl];
	    int[] y=new int[kl];
            for(int kk=0;kk < kl;kk++)
            { Point p=(Point) ob.v.elementAt(kk);
              x[kk]=p.x;
              y[kk]=p.y; }
            if( ob.arg == POLYLINE )
              g.drawPolyline(x,y,kl);
            else { if(ob.fill)
		     g.fillPolygon(x,y,kl);
		     else g.drawPolygon(x,y,kl);
                 }
          }
        }
	if( ob.arg == LINE )
          g.drawLine(ob.x0,ob.y0,ob.x1,ob.y1);
        if( ob.arg == ORECT )
         { if( ob.fill ) g.fillRoundRect(ob.x0,ob.y0,ob.x1,ob.y1,ob.r0,ob.r1);
           else g.drawRoundRect(ob.x0,ob.y0,ob.x1,ob.y1,ob.r0,ob.r1);
         }
        if( ob.arg == RECT3D)
         { if( ob.fill ) g.fill3DRect(ob.x0,ob.y0,ob.x1,ob.y1,true);
           else g.draw3DRect(ob.x0,ob.y0,ob.x1,ob.y1,true);
         }
        if( ob.arg == RECT )
         { if( ob.fill ) g.fillRect(ob.x0,ob.y0,ob.x1,ob.y1);
           else g.drawRect(ob.x0,ob.y0,ob.x1,ob.y1);
         }
        if( ob.arg == OVAL )
         { if( ob.fill ) g.fillOval(ob.x0,ob.y0,ob.x1,ob.y1);
           else g.drawOval(ob.x0,ob.y0,ob.x1,ob.y1);
         }
        if( ob.arg == ARC )
         { if( ob.fill ) g.fillArc(ob.x0,ob.y0,ob.x1,ob.y1,ob.r0,ob.r1);
           else g.drawArc(ob.x0,ob.y0,ob.x1,ob.y1,ob.r0,ob.r1);
         }
        if( ob.arg == LABEL )
        { if( ob.fill ) g.fill3DRect(ob.x0,ob.y0,ob.x1,ob.y1,true);
          if( ob.description != null ) {  k=64;
          // r1 packs the label font: r1/4 (mod 4) picks the font-name index and r1%4 the style,
          // for example 6 gives index 1 in italic. The size starts at 63 and drops by one until
          // the text fits the box or the size reaches 6.
          l=0; w=0; int k0=ob.r1/4, l0=ob.r1 % 4;
	  Font f; k0=k0%4;
	  // shrink the font until the label fits its box
	  do{ f=new Font(font_name[k0],l0,--k); fm=getFontMetrics(f); }
		while((k > 6) && ( ((l=fm.getHeight()) > ob.y1) ||
		  ((w=fm.stringWidth(ob.description)) > ob.x1 ) ) );
	  g.setFont(f);
	  k=ob.r0;
          // A filled label draws a black copy one pixel to the right as a shadow, then the text in
          // colour slot r0; the text is centred horizontally in the box.
          if( ob.fill && (ob.color != 0) ) { g.setColor(Color.black);
                                             g.drawString(ob.description,ob.x0+(ob.x1-w)/2+1,
						ob.y0+l-fm.getDescent()); }
	  if( ob.fill ) g.setColor(color[k]);
          g.drawString(ob.description,ob.x0+(ob.x1-w)/2,
				ob.y0+l-fm.getDescent()-1);

        } }
        if( (ob.arg == IMAGE) && (ob.img != null) )
        { w=ob.img.getWidth(this);
	  l=ob.img.getHeight(this);
          // For images, fill is the hover flag set by check_coord rather than a fill style.
          if( ob.fill && (ob.description!= null) ) y0=i;
          if( (w > 0) && (l > 0) )
          { double kof=0.0;
	    // An image that would pass the buffer's right or bottom edge is scaled down, and the
	    // scaled size is stored in x1 and y1. For example, wc=640, x0=440 and width 400 give a
	    // scale of 0.5, so the image is drawn 200 wide.
	    if( w+ob.x0 > wc)
	      { kof=(double)(wc - ob.x0)/w;
                ob.x1=(int)(w*kof);
                ob.y1=l=(int)(l*kof); }
            if( l+ob.y0 > hc)
	    { kof=(double)(hc-ob.y0)/l;
              ob.x1=(int)(w*kof);
              ob.y1=(int)(l*kof); }
            // A width or height of 0 means the natural size; it is stored so that hit tests in
            // check_coord and image_coord can use it.
            if( ob.x1 == 0 ) ob.x1=w;
            if( ob.y1 == 0 ) ob.y1=l;
          if( (ob.x1 == w) && (ob.y1 == l) )
            g.drawImage(ob.img,ob.x0+xoffset,
			      ob.y0+yoffset,this); else
          { g.drawImage(ob.img, ob.x0+xoffset,
			      ob.y0+yoffset,ob.x1,ob.y1,
				this);
          } } }
      if( ob.arg == SCREEN )
        {  ob.term.draw_buff_image();
	   if( ob.term.buff_image != null )
 	   { g.drawImage(ob.term.buff_image,ob.x0*charWidth+xoffset,ob.y0*charHeight+yoffset,this);
             g.setColor(Color.white);
             g.drawRect(ob.x0*charWidth+xoffset,ob.y0*charHeight+yoffset,ob.r0,ob.r1);
           }
        }
   }
   // tooltip with the description of the image under the pointer
   if( y0 >= 0)
    { int x0,x1,y1,k0;
      object ob=(object) objects.elementAt(y0);
      if( ob.fill && (ob.description!= null) )
       { try { Font f=new Font("Monospaced",Font.PLAIN,charHeight*2/3);
	       FontMetrics fm=getFontMetrics(f);
               l=ob.description.length();
               if(fm != null)
               { k0=l*fm.charWidth('@');
                 g.setColor(new Color(255,255,200));
                 x0=ob.x0+xoffset;
                 y0=ob.y0+yoffset;
                 x1=ob.x1;
                 y1=ob.y1;
                 if(x0+x1+k0+charWidth > size.width*charWidth) x0=x0-(k0+charWidth);
                 else x0=x0+x1+charWidth;
                 g.fillRect(x0,y0,k0+3,charHeight-1);
                 g.setColor(Color.black);
                 g.drawRect(x0,y0,k0+3,charHeight-1);
                 g.setFont(f);
                 g.drawString(ob.description,x0+2,y0+charHeight-2-charDescent);
                 g.setFont(FontList[0][0]);
	       }}
          catch(Exception e) { e.printStackTrace(); } }
   }
  }

  /**
   * Creates the buffer at the last setBounds size if none exists yet. Characters, then objects,
   * then the cursor are drawn into it, so the cursor stays on top.
   */
  public void draw_buff_image()
   {  if(buff_image==null)
            { System.err.println("wc="+wc+" hc="+hc);
              buff_image=applet.createImage(wc,hc); }
      Graphics g=buff_image.getGraphics();
      draw_char_screen(g);
      draw_image_screen(g);
      draw_cursor(g);
  }

  /**
   * The cursor is a two-pixel bar four pixels above the bottom of its row, spanning the real width
   * of the glyph under it. It is black over backgrounds whose channel sum exceeds 512 and white
   * otherwise.
   */
  private void draw_cursor(Graphics g)
   { if( (!no_cursor) &&
         (cursorY >= 0) && (cursorY < size.height) )
   { int col=Screen.Attr(cursorY,cursorX);
     Color f=create_color((col&COLOR_BG)>>16,col>>22&3);
     if( f.getRed()+f.getGreen()+f.getBlue() > 512)
      g.setColor(Color.black);
     else g.setColor(Color.white);
     int k0=get_cursor_pos(cursorY,cursorX);
     int x=get_cursor_pos(cursorY,cursorX+1)-k0;
     int y1=(cursorY+1)*charHeight+yoffset-4;
     g.fillRect(xoffset+k0,y1,x,2);
   } }

  /**
   * Nothing is drawn while inactive or locked. If erase is set, paint waits 200 ms; another
   * delay(true) during that sleep makes the loop wait again.
   */
  public synchronized void paint(Graphics g)
  { if( !active ) return;
    while(true)
    { if( screenLocked ) return;
      if( erase )
      { erase=false;
	delay(200);
      }
      if( !erase ) break;
    }
    draw_buff_image();
    g.drawImage(buff_image,0,0,this);
    start_draw=false;
    update[0]=false;
    erase=false;
  }

  /**
   * The last bounds given to setBounds; wc and hc also size the lazily created buffer and limit
   * image scaling.
   */
  private int xc,yc,wc,hc;

  private void setBounds() { setBounds(xc,yc,wc,hc); }

  /**
   * Zero width or height is ignored. Without a fixed height, the font size drops from 33 until w0
   * columns and h0 rows fit; for example, an 800-pixel width with w0=80 needs an 'm' no wider than
   * 10. One row fewer than fits is used. The Screen is rebuilt, so earlier cell content is not
   * kept.
   */
  public void setBounds(int x,int y,int w,int h)
  { if( (w == 0) || (h == 0) )
    return;
    xc=x; yc=y; wc=w; hc=h;
    int inw=0,inh=0;
    if (insets != null) { inw = insets.left + insets.right;
        		  inh = insets.top + insets.bottom; }
    w-=inw;
    h-=inh;
    String name;
    name=FontList[0][0].getName();
    if( charHeightFixed > 0)
     { charHeight=charHeightFixed;
       fm=getFontMetrics(FontList[0][0]=new Font(name,Font.PLAIN,charHeight));
     }
    else
    { charHeight=34;
      fm=getFontMetrics(FontList[0][0]=new Font(name,Font.PLAIN,34));
      // largest font that still fits w0 x h0 characters
      do{ charHeight--;
        fm=getFontMetrics(FontList[0][0]=new Font(name,Font.PLAIN,charHeight));
      } while((w/fm.charWidth('m') < w0) ||
              (h/fm.getHeight() < h0));
    }
    charWidth=fm.charWidth('m');
    size=new Dimension(w/charWidth,h/fm.getHeight()-1);
    Screen=new Screen(size.height,size.width,this);
    bottomMargin=size.height-1;
    update=new boolean[size.height+1];
    for(int i=1;i <= size.height;i++)
      update[i]=true;
    // Font row 0 uses the chosen font name and rows 1..3 the other names in font_name. Columns
    // 0..3 hold plain, italic, bold and bold italic; attributes index this table in drawing.
    for(int i=0;i < 4;i++) {
    String s=(i == 0)?name:font_name[i];
    FontList[i][0]=new Font(s,Font.PLAIN,charHeight);
    FontList[i][1]=new Font(s,Font.ITALIC,charHeight);
    FontList[i][2]=new Font(s,Font.BOLD,charHeight);
    FontList[i][3]=new Font(s,Font.BOLD+Font.ITALIC,charHeight);
    }
    setFont(FontList[0][0]);
    fm= getFontMetrics(FontList[0][0]);
    charWidth=fm.charWidth('m');
    // charHeight becomes the metric line height, which can differ from the point size used to
    // choose the font.
    charHeight=fm.getHeight();
    charDescent=fm.getDescent();
    System.err.println(FontList[0][0].getName()+
		" height="+charHeight+" y="+size.height+
                " x="+size.width+
		" h0="+h0+" w0="+w0+" descent="+charDescent);

    sf.setHeigh(charHeight);
    x=size.width*charWidth;
    y=size.height*charHeight;
    // Only a top-level terminal resizes its own panel and centres the grid; a nested one is placed
    // by putScreen.
    if( parent == null ) {
        super.setBounds(xc+((insets != null)?insets.left:0),yc,x+inw,y+inh);
	xoffset=(super.getSize().width-size.width*charWidth)/2;
	yoffset=(super.getSize().height-size.height*charHeight)/2;
    }
    buff_image=applet.createImage(x,y);
    update=new boolean[size.height+1];
  }

  /**
   * Returns the pixel size of the grid plus any border, and preferredSize reports the same so a
   * layout manager keeps the grid whole.
   */
  public Dimension size()
  { int w=0,h=0;
    w=size.width*charWidth;h=size.height*charHeight;
    if(insets != null )
    { w+=insets.left+insets.right;
      h+=insets.top+insets.bottom;
    }
    return new Dimension(w,h);
  }

  public Dimension preferredSize() { return size(); }

  public Insets insets()
  { return (insets == null) ?
        super.getInsets() : insets; }

  /**
   * Converts a pixel position to 1-based cell coordinates, for example xoffset 4, charWidth 10 and
   * x=27 gives column 3. When a nested screen is current, the position is shifted to its origin
   * and handed to it instead.
   */
  public Point get_coord(int x,int y)
  { Point p=new Point(-1,-1);
    object ter=get_screen();
    if( ter != null )
      return ter.term.get_coord(
			x-ter.x0*charWidth,
			y-ter.y0*charHeight);
    p.x=(x-xoffset)/charWidth+1;
    p.y=(y-yoffset)/charHeight+1;
    return p;
  }

  /**
   * Returns the 1-based cell of the top-left corner of the first image that strictly contains the
   * point, or (-1,-1) when none does; nested screens are handled as in get_coord.
   */
  public Point image_coord(int x,int y)
   { object ter=get_screen();
     if( ter != null )
       return ter.term.image_coord(
			x-ter.x0*charWidth,
			y-ter.y0*charHeight);
     Point p=new Point(-1,-1);
     for(int i=0;i < objects.size();i++)
     { object ob=(object) objects.elementAt(i);
       if( (ob.arg == IMAGE) && (ob.img != null) &&
          (ob.x1 != 0) && (x > ob.x0) && (x < ob.x0+ob.x1) &&
          (y > ob.y0) && (y < ob.y0+ob.y1) )
        { p.x=ob.x0/charWidth+1;
          p.y=ob.y0/charHeight+1;
          break;
        } }
     return p;
   }

  /**
   * Only the top level resolves the current nested screen. The cached index is tried first, then a
   * linear search runs; a miss resets the cache to 0 and returns null.
   */
  private object get_screen()
  { if(parent != null) return null;
    if((current_screen == 0) || (objects.size() == 0)) return null;
    if( last_screen >=objects.size() ) last_screen=0;
    object ter=(object) objects.elementAt(last_screen);
    if( ter == null ) return null;
    if( (ter.arg == SCREEN) && (ter.color == current_screen) )
       return ter;
    last_screen=0;
    for(; last_screen < objects.size(); last_screen++ )
      { object ob=(object) objects.elementAt(last_screen);
        if( (ob.arg == SCREEN) && (ob.color == current_screen) )
           return ob; }
    last_screen=0;
    return null;
   }

  /**
   * Tracks pointer hover over images: entering one sets its fill flag, and leaving clears it. Each
   * change repaints a full-width strip, rounded up to whole rows, and the method returns true.
   * Pointer events for a current nested screen go to that screen, and its area is repainted.
   */
  public boolean check_coord(int x,int y,int button)
  { int i;
    boolean f=false;
    object ter;
    if( parent == null)
    { ter=get_screen();
      if( ter != null )
      { f=ter.term.check_coord(x-ter.x0*charWidth,
			  y-ter.y0*charHeight,1);
        if(f) { ter.term.draw_buff_image();
	        repaint(ter.x0*charWidth,ter.y0*charHeight,
			ter.r0,ter.r1);
              }
	return f; }
    }
    coord_x=x; coord_y=y;
    for(i=0;i < objects.size();i++)
    { object ob1=(object) objects.elementAt(i);
      if( (ob1.arg == IMAGE) && (ob1.img != null) &&
          (ob1.x1 != 0) )
      { int l=(ob1.y1/charHeight+1)*charHeight;
        if( ob1.fill && ( (x <= ob1.x0) || (x >= ob1.x0+ob1.x1) ||
              (y <= ob1.y0) || (y >= ob1.y0+ob1.y1) ) )
	{ ob1.fill=false;
	  update[ob1.y0/charHeight+1]=true;
          start_draw=true;
          f=true;
	  repaint(0,ob1.y0,size.width*charWidth+xoffset,l);
	}
        if( (x > ob1.x0) && (x < ob1.x0+ob1.x1)
          && (y > ob1.y0) && (y < ob1.y0+ob1.y1) )
	  if( !ob1.fill)
          { ob1.fill=true;
	    update[ob1.y0/charHeight+1]=true;
	    start_draw=true;
            f=true;
            repaint(0,ob1.y0,size.width*charWidth+xoffset,l);
	  }
      }
    }
    return f;
  }

  /**
   * Activation spreads to every nested terminal, and activating forces a full repaint, since paint
   * skipped drawing while inactive.
   */
  public void set_active(boolean act)
  {
    active=act;
    for(int i=0;i < objects.size();i++)
    { object ob=(object) objects.elementAt(i);
      if( ob.arg == SCREEN ) {
           if( ob.term != null )
             ob.term.set_active(act);
      } }
    if( act )
    { update[0]=true;
      repaint();
    }
  }

  /**
   * Removes every choice menu from the panel while the screen is locked, then marks all rows dirty
   * so that the cells underneath are drawn again.
   */
  public void del_choice()
  { ch_menu ch;
    screenLocked=true;
    for(int i=0;i < choice.size();i++)
    { ch=(ch_menu)choice.elementAt(i);
      remove(ch);
    }
    choice.removeAllElements();
    System.gc();
    screenLocked=false;
    flush_screen();
  }

  /**
   * Returns the index of the removed menu at (x, y), or the list size if there is none, so
   * add_menu can reinsert a replacement at the same position.
   */
  public int del_menu(int x,int y)
  { int i=0;
    while(i < choice.size())
     { ch_menu ch;
       ch=(ch_menu)choice.elementAt(i);
       if( (ch.x == x) && (ch.y == y) )
        { remove(ch);
	  choice.removeElementAt(i);
	  update[0]=true;
	  break;
        }
	i++;
     }
    return i;
  }

  /**
   * Replaces any menu at the same cell. Its colours come from the menu's own fg and bg codes, its
   * font from row 1 of the font table, and its width from l cells.
   */
  public void add_menu(int x,int y,String str)
  { screenLocked=true;
    int k=del_menu(x,y);
    ch_menu ch0=new ch_menu(x,y,str);
    ch0.setForeground(create_color(ch0.fg,0));
    ch0.setBackground(create_color(ch0.bg,0));
    choice.insertElementAt(ch0,k);
    ch0.setFont(FontList[1][0]);
    ch0.setBounds(x*charWidth+xoffset,y*charHeight+yoffset,
                                        ch0.l*charWidth,charHeight);
    ch0.addItemListener(new choice_itemAdapter(this));
    add(ch0);
    update[0]=true;
    screenLocked=false;
  }

/**
 * Reports a selection to the host as ESC "!" x ";" y ";" index "~", for example ESC!3;5;2~ for
 * item 2 of the menu at cell 3,5.
 */
void choice_itemStateChanged(ItemEvent e)
{ if( ! active ) return;
  ch_menu ch=(ch_menu) e.getSource();
  if ( host != null )
    host.send("\033!"+ch.x+";"+ch.y+";"+ch.getSelectedIndex()+"~");
}

void send(String s)
   {
       if ( host != null ) host.send( s );
   }

/**
 * A nested terminal forwards the request to the top level. An id is accepted only if a SCREEN
 * object with that id exists; otherwise input returns to this terminal (id 0).
 */
public void set_current_screen(int par)
{ if(parent != null) parent.set_current_screen(par);
  else {
    for(int i=0;i < objects.size();i++)
    { object ob=(object) objects.elementAt(i);
      if( (ob.arg == SCREEN) && (ob.color == par) )
       { current_screen=par;
         last_screen=par;
         return; } }
    current_screen=0; }
}

/**
 * Each character goes to the current nested screen if there is one, otherwise to this terminal's
 * Screen. ob keeps the screen used for the last character, and that screen is redrawn and
 * repainted. The main cursor is then synced and dirty rows are repainted.
 */
public void putString(String str)
{ int k,l=str.length(); char cc;
  object ob=null;
  for(k=0;k < l;k++)
   { cc=str.charAt(k);
     if( (ob=get_screen()) != null )
     { ob.term.Screen.putChar(cc,false); }
     else { Screen.putChar(cc,false); }
   }
  if( ob != null ) {
    ob.term.Screen.setCursorPos();
    ob.term.draw_buff_image();
    repaint(ob.x0*charWidth+xoffset,ob.y0*charHeight+yoffset,
                                ob.r0,ob.r1);
  }
  Screen.setCursorPos();
  redraw();
}

/**
 * Bytes are taken as unsigned 0..255 character codes and always go to this terminal's Screen,
 * never to a nested screen.
 */
public void putString(byte[] str)
{ int k,l=str.length; char cc;
  for(k=0;k < l;k++)
   { cc=(char) (str[k]&0xFF);
     Screen.putChar(cc,false);
   }
  Screen.setCursorPos();
  redraw();
}


/**
 * Standard palette; init_color copies entries 0..63 into the working color table.
 */
private Color[] color_std={
		    new Color(0,0,0),	      // black
                    new Color(0,64,192),      // dark blue
		    new Color(0,184,0),       // dark green
		    new Color(0,176,176),     // dark cyan
		    new Color(160,0,96),      // dark red
		    new Color(90,70,150),     // dark violet
		    new Color(33,100,130),
		    new Color(176,192,192),   // dark white
		    new Color(56,60,106),     // diim black
		    new Color(152,152,255),   // diim blue
		    new Color(128,255,128),   // diim green
		    new Color(128,255,255),   // diim cyan
		    new Color(255,128,128),   // diim red
		    new Color(240,176,90),
		    new Color(255,220,120),   // diim yellow
		    new Color(255,255,255),   // diim white
		    new Color(32,64,64),
		    new Color(48,96,96),
		    new Color(64,128,128),
		    new Color(64,160,160),
		    new Color(120,160,180),
		    new Color(108,140,160),
		    new Color(88,120,140),
		    new Color(80,100,120),
		    new Color(80,80,100),
		    new Color(60,50,100),
		    new Color(10,70,100),
		    new Color(10,80,115),
		    new Color(10,120,125),
		    new Color(10,140,160),
		    new Color(130,200,190),
		    new Color(150,190,210),
		    new Color(16719936), // diim red
                    new Color(16740352),
                    new Color(16287840),
                    new Color(16756848),
                    new Color(14719064),
                    new Color(16302184),
                    new Color(16437922),
                    new Color(14731392),
                    new Color(12634240),
                    new Color(13160632),
                    new Color(10537088),
                    new Color(9492584),
                    new Color(11860680),
                    new Color(9490592),
                    new Color(9490632),
                    new Color(3199176),
                    new Color(3190984),
                    new Color(1089736),
                    new Color(7897288),
                    new Color(9466056),
                    new Color(8413304),
                    new Color(7364704),
                    new Color(6842464),
                    new Color(5793864),
                    new Color(3172424),
                    new Color(3172448),
                    new Color(3696752),
                    new Color(1599624),
                    new Color(4737096),
                    new Color(5259280),
                    new Color(6307872),
                    new Color(6828032)
		    };

  public Color[] color;
  /**
   * Palette slots used when an attribute has neither a foreground nor a background colour set.
   */
  public static final int COLOR_FG_STD=0x07;
  public static final int COLOR_BG_STD=0x00;
  public static final int COLOR=0x00ffff00;
  /**
   * Attribute layout: bits 0..1 font name, bit 2 word-by-word text, bits 4..5 style, bits 6..7
   * relief, bits 8..15 foreground, bits 16..23 background, bits 24..28 box edges, bit 29 BLWT.
   */
  public static final int COLOR_FG=0xff00;
  public static final int COLOR_BG=0xff0000;
  public static final int RELIEF=0xc0;

  public static final int FONT=0x3f;
  public static final int BLWT=0x20000000;

  public static final int BOX=0x1f000000;

  public static final boolean SCROLL_UP=false;
  public static final boolean SCROLL_DOWN=true;

  /**
   * Object kinds, stored in each object's arg field; 0 is not a kind, and putObject ignores it.
   */
  public static final int LINE=1;
  public static final int RECT=2;
  public static final int ARC=3;
  public static final int OVAL=4;
  public static final int ORECT=5;
  public static final int RECT3D=6;
  public static final int IMAGE=7;
  public static final int LABEL=8;
  public static final int POLYLINE=9;
  public static final int POLYGON=10;
  public static final int SCREEN=11;

  private Thread t;
  private boolean start_draw;
}
