package app.base.util;

public class VersionUtils {

    /**
     * The version name as the update texts show it: at most its first three dot-separated parts
     * ("5.2.1.1203" gives "5.2.1"); "" for null.
     */
    public static String format(String versionName) {
        if (versionName == null) {
            return "";
        }
        // split takes a regex, so the dot is escaped. "5.2" and "5" come back unchanged.
        String[] parts = versionName.split("\\.");
        if (parts.length <= 3) {
            return versionName;
        }
        return parts[0] + "." + parts[1] + "." + parts[2];
    }
}
