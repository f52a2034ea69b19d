/*
 * Holds the property prefix for the logging settings and the key of its on/off switch.
 */
package id.devcode.logging;

public final class Constants {
    public static final String SPRING_WEB_LOGGING = "spring.web.logging";
    public static final String SPRING_WEB_LOGGING_ENABLED = SPRING_WEB_LOGGING + ".enabled";

    private Constants() {
    }
}
