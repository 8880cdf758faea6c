package pulsar.api.config;

/**
 * Something that re-reads its settings on reload.
 */
public interface ConfigReloadable {
    void reload();

    void reload(ConfigManager config);
}
