package app.data.config.model.constants;

/**
 * Package names of the keyboards a theme can target (made up).
 */
public class ThemeIds {
    /** The first keyboard with the kika logo. */
    public static final String ID_A = "com.example.keyboard.alpha";
    /** The second keyboard with the kika logo. */
    public static final String ID_B = "com.example.keyboard.beta";
    /** The ikey keyboard. */
    public static final String ID_C = "com.example.keyboard.ikey";
}
