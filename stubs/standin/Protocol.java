// Stand-in for a reader module (a device), not the real one: one wire protocol of the stand-in.
package standin;

public interface Protocol {
  /** Looks at buf[0..len): answers one whole frame through dev.send(...) and returns the bytes it used,
   *  or skips junk and returns how many bytes it skipped (>0), or returns 0 while a frame is still incomplete. */
  int consume(byte[] buf, int len, StandInReader dev);
}
