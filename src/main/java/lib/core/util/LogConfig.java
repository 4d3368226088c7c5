/*
 * Builder stores one enabled flag; setEnabled returns the builder so calls chain.
 */
package lib.core.util;

/**
 * Log settings.
 */
public class LogConfig {

    public static class Builder {
        private boolean enabled;

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }
    }
}
