/*
 * Declares the single send hook a terminal uses to pass text outward, reporting success as a
 * boolean.
 */
package display;

public
interface TerminalHost
{
  boolean send(String s);
}
