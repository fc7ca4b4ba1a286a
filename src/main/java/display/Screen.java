/*
 * Keeps a grid of characters with a matching grid of per-cell attribute words and a cursor, and
 * turns a stream of text and escape sequences into edits of that grid and calls on a Terminal. The
 * two-argument putChar(char,boolean) is the entry point. Its state machine in term_state sends
 * each character through the data, ESC, CSI, ESC #, numeric-argument and quoted-text states.
 * Decimal parameters collect in DCEvars and text arguments in the static Name_Image. Cell edits go
 * through methods that clamp coordinates, and rows that change are reported to the terminal with
 * markLine; the current attributes word is stamped into each cell as it is written.
 */
package display;

public class Screen{
    /**
     * Indexed [row][column], the reverse of the (x, y) parameter order most methods take.
     */
    private char[][] charArray;
    /**
     * Attribute word as this class packs it: bits 0-3 from SGR 11..18, bits 4-5 style, bits 6-7
     * size, bits 8-15 symbol color, bits 16-23 background, bits 24-28 font.
     */
    private int[][] charAttributes;
    private int mX;
    private int mY;
    private Terminal term;
    /**
     * Cursor row R and column C; after each character putChar keeps them between 0 and mY or mX
     * inclusive, so C equal to mX means past the last column, and the next printable character
     * wraps.
     */
    int R,C;
    int Sc,Sr;
    int Sa;
    int attributes=0;
    /**
     * 1 after CSI 4 h; printable characters and tabs then shift the row right instead of
     * overwriting.
     */
    int insertmode=0;
    boolean unirus=true;
    /**
     * Static, so all Screen instances share it. A line feed only acts when this is 0 or 10; the
     * starting value 1 makes line feeds ignored until another character resets it to 0.
     */
    private static int lastwaslf=1;

private static final char ESC=27;

private static final int TSTATE_DATA=0;
private static final int TSTATE_ESC=1;
private static final int TSTATE_CSI=2;
private static final int TSTATE_ESCSQUARE=3;
private static final int TSTATE_START=4;
private static final int TSTATE_ESCO=5;

private int term_state=TSTATE_DATA;
    /**
     * One byte per column; 1 marks a tab stop.
     */
    private byte[] Tabs;

    /**
     * Numeric parameters of the current sequence; DCEvar is the index being filled and each ';'
     * advances it.
     */
    private int DCEvars[]=new int[10];
    /**
     * Static text buffer for image, document and menu names; it is shared by every instance.
     */
    private static StringBuffer Name_Image=new StringBuffer();
    private int DCEvar;

    /**
     * Arc area set by CSI z and read by CSI w; count is the running total of DCEvars[0] over the w
     * commands since the last z.
     */
    private int coord_x0;
    private int coord_y0;
    private int coord_x1;
    private int coord_y1;
    private int count;

  /**
   * Called when each ESC starts a sequence, so parameters that are not given read as 0, which many
   * commands then treat as 1 or as the whole area.
   */
  private void clean_vars(){
   DCEvar=DCEvars[0]=DCEvars[1]=DCEvars[2]=DCEvars[3]=DCEvars[4]=0;
   DCEvars[5]=DCEvars[6]=DCEvars[7]=DCEvars[8]=DCEvars[9]=0;
   Name_Image.setLength(0);
   }

/**
 * Negative values become 0 and the row is capped at mY; the column has no upper cap here, since
 * putChar caps C at mX after the command.
 */
private void _SetCursor(int l,int c)
    {
        R=((l<0)?0:l);
        C=((c<0)?0:c);
	if (R>mY) R=mY;
    }

    public Screen(int rows, int cols, Terminal parent)
    {
        // Java fills charAttributes with 0, so every cell starts with attribute word 0.
        term = parent;
        charArray = new char[rows][cols];
        charAttributes = new int[rows][cols];
        mX = cols;
        mY = rows;
	int i,j;
	for (i=0;i<mY;i++)
        for (j=0;j<mX;j++)
        charArray[i][j]=' ';

        coord_x0=coord_y0=coord_x1=coord_y1=0;

        // The tab table has at least 132 entries even for narrower grids; stops are set at columns
        // 0, 8, 16 and so on.
        j=((mX<132)?132:mX);
        Tabs=new byte[j];
        for (i=0; i<j; i+=8) Tabs[i]=1;
    }

    public void Set_Char(int y,int x, char ch)
    {
    // Coordinates outside the grid are moved to the nearest edge rather than rejected; no row is
    // marked as changed.
    x=checkBounds(x,0,mX-1);
    y=checkBounds(y,0,mY-1);
     charArray[y][x]=ch;    
    }
   
   public char Char(int y,int x){
   x=checkBounds(x,0,mX-1);
   y=checkBounds(y,0,mY-1);
   
    return charArray[y][x];
   }
   
   public int Attr(int y,int x){
   x=checkBounds(x,0,mX-1);
   y=checkBounds(y,0,mY-1);
   
   return charAttributes[y][x];
   }
   
   public String Chars(int l,int x, int c){

    l=checkBounds(l,0,mY-1);
    x=checkBounds(x,0,mX-1);
    // Length is capped at mX-x so the String never runs past the row, e.g. mX=80, x=75, c=10 gives
    // 5 characters.
    c=checkBounds(c,0,mX-x);

    return new String(charArray[l],x,c);
    }

   public int checkBounds(int val,int min,int max)
    {
        // Returns min when val is below it; otherwise returns max when val is above max.
        if (val < min)
            return min;
        else if (val > max)
            return max;
        else
            return val;
    }

    public void erase_area(int x, int y, int w, int h, int bg){
    int i,j;
     // A full-screen erase first calls term.delay(true).
     if (x==0 && y==0 && w>=mX && h>=mY) term.delay(true);
     // Loops stop at the grid edges, so areas that run past them are cut off, and each touched row
     // is marked.
     for (i=y; i<y+h && i<mY; i++){
      for (j=x; j<x+w && j<mX; j++){
       charAttributes[i][j]=bg;
       charArray[i][j]=' ';
      }
      term.markLine(i,1);
     }
    }

   public void black_white(int x, int y, int w, int h, int bw){
    int i, j;
     // A zero-sized box changes the current attributes word instead of any cells; the mask
     // 0xDFFFFFFF clears bit 29.
     if (w==0 && h==0){
      if (bw>0) attributes|=Terminal.BLWT;
      else attributes&=0xDFFFFFFF;
       return;
      }
     for (i=y; i<y+h && i<mY; i++){
      for (j=x; j<x+w && j<mX; j++){
       if (bw>0) charAttributes[i][j]|=Terminal.BLWT;
       else charAttributes[i][j]&=0xDFFFFFFF;
      }
      term.markLine(i,1);
     }
  }

    public void putChar(int x,int y,char ch,int attrib)
    {
     x=checkBounds(x,0,mX-1);     
     y=checkBounds(y,0,mY-1);
     // Any exception here is printed to stderr and not rethrown.
     try{
      charArray[y][x]=ch;
      charAttributes[y][x]=attrib;
      term.markLine(y,1);
     }catch (Exception e){
      System.err.println(e.toString()+" charArray="+charArray+" charAttrib="+charAttributes+" ch="+ch+" c="+x+" l="+y);
     }
    }

    public void insertChar(int x, int y, char ch, int attrib)
    {
        /* push over other chars */
     x=checkBounds(x,0,mX-1);

     y=checkBounds(y,0,mY-1);
        // Shifts cells x..mX-2 one place right and drops the last cell, e.g. mX=5, x=1 moves cells
        // 1..3 to 2..4, and then writes the new character at x.
        System.arraycopy(charArray[y], x, charArray[y], x + 1, mX - x - 1);
        System.arraycopy(charAttributes[y], x, charAttributes[y], x + 1, mX - x - 1);
        putChar(x, y, ch, attrib);
    }

    public void deleteChar(int x,int y)
    {
     x=checkBounds(x,0,mX-1);
     y=checkBounds(y,0,mY-1);

	// For the last column there is nothing to shift; only the final cell is blanked.
	if (x<mX-1){
        System.arraycopy(charArray[y], x + 1, charArray[y], x, mX - x - 1);
        System.arraycopy(charAttributes[y], x + 1, charAttributes[y], x, mX - x - 1);
	}
	// The freed last cell becomes a space with attribute 0, not the current attributes.
	charArray[y][mX-1]=' ';
	charAttributes[y][mX-1]=0;
	term.markLine(y,1);
    }

    /**
     * insertLine inserts a blank line at line <loc> */
    public void insertLine(int loc)
    {
        // The one-argument and two-argument forms act on the full screen width and the rows from
        // loc to the bottom.
        insertLine(loc, 1);
    }

    public void deleteLine(int loc)
    {
        deleteLine(loc, 1);
    }

public void insertLine(int loc,int n){
	insertLine(0,loc,mX,mY,n);
}

public void deleteLine(int loc,int n){
	deleteLine(0,loc,mX,mY,n);
}

    public void insertLine(int x, int y, int w, int h, int n)
    {
        int i, j;
     y=checkBounds(y,0,mY-1);
     x=checkBounds(x,0,mX-1);
     h=checkBounds(h,0,mY-y);
     w=checkBounds(w,0,mX-x);
     // n is capped at h-1 so at least one row of the region survives, e.g. h=5, n=9 gives n=4.
     n=checkBounds(n,0,h-1);
        // Copies bottom-up so no source row is overwritten before it is read, e.g. y=0, h=5, n=2
        // moves row 2 to 4, 1 to 3 and 0 to 2, and then rows 0 and 1 are blanked.
        for (i = y + h - n - 1; i >= y; i--) {
            System.arraycopy(charArray[i], x, charArray[i + n], x, w);
            System.arraycopy(charAttributes[i], x, charAttributes[i + n], x, w);
        }
        for (i = 0; i < n; i++)
            for (j = x; j < x + w; j++) {
                charArray[y + i][j] = ' ';
                charAttributes[y + i][j] = 0;
            }
	term.markLine(y,h);
    }

    public void deleteLine(int x, int y, int w, int h, int n)
    {
        int i, j;
     y=checkBounds(y,0,mY-1);
     x=checkBounds(x,0,mX-1);
     h=checkBounds(h,0,mY-y);
     w=checkBounds(w,0,mX-x);
     n=checkBounds(n,0,h-1);
        // Copies top-down, the mirror of insertLine; the last n rows of the region are then
        // blanked with attribute 0.
        for (i = y; i < y + h - n; i++) {
            System.arraycopy(charArray[i + n], x, charArray[i], x, w);
            System.arraycopy(charAttributes[i + n], x, charAttributes[i], x, w);
        }
        for (i = 0; i < n; i++)
            for (j = x; j < x + w; j++) {
                charArray[y + h - i - 1][j] = ' ';
                charAttributes[y + h - i - 1][j] = 0;
            }
	term.markLine(y,h);
    }

    public void deleteArea(int x, int y, int w, int h)
    {
     x=checkBounds(x,0,mX-1);
     y=checkBounds(y,0,mY-1);

        // The zero-filled arrays are copied in first, then erase_area writes spaces with the
        // current attributes over the same area, so the cells end up as spaces in the current
        // attributes.
        char[] array1 = new char[w];
        int[] array2 = new int[w];
        for (int i = 0; i < h && y + i < mY; i++){
           System.arraycopy(array1,0, charArray[y+i],x,w);
           System.arraycopy(array2,0,charAttributes[y+i],x,w);
          }
   erase_area(x,y,w,h,attributes);
   term.markLine(y,h);
    }

   public void set_bg_box(int x, int y, int w, int h, int col){
   int i,j;
   // Only the low 8 bits of the color are kept, and they replace bits 16-23 of each cell.
   col=col&255;
     for (i=y; i<y+h && i<mY; i++){
      for (j=x; j<x+w && j<mX; j++){
        charAttributes[i][j]&=0xFF00FFFF;
        charAttributes[i][j]|=col<<16;
      }
      term.markLine(i,1);
     }
   }

public void putChar (char ch,boolean show_cursor)	// Process an character
{
	int attr,i,j,l,c;

	// l and c are local copies of the row and column counts.
	l=mY;
	c=mX;
	int top_margin=term.getTopMargin();
	int bot_margin=term.getBottomMargin();

	 // Marks the row before the cursor may move; the row it ends on is marked again at the end.
	 term.markLine(R,1);

	 // Characters above 255 are dropped without changing the parse state.
	 if(ch>255){
		return;
		}
	switch (term_state) {
	case TSTATE_DATA:	// Normal state
		switch (ch){
		case 8:		//    BackSpace
				C-=1;
				if(C<0) C=0;
				lastwaslf=0;
				break;
		case 9:		//    Horizontal Tab
				// In insert mode spaces are pushed in at C while C stays put, and i counts columns
				// up to the next stop.
				if(insertmode==1){
					i=C;
					do{	insertChar (C,R,' ',attributes);
						i++;
						}while((i<c)&&(Tabs[i]==0));
					}
				else
					do{putChar (C++,R,' ',attributes);
					}while((C<c)&&(Tabs[C]==0));
				lastwaslf=0;
				break;
		case 10:	//     LF
			if(lastwaslf==0||((lastwaslf==ch))){
                         lastwaslf=ch;
                         // Scrolls the whole screen up one row when the cursor is on the row above
                         // the top margin, on the bottom margin or on the last row; otherwise it
                         // moves down a row.
                         if (R!=top_margin-1 && R!= bot_margin && R<l-1)
                          R+=1;
			  else
			   deleteLine(0);
			 }
			break;
		case 13:	//    CR
			C=0;
			break;
		case ESC:	//    ESC
			term_state=TSTATE_ESC;
			clean_vars();
			lastwaslf=0;
			break;
		default:
			/////	Printable Characters
			lastwaslf=0;
			// Other control codes below 32 are ignored, but they still reset lastwaslf.
			if(ch>=32){

			// Deferred wrap: C reaches c after the last column is written, and the wrap happens
			// only when the next printable character arrives.
			if (C>=c){
				if (R<l-1) R+=1;
				else deleteLine(0);
				C=0;
			}

			// 0xF0..0xFF are looked up in the 16-entry unimap; with unirus on, 0x80..0xAF become
			// 0x410..0x43F and 0xE0..0xEF become 0x440..0x44F.
			if(ch>=0xF0&&ch<0x100) ch=unimap[ch-0xF0];
			else  if(unirus){
			       if(ch>=0x80&&ch<=0xAF) ch=(char)(ch+0x390);
			       else if(ch>=0xE0&&ch<=0xEF) ch=(char)(ch+0x360);
			 }
			if (insertmode==1)insertChar(C,R,ch,attributes);
			else putChar (C,R,ch,attributes);
			C++;
			}
		break;
		} // Switch (ch)
	break;
	case TSTATE_ESC:	// Escape sequence
		switch (ch){
		case '0' :
			term.no_cursor(true);
			term_state=TSTATE_DATA;
			break;
		case '1' :
			term.no_cursor(false);
			term_state=TSTATE_DATA;
			break;
		case '[' :
			term_state=TSTATE_CSI;
			break;
		case '#' :
			term_state=TSTATE_ESCSQUARE;
			break;
		case 'M' :
			// Inserts a blank row at the cursor, pushing rows below it down, but only while the
			// cursor is within the margins.
			if((R>=top_margin)&&(R<=bot_margin))	//RI
			  insertLine(R,1);
			term_state=TSTATE_DATA;
			break;
		case 'H' :	// - Set a tab at the current column
			// Column is capped at the last one so the cursor's past-end position sets the last
			// stop.
			if (C>=c) C=c-1;
			Tabs[C]=1;
			term_state=TSTATE_DATA;
			break;
		case '|' :	//IO
		// Both lead to the extended numeric state that handles object, image and screen commands.
		case '?' :
			term_state=TSTATE_ESCO;
		break;
		default :
			// Esc 2-char sequences
			term_state=TSTATE_DATA;
		break;
		}
	break;
	case TSTATE_CSI:	// Control Sequence Intoducer

	  switch (ch){
	       case '0': case '1': case '2': case '3': case '4':
	       case '5': case '6': case '7': case '8': case '9':
		// Builds the parameter one decimal digit at a time, e.g. "12" gives 1 and then 12.
		DCEvars[DCEvar]=DCEvars[DCEvar]*10+ch-'0';
		break;
	       case ';':
		DCEvar+=1;
		DCEvars[DCEvar]=0;
		break;
	       case 'v': // Delete the last objects (default = 1)
			term.Delete_Last_Object(((DCEvars[0]==0)?1:DCEvars[0]));
			term_state=TSTATE_DATA;
			break;
	       case 'z':	// Set the area for 'w' objects, or delete them
		 if (DCEvars[2]==0 && DCEvars[3]==0)
		     term.Delete_All_Objects(Terminal.ARC);
		 else{
			coord_x0=DCEvars[0]*term.charWidth;
			coord_y0=DCEvars[1]*term.charHeight;
			i=DCEvars[2]*term.charWidth;
			j=DCEvars[3]*term.charHeight;
			// Cell sizes are converted to pixels and the larger one is used for both, e.g. 10 by 2
			// cells with 8x16 characters gives 80 and 32, so both become 80.
			if (i>j) j=i;
			else i=j; // Set X and Y sizes equal
			coord_x1=i;
			coord_y1=j;
			count=0;
			}
		term_state=TSTATE_DATA;
		break;
	       case 'w':
		// Passes the running count and then adds DCEvars[0] to it, so each w gets the sum of the
		// DCEvars[0] values since the last z.
		term.putObject(Terminal.ARC,coord_x0, coord_y0, coord_x1, coord_y1, DCEvars[1],1,count,DCEvars[0],null,null);
			count+=DCEvars[0];
			term_state=TSTATE_DATA;
		break;
	       case 'I' :
			// With no ';' the colors are reset; otherwise the first four parameters go to
			// set_color.
			if(DCEvar==0)
			  term.init_color();
			else
			   term.set_color(DCEvars[0],DCEvars[1],DCEvars[2],DCEvars[3]);
			term_state=TSTATE_DATA;
		break;
	       case 'f':
		attr=DCEvars[0]&255;		    // Color of symbol
		attributes&=0xFFFF00FF;
		attributes|=attr<<8;
		term_state=TSTATE_DATA;
		break;
	       case 'b':
		attr=DCEvars[0]&255;		    // Background color
		attributes&=0xFF00FFFF;
		attributes|=attr<<16;
		term_state=TSTATE_DATA;
		break;
	       case 'c':
		set_bg_box(DCEvars[0], DCEvars[1], DCEvars[2],
				DCEvars[3], DCEvars[4]);
		term_state=TSTATE_DATA;
		break;
	       case 'a':
			// Font number keeps 5 bits, moves to bits 24-28 and is masked by Terminal.BOX.
			attr=DCEvars[0]&31; 	    // FONT
			attributes&=0xE0FFFFFF;
			attributes|=(attr<<24)&Terminal.BOX;
			term_state=TSTATE_DATA;
		break;
	       case 'E' :	//Erase
		erase_area(DCEvars[0],DCEvars[1],DCEvars[2],DCEvars[3],attributes);
		term_state=TSTATE_DATA;
		break;
	       case '@':	// Insert Ps (Blank) Character(s) (default=1)
		for(j=0;j<((DCEvars[0]==0)?1:DCEvars[0]);j++)
		 insertChar (C,R,' ',attributes);
		term_state=TSTATE_DATA;
		break;
	       case 'P' :	//Delete Ps Character(s) (default = 1) (DCH)
			for(j=0;j<((DCEvars[0]==0)?1:DCEvars[0]);j++)
  			    deleteChar(C,R);
			term_state=TSTATE_DATA;
		break;
	       case 'Y' :   // Paint r,c,w,h,bw
	       case 'X' :
			// X always sets the flag; Y takes it from the fifth parameter. A zero width and height
			// change the current attributes instead of cells.
			black_white(DCEvars[0],DCEvars[1],DCEvars[2],DCEvars[3],
			                (ch=='X')?1:DCEvars[4]);
			term_state=TSTATE_DATA;
		break;
	       case 'L' :	// Insert Ps Line(s) (default = 1) (IL)
		 // With five or more parameters this is the region form x;y;w;h;n; otherwise it acts on
		 // lines at the cursor row, and a missing count means 1.
		 if (DCEvar >3){
		     insertLine(DCEvars[0], DCEvars[1], DCEvars[2], DCEvars[3],
				DCEvars[4]);
		   term_state=TSTATE_DATA;
		   break;
		 }
		 if (DCEvars[0]==0)insertLine(R);
		 else insertLine(R,DCEvars[0]);
		term_state=TSTATE_DATA;
		break;
	       case 'M' :	// Delete Ps Line(s) (default = 1) (DL)
		 if (DCEvar >3){
                 deleteLine(DCEvars[0], DCEvars[1], DCEvars[2], DCEvars[3],
                            DCEvars[4]);
		   term_state=TSTATE_DATA;
		   break;
		 }
                if (DCEvars[0]==0) deleteLine(R);
		else deleteLine(R,DCEvars[0]);
		term_state=TSTATE_DATA;
		break;
	       case 'l' : // Reset Mode (RM)
	       case 'h' : // Set Mode (SM)
		// Only mode 4 (insert) is handled; other mode numbers are ignored.
		switch (DCEvars[0]){
		 case 4: //Insert Mode
			if (ch=='h') insertmode=1;
			else  insertmode=0;
			break;
		 }
		term_state=TSTATE_DATA;
		break;
	       case 't':
			term.putObject(Terminal.RECT,DCEvars[0],DCEvars[1],DCEvars[2],DCEvars[3],DCEvars[4],1,0,0,null,null);
			term_state=TSTATE_DATA;
			break;
	       case 'd' : // VPA
			// Takes the row as given, counting from 0, unlike F and H, which subtract 1.
			R=DCEvars[0];
			term_state=TSTATE_DATA;
			break;
	       case 'o' :   // Force Repaint
	       	term.repaint();
	       	term_state=TSTATE_DATA;
			break;
		case '!' : //Delete the image at the given position
			term.Delete_Object(Terminal.IMAGE,DCEvars[0]*term.charWidth,DCEvars[1]*term.charHeight);
		    term_state=TSTATE_DATA;
		break;
		case 's' : //Flush screen
                       term.flush_screen();           
			term_state=TSTATE_DATA;
			break;
	       case 'y' : //Send back vector
			term.putVect(DCEvars[0], DCEvars[1],Terminal.POLYLINE);
		    term_state=TSTATE_DATA;
			break;
	       case 'x' : // Fill paint
			term.putObject(Terminal.LINE,DCEvars[0],DCEvars[1],DCEvars[2],DCEvars[3],DCEvars[4],1,0,0,null,null);
			term_state=TSTATE_DATA;
			break;
		case 'Z' : // Send back STATUS string
			term.send(term.get_dimention());
		    term_state=TSTATE_DATA;
			break;
		case 'g' :
			switch(DCEvars[0]){
			 case 0:
			   // Clears the stop at the cursor column, using the last column when the cursor is
			   // past the end.
			   Tabs[(C>=c)?c-1:C]=0;
			  break;
			 case 3:  // Clear all tabs
			    // Replaces the table with one of mX entries, all 0.
			    Tabs=new byte[mX];
			  break;
			 }
			term_state=TSTATE_DATA;
			break;
		case 'A' :   	// Moves cursor up ps times (default = 1) (CUU)

			// Lower limit: below the bottom margin it is the row after it, inside the margins it
			// is the top margin, above them it is 0; e.g. margins 5..20, R=10 and CSI 9 A give 1,
			// which becomes 5.
			if(R>bot_margin)i=bot_margin+1;
			     else
			 	if (R>=top_margin)i=top_margin;
					 else  i=0;

			if (DCEvars[0]==0) R-=1;
			   else R-=DCEvars[0];
			if (R<i)R=i;
			term_state=TSTATE_DATA;
			break;
		case 'B' :	//  Moves cursor down ps times, default=1 */
			// Upper limit mirrors CUU: above the margins it is the row before the top margin,
			// inside them the bottom margin, and otherwise the last row.
			if (R<top_margin)i=top_margin-1;
				else
				  if (R<=bot_margin) i=bot_margin;
				    else i=l-1;

				 if  (DCEvars[0]==0) R+=1;
				else R+=DCEvars[0];
			if (R>i)R=i;
		  	term_state=TSTATE_DATA;
			break;
		case 'C' :  //  Moves cursor right ps times (default = 1) */
			if (DCEvars[0]==0) C+=1;
			else C+=DCEvars[0];
			if (C>mX-1) C=mX-1;
			term_state=TSTATE_DATA;
			break;
		case 'D' :	//  Moves cursor left ps times (default = 1) */
			if (DCEvars[0]==0)   C-=1;
			else C-=DCEvars[0];
			if (C<0)C=0;
			term_state=TSTATE_DATA;
			break;
		case 'G' : //  Moves cursor to ps column
			C=DCEvars[0];
			term_state=TSTATE_DATA;
			break;
		case 'F' : //  Cursor to ps line, column (default = 1)
			// Converts 1-based parameters to 0-based; 0 or a missing value acts as 1.
			R=DCEvars[0]-1;
			C=DCEvars[1]-1;
			if(C<0)C=0;
			if(R<0)R=0;
			term_state=TSTATE_DATA;
			break;
		case 'H' :	//  Cursor to row; col; (default = 1)
			// With no ';' the cursor goes home even when one number is given, e.g. ESC[5H goes to
			// row 0, column 0.
			if (DCEvar==0)
		    	     _SetCursor(0,0);
			else
			     _SetCursor (DCEvars[0]-1 ,DCEvars[1]-1);
			term_state=TSTATE_DATA;
			break;
	        case 'J' : //  Clear screen
	  		// Mode 0 erases the rows below the cursor and then its row from C; mode 1 erases the
	  		// rows above and the cells before C, not the cursor cell. The cursor is left where it
	  		// is.
	  		switch (DCEvars[0]){
			  case 0 : // Cursor to end
 				if (R<l-1)deleteArea(0,R+1,mX,l-R-1);
				if (C<c) deleteArea(C,R,mX-C,1);
			 	 break;
			  case 1 : // From beginning
				if (R>0) deleteArea(0,0,mX,R);
				if (C>0) deleteArea(0,R,C,1);
				break;
			  case 2: // Home &  Erase Whole display
			     deleteArea(0,0,mX,l);
				break;
			}
		 term_state=TSTATE_DATA;
		 break;
		 case 'K' :  //  Erase ps Line ( from cursor
	  		switch (DCEvars[0]){
			  case 0 : // to end of Line
				if (C<c) deleteArea(C,R,mX-C,1);
			 	 break;
			  case 1 : // From beginning
				if (C>0) deleteArea(0,R,C,1);
				break;
			  case 2: //  Whole Line
			   deleteArea(0,R,mX,1);
				break;
			}
		 term_state=TSTATE_DATA;
		break;
		case 'n' : //  Device status
		 switch(DCEvars[0]){
		 case 5: term.send ("\033[0n");	// NOT busy
			 break;		    // Still no errors
		 case 6: // Cursor position
            // Reports R and C as stored, counting from 0.
            term.send("\033[" + R + ";" + C + "R");
			 break;
		 }
         term_state=TSTATE_DATA;
		 break;
		case 'm' : /*  Select graphic rendition (SGR) */
			 // A lone 0 or an empty list keeps only the Terminal.FONT bits of the current
			 // attributes.
			 if (DCEvar==0 && DCEvars[0]==0){
			   attributes&=Terminal.FONT;
			   term_state=TSTATE_DATA;
			   break;
	   	         }

		 for (j=0; j<=DCEvar;j++ ){
			attr=DCEvars[j];

		 // 11..18 store 0..7 in the low four bits.
		 if (attr>=11 && attr<19){
                        attributes&=0xFFFFFFF0;
			attributes|=attr-11;
			continue;
			}
                 else if (attr>=30&&attr<=38){
                        attributes&=0xFFFF00FF;
                        attributes|=((attr-30)%8)<<8;
                        continue;
                        }
                 else if (attr>=40&&attr<48){
                        attributes&=0xFF00FFFF;
                        attributes|=((attr-40)%8)<<16;
                        continue;
                        }
		 switch (attr) {
                          case 0:
			     // Inside a list, 0 resets only when more than one parameter was given; a lone 0
			     // was handled above.
			     if(DCEvar>0) attributes&=Terminal.FONT;
                             break;
                          case 1: // Hardware reset
			     erase_area(0,0,mX,mY,attributes);
			   break;
                          case 2: //double wide
			    // Codes 2, 3 and 6 set bits 6-7 to 64, 128 or 0; codes 4, 5, 8 and 10 set bits 4-5
			    // to 0, 16, 32 or 48.
			    attributes&=0xFFFFFF3F;
			    attributes|=64; //size=0x40
                            break;
                          case 3: //lo height
		           attributes&=0xFFFFFF3F;
			    attributes|=128;
			    break;
                          case 4:
			    attributes&=0xFFFFFFCF;
                            break;
                          case 5:
			    attributes&=0xFFFFFFCF;
			    attributes|=16;
                            break;
                          case 6:
			    attributes&=0xFFFFFF3F;
                            break;
                          case 7: // Inverted
			    // Clears both color bytes and sets background 7; code 9 instead sets symbol color
			    // 7.
			    attributes&=0xFF0000FF;
				attributes|=0x7<<16; //Background
			      break;
                          case 8:  // Leadink begin
			    attributes&=0xFFFFFFCF;
			    attributes|=32;
                           break;
                          case 9: // Leadink end
			    attributes&=0xFF0000FF;
			    attributes|=7<<8; //Symbol
			    break;
                          case 10:
			    attributes&=0xFFFFFFCF;
			    attributes|=48;
			    break;
                          default:
                            break;
                         }
		 }
		 term_state=TSTATE_DATA;
		 break;
	  default:
	      term_state=TSTATE_DATA;
	   break;
	 }

	 break;
	 case TSTATE_ESCSQUARE:
		switch (ch) {
		case '!' : // Load image named "name" or "name=arg", or delete all images
			// Splits the buffer at the first '=', e.g. "pic=3" gives name "pic" and arg "3"; an
			// empty buffer deletes all images instead.
			if (Name_Image.length()!=0){
			  String arg=null;
			  String name=new String(Name_Image);
			  for (i=0;i<Name_Image.length();i++){
			    if (Name_Image.charAt(i)=='='){
			      name=Name_Image.substring(0,i);
			      arg=Name_Image.substring(i+1);
			      break;
			    }
			  }
			  term.Get_Image(name,C,R,arg);
			}
			else
			  term.Delete_All_Objects(Terminal.IMAGE);
			term_state=TSTATE_DATA;
			Name_Image.setLength(0);
			break;
		case '%' :
			term.Show_Image(Name_Image.toString());
			term_state=TSTATE_DATA;
			Name_Image.setLength(0);
			break;
		case '&' :
			term.Show_Document(Name_Image.toString());
			term_state=TSTATE_DATA;
			Name_Image.setLength(0);
			break;
		case '|' : // Add or delete a menu item
			if (Name_Image.length()==0)
			  term.del_menu(C,R);
			else
			  term.add_menu(C,R,new String(Name_Image));
			Name_Image.setLength(0);
			term_state=TSTATE_DATA;
			break;
		// Clears the buffer and returns to data, then falls through, so the '@' itself is appended
		// and the buffer holds "@".
		case '@' :
			term_state=TSTATE_DATA;
			Name_Image.setLength(0);
			// falls through
		default :
			// Any other character is added to the text, and the state stays the same.
			Name_Image.append(ch);
			break;
			}
		break;
	case TSTATE_START:
		switch (ch){
		// Entered on '"' from the numeric state; the text up to the closing '"' is collected, then
		// numeric parameters go on.
		case '"':
			term_state=TSTATE_ESCO;
			break;
		default:
			Name_Image.append(ch);
		}
		break;
	case TSTATE_ESCO:
	 	switch(ch)
		{
   		case '0': case '1': case '2': case '3': case '4':
	     	case '5': case '6': case '7': case '8': case '9':
		DCEvars[DCEvar]=DCEvars[DCEvar]*10+ch-'0';
			break;
		case '`': //  Loads Image
		 // Type in DCEvars[0], position and size in cells converted to pixels, and the remaining
		 // four values passed as given.
		 term.putObject(DCEvars[0],DCEvars[1]*term.charWidth,DCEvars[2]*term.charHeight,
				        DCEvars[3]*term.charWidth,DCEvars[4]*term.charHeight,DCEvars[5],
						DCEvars[6],DCEvars[7],DCEvars[8],null,Name_Image.toString());
 		term_state=TSTATE_DATA;
			break;
		case '"':
			term_state=TSTATE_START;
			Name_Image.setLength(0);
			break;
		case '$':
			// Fewer than two ';' deletes every object of type DCEvars[0]; otherwise the one at the
			// given position is deleted.
			if (DCEvar<2)
			  term.Delete_All_Objects(DCEvars[0]);
			else
			  term.Delete_Object(DCEvars[0],DCEvars[1],DCEvars[2]);
			term_state=TSTATE_DATA;
			break;
		case '%':
			term.Show_Image(Name_Image.toString());
			term_state=TSTATE_DATA;
			break;
		case '&':
			term.Show_Document(Name_Image.toString());
			term_state=TSTATE_DATA;
			break;
		case 'f':
		// Clears bits 0-5, ORs in DCEvars[0] as given and puts DCEvars[1]%4 in bits 4-5, e.g. 3;2
		// gives 3|32.
		attributes&=0xFFFFFFC0;
		attr = DCEvars[0]; // Color Symbol
		attributes|=attr;
		attr=DCEvars[1]; // Bold/Italic
		attributes|=(attr%4)<<4;
		term_state=TSTATE_DATA;
		break;
		case '!': // Image of the given size at the cursor position
			// Rewrites the parameters to the '*' layout: size in cells becomes pixels, type
			// becomes IMAGE and position becomes the cursor in pixels.
			DCEvars[3]=DCEvars[0]*term.charWidth;
			DCEvars[4]=DCEvars[1]*term.charHeight;
			DCEvars[0]=Terminal.IMAGE;
			DCEvars[1]=C*term.charWidth;
			DCEvars[2]=R*term.charHeight;
			// falls through
		case '*':
			if (DCEvars[0]==Terminal.IMAGE){
			term.Load_Image(Name_Image.toString(),DCEvars[1],DCEvars[2],DCEvars[3],DCEvars[4]);
			}
			else{
			// Values are passed as given, with no cell-to-pixel scaling, unlike the '`' command.
			term.putObject(DCEvars[0],DCEvars[1], DCEvars[2], DCEvars[3],DCEvars[4],DCEvars[5],DCEvars[6],DCEvars[7],DCEvars[8],null,Name_Image.toString());
			}
			 term_state=TSTATE_DATA;
					break;
		case 'L':
		    term.putVect(DCEvars[0], DCEvars[1], Terminal.POLYLINE);
		  term_state=TSTATE_DATA;
		  break;
		case 'P': // Text
		    term.putVect(DCEvars[0], DCEvars[1], Terminal.POLYGON);
		  term_state=TSTATE_DATA;
			break;
		case '<':
			term.set_current_screen(DCEvars[0]);
		term_state=TSTATE_DATA;
		break;
		case 'l':
		case 'h':
		   if (DCEvars[0]==25){  // Cursor visibility
			 // Mode 25 hides the cursor on 'l' and shows it on 'h'.
			 term.no_cursor(( ch=='l'));
		    }
		 term_state=TSTATE_DATA;
		break;
		case '>':
			term.putScreen(DCEvars[0],DCEvars[1],DCEvars[2],DCEvars[3],DCEvars[4],DCEvars[5],DCEvars[6]);
		  term_state=TSTATE_DATA;
		break;
	       case ';':
		DCEvar+=1;
		DCEvars[DCEvar]=0;
		break;

		// Characters not listed are ignored, and the numeric state stays in effect.
		default:
		break;
		}
	 break;
	default:
	 term_state=TSTATE_DATA;
	 break;
	}
	// Final clamp keeps C and R from 0 up to mX and mY inclusive, which keeps the deferred-wrap
	// position.
	if (C>mX) C=mX;
	if (R>mY) R=mY;
	if (C<0) C=0;
	if (R<0) R=0;
	if (show_cursor) term.setCursorPos(C,R);
	term.markLine(R,1);
}

public void setCursorPos(){
        term.setCursorPos(C,R);
}

/**
 * Appends to the shared static buffer; clean_vars empties it at each ESC, so only text added after
 * the sequence starts reaches the command that ends it.
 */
public static void Fill_Name(String name){
  Name_Image.append(name);
  }

/**
 * Replacement characters for codes 0xF0..0xFF, indexed by ch-0xF0.
 */
public static final char []unimap={
	'\u0401','\u0451','\u0407','\u0457','\u0404','\u0454','\u0490',
	'\u0491','\u0406','\u0456',
	'\u2190','\u2191','\u2192','\u2193','\u2194','\u2195'
	};
}
