package kd.bos.dataentity.resource;

/**
 * Stand-in for the platform's language packs: there are none here, so the given text is returned.
 */
public class ResManager {

    public static String loadKDString(String text, String resourceId, String project) {
        return text;
    }
}
