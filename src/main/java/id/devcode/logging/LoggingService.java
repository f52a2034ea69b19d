/*
 * Writes one log line for a request and one for its response from the caching wrappers, and at
 * DEBUG adds the cached bodies. Headers and parameters are filtered and masked according to
 * LoggingProperties. The client IP comes from proxy headers before the socket address. Bodies go
 * through a media type check, a byte cap, charset decoding and a line-by-line regex mask of JSON
 * fields. Bad content types or charsets are logged and yield an empty body instead of an
 * exception.
 */
package id.devcode.logging;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.MediaType;
import org.springframework.web.util.ContentCachingRequestWrapper;
import org.springframework.web.util.ContentCachingResponseWrapper;

@Slf4j
public record LoggingService(LoggingProperties loggingProperties) {
    /**
     * Replacement value for every masked header, parameter and JSON field.
     */
    private static final String MASK = "*****";

    public void logRequest(ContentCachingRequestWrapper request) {
        final var headers = buildHeadersMap(request);
        final var parameters = buildParametersMap(request);

        final var allIps = getAllIps(request);
        // Takes only the first address from a proxy list as the client.
        final var ipUser = getIpUser(allIps);

        log.info("Request from ip [{}] -> [Method: {}, Path: {}] [Headers: {}, Parameters: {}]",
                ipUser,
                request.getMethod(),
                request.getRequestURI(),
                headers,
                parameters
        );

        // The request wrapper caches only bytes the handler actually read, so an unread body logs
        // as empty.
        if (log.isDebugEnabled()) {
            log.debug("Request Body -> {}",
                    buildPayload(
                            request.getContentAsByteArray(),
                            request.getContentType(),
                            request.getCharacterEncoding()
                    ));
        }
    }

    public void logResponse(ContentCachingRequestWrapper request,
                            ContentCachingResponseWrapper response) {
        final var headers = buildHeadersMap(response);

        log.info("Response -> [Status: {}] [Method: {}, Path: {}] [Headers: {}]",
                response.getStatus(),
                request.getMethod(),
                request.getRequestURI(),
                headers
        );

        if (log.isDebugEnabled()) {
            log.debug("Response Body -> {}",
                    buildPayload(
                            response.getContentAsByteArray(),
                            response.getContentType(),
                            response.getCharacterEncoding()
                    )
            );
        }
    }

    private String buildPayload(byte[] content, String contentType, String contentEncoding) {
        // Null or empty content logs as an empty string.
        if (content == null || content.length == 0) return "";

        byte[] limited;
        if (content.length > loggingProperties.getMaxPayloadSize().toBytes()) {
            // For example, a 3000-byte body with the default 1024-byte cap keeps the first 1024
            // bytes.
            limited = Arrays.copyOf(content, (int) loggingProperties.getMaxPayloadSize().toBytes());
        } else {
            limited = content;
        }

        try {
            // Without a content type nothing is decoded, and control falls through to return an
            // empty string.
            if (contentType != null && !contentType.isEmpty()) {
                // Spring's InvalidMediaTypeException extends IllegalArgumentException, so a
                // malformed header is handled by the first catch.
                MediaType mediaType = MediaType.valueOf(contentType);

                // includes ignores parameters, so "application/json;charset=UTF-8" matches
                // application/json, while "image/png" matches nothing and yields "".
                boolean visible = loggingProperties.getMediaTypes()
                        .stream().anyMatch(type -> type.includes(mediaType));

                if (!visible) {
                    return "";
                }

                // Falls back to UTF-8 when the wrapper reports no charset.
                String enc = (contentEncoding == null || contentEncoding.isBlank()) ? "UTF-8" : contentEncoding;
                // Passes the full original array alongside the decoded text so the overload can
                // tell whether truncation happened.
                return buildPayload(content, new String(limited, enc));
            }
        } catch (IllegalArgumentException e) {
            log.error("Invalid content type for logging payload: {}", e.getMessage(), e);
        } catch (UnsupportedEncodingException e) {
            log.error("Unsupported encoding: {}", e.getMessage(), e);
        }
        return "";
    }

    private String buildPayload(byte[] content, String contentString) {
        final var payload = new StringBuilder();

        // Splits on any line ending and appends the lines with no separator, so a multi-line body
        // logs as one line.
        Stream.of(contentString.split("\r\n|\r|\n"))
                .map(line -> {
                    // every sensitive key on the line is masked, not only the first one found
                    String masked = line;
                    for (String sensitiveKey : loggingProperties.getSensitiveBodyPayload()) {
                        // A cheap contains check skips the regex on lines without the quoted key.
                        if (masked.contains("\"" + sensitiveKey + "\"")) {
                            // Non-greedy up to the next quote; for example, {"password": "abc"}
                            // becomes {"password": "*****"}.
                            masked = masked.replaceAll("(\"" + sensitiveKey + "\"\\s*:\\s*\").*?(\")", "$1" + MASK + "$2");
                        }
                    }
                    return masked;
                })
                .forEach(payload::append);

        // For example, 3000 > 1024 appends the marker after the kept text.
        if (content.length > loggingProperties.getMaxPayloadSize().toBytes()) {
            payload.append("...(truncated)");
        }

        // Removes every backslash, so escaped \" inside the body appears as ".
        return payload.toString().replace("\\", "");
    }

    /**
     * Accepts either a request or a response and branches on its runtime type.
     */
    private <T> Map<String, Object> buildHeadersMap(T source) {
        final var headersMap = new HashMap<String, Object>();

        if (source instanceof HttpServletRequest request) {
            final var headerNames = request.getHeaderNames();
            while (headerNames.hasMoreElements()) {
                final var key = headerNames.nextElement();
                final var isWhiteList = loggingProperties.getWhiteListHeaders()
                        .stream().anyMatch(headerName -> headerName.equalsIgnoreCase(key));
                if (isWhiteList) {
                    // A whitelisted header that is also sensitive is written here and then
                    // overwritten by the mask below.
                    headersMap.put(key, request.getHeader(key));
                }
                // Sensitive request headers are always included masked; for example, Authorization
                // shows as "*****" though it is not whitelisted.
                if (loggingProperties.getSensitiveHeaders().stream().anyMatch(p -> p.equalsIgnoreCase(key))) {
                    headersMap.put(key, MASK);
                }
            }
        }

        if (source instanceof HttpServletResponse response) {
            // The whitelist filter runs first, so a sensitive response header such as Set-Cookie
            // is dropped unless it is also whitelisted.
            response.getHeaderNames()
                    .stream().filter(Objects::nonNull)
                    .filter(headerName ->
                            loggingProperties.getWhiteListHeaders()
                                    .stream().anyMatch(headerName::equalsIgnoreCase)
                    )
                    .forEach(headerName -> {
                        if (loggingProperties.getSensitiveHeaders().stream().anyMatch(p -> p.equalsIgnoreCase(headerName))) {
                            headersMap.put(headerName, MASK);
                        } else {
                            // getHeader returns only the first value of a multi-valued header.
                            headersMap.put(headerName, response.getHeader(headerName));
                        }
                    });
        }

        return headersMap;
    }

    private Map<String, Object> buildParametersMap(HttpServletRequest request) {
        final var parametersMap = new HashMap<String, Object>();

        final var parameterNames = request.getParameterNames();
        while (parameterNames.hasMoreElements()) {
            final var key = parameterNames.nextElement();
            if (request.getParameterValues(key) != null) {
                if (loggingProperties.getSensitiveParameters().stream().anyMatch(p -> p.equalsIgnoreCase(key))) {
                    parametersMap.put(key, MASK);
                    continue;
                }
                // getParameter returns only the first value; for example, ?a=1&a=2 logs a=1.
                parametersMap.put(key, request.getParameter(key));
            }
        }

        return parametersMap;
    }

    private String getAllIps(HttpServletRequest request) {
        // X-Forwarded-For is preferred, then X-Real-IP, then the socket's remote address.
        String ip = request.getHeader("X-Forwarded-For");
        if (ip != null && !ip.isEmpty()) {
            return ip;
        }

        ip = request.getHeader("X-Real-IP");
        if (ip != null && !ip.isEmpty()) {
            return ip;
        }

        return request.getRemoteAddr();
    }

    private String getIpUser(String ips) {
        if (ips.contains(",")) {
            return ips.split(",")[0].trim();
        }
        return ips;
    }
}
