// Stand-in for the publisher plug-in library's channel configuration: reads the classpath
// resource lingdo_config.properties shipped with the app.
package com.ixlavik.lingdo.lib.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class ConfigManager {
    private static final String FILE = "lingdo_config.properties";
    private static ConfigManager instance;
    private final Properties values = new Properties();

    private ConfigManager() {
        try (InputStream in = ConfigManager.class.getClassLoader().getResourceAsStream(FILE)) {
            if (in != null) {
                values.load(in);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static synchronized ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    /** Null when the key is missing. */
    public String getValue(String key) {
        return values.getProperty(key);
    }

    public String getChannelId() {
        return values.getProperty("channel_id");
    }

    /** Test hook: overrides one value (null removes it). */
    public void setValue(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.setProperty(key, value);
        }
    }
}
