package app.splash.config;

/**
 * The keyboard the theme targets and whether it is installed.
 */
public class SplashConfig {
    private final String channel;
    private final int type;

    /**
     * Package-private, so only code in app.splash.config builds it.
     */
    SplashConfig(String channel, int type) {
        this.channel = channel;
        this.type = type;
    }

    public String getChannel() {
        return channel;
    }

    /**
     * 1 when the channel's keyboard is not installed, 2 when it is.
     */
    public int getType() {
        return type;
    }
}
