package display;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** Closes the animation window: stops the animation and disposes of its frame. */
class TerminalClosure extends WindowAdapter
{ private final animation anim;
  private final Frame frame;
  private final Thread thread;

  TerminalClosure(animation anim, Thread thread, Frame frame)
  { this.anim = anim;
    this.thread = thread;
    this.frame = frame;
  }

  /** This closes the window by disposing of the frame and all of its contents. */
  public void windowClosing(WindowEvent e) {
    anim.close();
    // Clearing running ends the animation loop after its current sleep. A thread that has already
    // finished needs nothing.
    if (thread.isAlive()) anim.running=false;
    frame.removeAll();
    frame.dispose();
  }
}
