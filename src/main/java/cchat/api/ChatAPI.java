package cchat.api;

import java.util.Properties;

/**
 * interface for configuration values
 */

public interface ChatAPI {
    /**
     * getData returns this object's configuration values; saveData stores them.
     */
    Properties getData();

    void saveData();
}
