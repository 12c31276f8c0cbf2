package org.dorrorix.services.uiconfig;

import java.util.logging.Logger;

/**
 * The object which contains data required by this webapp to function in a given environment.
 */
public class ModelUIConfig extends CommonUIConfig {

    private static final long serialVersionUID = 3546726258831424581L;
    private static final Logger logger = Logger.getLogger(ModelUIConfig.class.getSimpleName());

    private String termRequestEmail; // E-mail to send term requests to.

    /**
     * Provide a singleton instance
     */
    private static ModelUIConfig INSTANCE;

    /**
     * This class keeps its own INSTANCE, separate from CommonUIConfig.getInstance(), so the two
     * getters return different objects.
     */
    public static synchronized ModelUIConfig getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ModelUIConfig();
        }
        return INSTANCE;
    }

    /**
     * Replaces the singleton with a fresh instance, so that stale values are discarded.
     * @return the new singleton instance.
     */
    static synchronized ModelUIConfig resetInstance() {
        // Any reference obtained earlier keeps pointing at the old object; ModelUIConfigManager
        // refreshes its copy through resetUIConfig.
        INSTANCE = new ModelUIConfig();
        return INSTANCE;
    }

    /**
     * Defeat instantiation.
     */
    protected ModelUIConfig() {

    }

    public String getTermRequestEmail() {
        return termRequestEmail;
    }

    public void setTermRequestEmail(String termRequestEmail) {
        this.termRequestEmail = termRequestEmail;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ModelUIConfig that = (ModelUIConfig) o;

        // Equality, like hashCode, considers only termRequestEmail; the inherited fields take no
        // part.
        return termRequestEmail != null ? termRequestEmail.equals(that.termRequestEmail) : that.termRequestEmail == null;

    }

    @Override
    public int hashCode() {
        return termRequestEmail != null ? termRequestEmail.hashCode() : 0;
    }
}
