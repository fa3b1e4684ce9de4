package DraleTix;

/**
 * This class makes the version numbers available in your code runtime environment
 */
public class VersionNumbers {

    /**
     * This is the Windward Report Engine version number
     */
    public static String VERSION_STR = "21.5.0.2";

    /**
     * This is the Windward Rest API version number
     */
    public static String REST_API_VERSION = "2.1.0.101";
}
