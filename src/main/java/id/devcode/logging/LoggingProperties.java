/*
 * Binds the settings under spring.web.logging that decide what LoggingService writes out. They
 * cover which body media types are shown, which headers are logged, and which headers, parameters
 * and JSON body fields are masked. They also cap how many body bytes are kept. Lombok @Data
 * supplies the getters and setters the binder uses. A configured set replaces its default rather
 * than adding to it.
 */
package id.devcode.logging;

import java.util.Set;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.unit.DataSize;

@Data
@ConfigurationProperties(Constants.SPRING_WEB_LOGGING)
public class LoggingProperties {
    private boolean enabled;
    private Set<MediaType> mediaTypes = Set.of(MediaType.APPLICATION_FORM_URLENCODED,
            MediaType.APPLICATION_JSON,
            MediaType.APPLICATION_XML,
            MediaType.MULTIPART_FORM_DATA,
            MediaType.valueOf("text/*"),
            MediaType.valueOf("application/*+json"),
            MediaType.valueOf("application/*+xml"));
    /**
     * Compared case-insensitively to header names; for responses, only these headers are logged at
     * all.
     */
    private Set<String> whiteListHeaders = Set.of(
            HttpHeaders.CONTENT_TYPE,
            HttpHeaders.USER_AGENT,
            HttpHeaders.ACCEPT_LANGUAGE,
            "X-Request-ID",
            "X-Device-ID",
            "X-Client-Type",
            "X-Client-Version",
            "X-App-Name",
            "X-Version",
            "X-Request-Time"
    );
    /**
     * Request headers in this set are masked even when not whitelisted; response headers are
     * masked only if they also pass the whitelist.
     */
    private Set<String> sensitiveHeaders = Set.of(
            HttpHeaders.AUTHORIZATION,
            "X-API-KEY",
            "X-ACCESS-TOKEN",
            "COOKIE",
            "SET-COOKIE"
    );
    /**
     * Compared case-insensitively to query and form parameter names.
     */
    private Set<String> sensitiveParameters = Set.of(
            "password",
            "passwd",
            "pass",
            "token",
            "access_token",
            "refresh_token",
            "secret",
            "client_secret",
            "otp"
    );
    /**
     * Matched case-sensitively as quoted JSON keys, e.g. "password".
     */
    private Set<String> sensitiveBodyPayload = Set.of(
            "password",
            "access_token",
            "refresh_token",
            "secret",
            "client_secret",
            "otp",
            "token"
    );
    /**
     * Bodies longer than this are cut to this many bytes and marked as truncated.
     */
    private DataSize maxPayloadSize = DataSize.ofBytes(1024);
}
