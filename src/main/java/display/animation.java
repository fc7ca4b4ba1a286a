/*
 * Shows an image either as an object placed on a Terminal or as a panel that paints itself. With a
 * Terminal, run loads the image once from a URL through the applet and puts it into the terminal's
 * image slot at (x0,y0), setting alive while it works. Without one, run reloads a class resource
 * every del milliseconds while running stays true, and records the outcome in state for load() to
 * report. paint sizes the panel to the current image, and close flushes it.
 */
package display;

import java.applet.Applet;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

      public class animation extends Panel implements Runnable {
     private Image im;
      private String Name_Image;
      private Class cl;
      int	del;
      /**
       * Stays 0 until the first resource load, becomes 1 after a successful one, and becomes -1
       * when the resource is missing or its streams fail to close.
       */
      int state=0;
      int x0;
      int y0;
      int x1;
      int y1;
     private Terminal display;
     private URL url;
     private Applet applet;
     
     public boolean alive=false;
      MediaTracker mt;
     
      /**
       * Loop flag for resource mode; run sets it true on entry, and clearing it from another
       * thread ends the loop after the current sleep.
       */
      public boolean running;
      
     public animation(String name,int left,int top,int right,int bottom,Terminal display,URL url,Applet applet) {
        Name_Image=name;
        x0=left;
        y0=top;
        x1=right;
        y1=bottom;
        this.display=display;
        this.url=url;
        this.applet=applet;
        }
public    animation (String name,int delay, Class theclass) {
        Name_Image=name;
         del=delay;
         cl=theclass;
         display=null;
      }     
      public int load() {        
         return state;
      }   
		public Dimension dim() {
			Dimension dim=new Dimension(0,0);
			try {
			  // Pads the image size by 20 by 32 pixels; with no image yet, the exception leaves
			  // the result at 0 by 0.
			  dim = new Dimension(im.getWidth(this)+20, im.getHeight(this)+32);
			} catch(Exception e) {
			 System.err.println(e.toString());	
			}
			return dim;
    	}
     public void close() {
        if (im != null) im.flush();
        removeAll();
        setEnabled(false);
     }   
public void run() {
   if (display!=null) {
   alive=true;
     if (Name_Image.length()!=0) {
        // "image=sound": the part after '=' is passed on as the object's description
        String Video=Name_Image;
        String Sound=null;
        // Splits at the first '=' only, so "a.gif=x=y" gives image "a.gif" and description "x=y".
        for (int i=0;i<Name_Image.length();i++) if (Name_Image.charAt(i)=='=') {
          Video=Name_Image.substring(0,i);
          Sound=Name_Image.substring(i+1);
          break;
        } 
       try { 
        mt = new MediaTracker(this);
        im = applet.getImage(url,Video);
        mt.addImage(im, 0);
	// Blocks until the image has finished loading, so the terminal receives a complete Image.
	mt.waitForID(0);
	// The image is placed only when Delete_Object reports true for an image object at (x0,y0).
	if (display.Delete_Object(Terminal.IMAGE, x0, y0)){
		display.putObject(Terminal.IMAGE, x0, y0, x1, y1, 0, 0, 0, 0, im, Sound);
		display.repaint();				
	}
       } catch (Exception ev) {
		}
     }
    alive=false;
    } else {
         running=true;         
       while( running   ) {
         ByteArrayOutputStream baos=new ByteArrayOutputStream();
         int  sz;
        try { 
           MediaTracker tracker = new MediaTracker(this);
          InputStream is =  cl.getResourceAsStream( Name_Image );
      if (is!=null) { 					
          // Reads the resource one byte at a time into memory, because createImage takes the whole
          // byte array.
          while((sz= is.read()) >= 0) {
            baos.write(sz); 
          }
    
           im=getToolkit().createImage(baos.toByteArray());
           tracker.addImage(im, 0);
           // If the wait is interrupted, the loop restarts at once, skipping the delay and
           // reloading the resource.
           try { tracker.waitForID(0); }
           catch(InterruptedException e) { e.printStackTrace(); continue; }
           try {
                   baos.close();
                  is.close();
                  state=1;
                 } catch(Exception e) {
                   state=-1;
                  } 
        repaint();
         } else {
         	// A missing resource ends the thread for good, leaving state at -1.
         	state=-1;
         	return;
         	
         	
         }  	      
       
        } catch(IOException e) { e.printStackTrace();
        return;
        }                
        try {	
         Thread.sleep(del);
         } catch (Exception e) {e.printStackTrace();return;}
       }
      }
     } 
      public  synchronized   void paint(Graphics g) {
           try {
              // Resizes the panel to the image before drawing; while im is null the exception
              // returns without drawing.
              setBounds(0,0,im.getWidth(this),im.getHeight(this));
          } catch (Exception e) { return;}
        g.drawImage( im,0,0,this);
       }
     
    
    
      
      }
