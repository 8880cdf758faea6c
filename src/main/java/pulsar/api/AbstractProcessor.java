package pulsar.api;

import pulsar.api.config.ConfigManager;
import pulsar.api.config.ConfigReloadable;

/**
 * Common processor contract with no-op reload defaults; extended by checks.
 */
public interface AbstractProcessor extends ConfigReloadable {
    /**
     * Both reload overloads do nothing unless a processor overrides them.
     */
    @Override
    default void reload() {
    }

    @Override
    default void reload(ConfigManager config) {
    }
}
