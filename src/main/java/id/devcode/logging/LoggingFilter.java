/*
 * Servlet filter that wraps the request and response in content-caching wrappers so their bodies
 * can still be logged after the handler has consumed them. On the first dispatch it wraps both,
 * runs the chain, and then in a finally block sets the request id, elapsed time, app name and
 * version headers. It then asks LoggingService to log the exchange when INFO is on and finally
 * flushes the cached body to the real response. Async redispatches skip wrapping and only flush
 * the body held by the first dispatch's response wrapper.
 */
package id.devcode.logging;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.ContentCachingRequestWrapper;
import org.springframework.web.util.ContentCachingResponseWrapper;
import org.springframework.web.util.WebUtils;

@Slf4j
public class LoggingFilter extends OncePerRequestFilter {
    /**
     * Used as the incoming header, the outgoing header and the request attribute key.
     */
    private static final String REQUEST_ID_HEADER = "X-Request-ID";

    private final LoggingService loggingService;
    private final AppVersionProvider appVersionProvider;

    public LoggingFilter(LoggingService loggingService, AppVersionProvider appVersionProvider) {
        this.loggingService = loggingService;
        this.appVersionProvider = appVersionProvider;
    }

    @Override
    protected void doFilterInternal(@NonNull HttpServletRequest request,
                                    @NonNull HttpServletResponse response,
                                    @NonNull FilterChain filterChain) throws ServletException, IOException {

        // Async dispatches pass through without a second wrap or log, so each request is wrapped
        // and logged only once. The async result is written into the first dispatch's wrapper,
        // which then hands it on to the client.
        if (!isAsyncDispatch(request)) {
            // The wrap helpers reuse an existing wrapper, so a request already wrapped further up
            // the chain is not wrapped twice.
            doFilterWrapped(wrapRequest(request), wrapResponse(response), filterChain);
            return;
        }

        filterChain.doFilter(request, response);
        // Unwraps decorators to find the first dispatch's caching wrapper; null when the response
        // was never wrapped.
        final var wrapper = WebUtils.getNativeResponse(response, ContentCachingResponseWrapper.class);
        if (wrapper != null) {
            wrapper.copyBodyToResponse();
        }
    }

    // Async dispatches must reach doFilterInternal to copy the async result to the client.
    @Override
    protected boolean shouldNotFilterAsyncDispatch() {
        return false;
    }

    private void doFilterWrapped(ContentCachingRequestWrapper request,
                                 ContentCachingResponseWrapper response,
                                 FilterChain filterChain) throws IOException, ServletException {

        // Wall-clock milliseconds, so the elapsed time covers the whole downstream chain, not only
        // the handler.
        final long start = System.currentTimeMillis();

        String requestId = request.getHeader(REQUEST_ID_HEADER);
        // A blank header counts as missing; for example, "  " gets a fresh random UUID.
        if (requestId == null || requestId.isBlank()) {
            requestId = UUID.randomUUID().toString();
        }

        // Lets downstream code read the same id the response will carry.
        request.setAttribute(REQUEST_ID_HEADER, requestId);

        try {
            filterChain.doFilter(request, response);
        } finally {
            long elapsed = System.currentTimeMillis() - start;

            // Headers are set here, while the body is still held in the cache, because they can no
            // longer change once the body reaches the client.
            response.setHeader(REQUEST_ID_HEADER, requestId);
            // Formats as, for example, "42 ms".
            response.setHeader("X-Request-Time", String.format("%d ms", elapsed));

            response.setHeader("X-App-Name", appVersionProvider.getAppName());
            response.setHeader("X-Version", appVersionProvider.getAppVersion());

            // Skips building header and parameter maps entirely when INFO logging is off.
            if (log.isInfoEnabled()) {
                loggingService.logRequest(request);
                loggingService.logResponse(request, response);
            }

            // Must run last and on every path, including exceptions; otherwise the client gets an
            // empty body because the content stays in the wrapper's buffer.
            response.copyBodyToResponse();
        }
    }

    /**
     * Pattern matching returns the existing wrapper as-is instead of nesting a new one.
     */
    private static ContentCachingRequestWrapper wrapRequest(HttpServletRequest request) {
        return (request instanceof ContentCachingRequestWrapper wrapper) ?
                wrapper : new ContentCachingRequestWrapper(request);
    }

    private static ContentCachingResponseWrapper wrapResponse(HttpServletResponse response) {
        return (response instanceof ContentCachingResponseWrapper wrapper) ?
                wrapper : new ContentCachingResponseWrapper(response);
    }
}
