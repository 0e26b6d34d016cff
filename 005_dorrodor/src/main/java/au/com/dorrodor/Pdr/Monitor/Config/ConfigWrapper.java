package au.com.dorrodor.Pdr.Monitor.Config;

import au.com.dorrodor.Common.Application.AppConfiguration;

/**
 * Data class store for configuration wrapping common AppConfiguration
 */
public class ConfigWrapper extends AppConfiguration {
    /** Processor configuration */
    public ConfigMonitor Monitor = new ConfigMonitor();
}
