package pulsar.api.config;

/**
 * Settings source handed to {@link ConfigReloadable#reload(ConfigManager)}; the callers read nothing from it yet.
 */
public interface ConfigManager {
}
