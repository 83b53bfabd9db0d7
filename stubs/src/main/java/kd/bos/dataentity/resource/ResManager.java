/*
 * Stand-in for the host platform: resource strings; the given text is the only language here. Its
 * placeholders {0}, {1}, ... are filled from the arguments, when there are any.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        String text = description;
        for (int i = 0; args != null && i < args.length; i++) {
            text = text.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return text;
    }
}
