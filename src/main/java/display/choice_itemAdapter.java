/*
 * Forwards item selection events from a choice to the terminal's choice_itemStateChanged handler,
 * so the terminal reacts to menu picks.
 */
package display;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

                class choice_itemAdapter implements ItemListener {
                   Terminal adaptee;
                   choice_itemAdapter(Terminal adaptee) {
                    	   this.adaptee=adaptee;
                     } 
                 public void itemStateChanged(ItemEvent e) {
                 	adaptee.choice_itemStateChanged(e);
                }
            }
