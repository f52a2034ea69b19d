/*
 * Exposes the application name and version from Spring Boot build properties; the logging filter
 * copies both into response headers.
 */
package id.devcode.logging;

import org.springframework.boot.info.BuildProperties;

public record AppVersionProvider(BuildProperties buildProperties) {
    public String getAppVersion() {
        return buildProperties.getVersion();
    }

    public String getAppName() {
        return buildProperties.getName();
    }
}
