package cchat.server;

import java.util.Properties;

/**
 * A <code>MetaProperties</code> set looks up the keys it lacks in a
 * parent set, so that site-wide settings can be overridden per room.
 */
public class MetaProperties extends Properties {

  /**
   * Fall back to <code>parent</code> for keys this set lacks.
   */
  public void setParent(Properties parent) {
    // Only getProperty consults defaults; get and keys see this set's own entries.
    defaults = parent;
  }
}
