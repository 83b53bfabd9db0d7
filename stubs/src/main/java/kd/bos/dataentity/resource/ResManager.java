/* Stand-in for the host platform: resource strings; the given text is the only language here. */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        return description;
    }
}
