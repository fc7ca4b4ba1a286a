/*
 * Builds an AWT Choice from a spec string: an optional header of up to four numbers ended by ':'
 * (item length, selected index, background, foreground), then items each ended by ';'. x and y
 * only record the position given by the caller.
 */
package display;

import java.awt.Choice;
import java.util.StringTokenizer;

        public class ch_menu extends Choice {
        	public int x;
        	public int y;
        	public int l=0;
        	int bg=7;
        	int fg=0;
        	int select=0;
        	public  ch_menu(int x, int y, String s) {
        		this.x=x;
        		this.y=y; 
        		int c=0;
           		for (int i=0;i<s.length() && c>=0;i++) {
        			// the first "length select bg fg:" header sets the menu's attributes
        			if (s.charAt(i)==':' && l==0 ) {
        		    	String inf=s.substring(c,i);
        		    	StringTokenizer st = new StringTokenizer(inf);
        		    	int k=0;
        		    	while (st.hasMoreTokens() && k<4) {
						String p=st.nextToken();
        				switch(k) {
        				 case 0: l=Integer.parseInt(p);break;  
        				 case 1: select=Integer.parseInt(p); break;
        				 case 2: bg=Integer.parseInt(p);break;	
        				 case 3: fg=Integer.parseInt(p);break;
        				}
        		   	k++;				        		         		    			
        		    	}                                    
        			    c=i+1;
        			}
        			// Each ';' closes an item; text after the last ';' is never added, so "a;b"
        			// yields only "a".
        			if (s.charAt(i)==';') {
        			    add(s.substring(c,i));
        			    c=i+1;
        			}			
        		}
        		// With "8 2 7 0:x;y;z;" this selects index 2, "z"; index 0 needs no call.
        		if (select>0) select(select);	
        		// A missing header, or a header length of 0, falls back to 32.
        		if (l==0) l=32;
        	}
        }
