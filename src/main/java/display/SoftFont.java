package display;

import java.awt.Color;
import java.awt.Graphics;

/** Draws the CP866 pseudographics (chars 0xB0-0xDF on the screen):
  * shades, single and double box lines, full and half blocks. */
public class SoftFont
{ private static final char FIRST=0xB0, LAST=0xDF;
  /* the lines of 0xB3-0xDA, four digits a char: up, down, left, right;
     0 no line, 1 single, 2 double */
  private static final String lines=
     "1100"+"1110"+"1120"+"2210"+"0210"+"0120"+"2220"+"2200"+"0220"+"2020"+
     "2010"+"1020"+"0110"+"1001"+"1011"+"0111"+"1101"+"0011"+"1111"+"1102"+
     "2201"+"2002"+"0202"+"2022"+"0222"+"2202"+"0022"+"2222"+"1022"+"2011"+
     "0122"+"0211"+"2001"+"1002"+"0102"+"0201"+"2211"+"1122"+"1010"+"0101";
  private int heigh=16;

  public boolean inSoftFont(char c)
  { return (c >= FIRST) && (c <= LAST); }

  public void setHeigh(int h)
  { heigh=h; }

  public void drawChar(Graphics g,char c,int x,int y,int w,int h,Color fore,int mode)
  { if( !inSoftFont(c) ) return;
    g.setColor(fore);
    int i=c-FIRST;
    if( i < 3 )            // light, medium and dark shade
    { for(int py=0;py < h;py++)
        for(int px=0;px < w;px++)
          if( (i == 1)?((px+py)%2 == 0):((i == 0) == ((px%2 == 0) && (py%2 == 0))) )
            g.fillRect(x+px,y+py,1,1);
      return;
    }
    switch(c)
    { case 0xDB: g.fillRect(x,y,w,h); return;
      case 0xDC: g.fillRect(x,y+h/2,w,h-h/2); return;
      case 0xDD: g.fillRect(x,y,w/2,h); return;
      case 0xDE: g.fillRect(x+w/2,y,w-w/2,h); return;
      case 0xDF: g.fillRect(x,y,w,h/2); return;
    }
    int cx=x+w/2, cy=y+h/2, d=Math.max(1,heigh/10);
    i=(i-3)*4;
    line(g,lines.charAt(i),cx,y,cx,cy,d,0);
    line(g,lines.charAt(i+1),cx,cy,cx,y+h-1,d,0);
    line(g,lines.charAt(i+2),x,cy,cx,cy,0,d);
    line(g,lines.charAt(i+3),cx,cy,x+w-1,cy,0,d);
  }

  /* a single line, or a double one: two lines dx,dy off each side */
  private void line(Graphics g,char kind,int x0,int y0,int x1,int y1,int dx,int dy)
  { if( kind == '1' ) g.drawLine(x0,y0,x1,y1);
    if( kind == '2' )
    { g.drawLine(x0-dx,y0-dy,x1-dx,y1-dy);
      g.drawLine(x0+dx,y0+dy,x1+dx,y1+dy);
    }
  }
}
