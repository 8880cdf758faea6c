/*
 * Contract for a check exposing naming, enablement and violation state; onReload takes a
 * ConfigManager and does nothing unless overridden.
 */
package pulsar.api;

import pulsar.api.config.ConfigManager;

public interface AbstractCheck extends AbstractProcessor {
    String getCheckName();

    String getConfigName();

    String getAlternativeName();

    String getDisplayName();

    String getDescription();

    boolean isExperimental();

    boolean isEnabled();

    void setEnabled(boolean enabled);

    double getViolations();

    long getLastViolationTime();

    default void onReload(ConfigManager config) {
    }
}
