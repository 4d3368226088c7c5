package app.theme.main.model;

/**
 * The theme shown on the theme screen, with the source that opened it.
 */
public class ThemeItem {
    /**
     * Final, so an item always reports the source it was created with.
     */
    private final String sourceName;

    public ThemeItem(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getSourceName() {
        return sourceName;
    }
}
