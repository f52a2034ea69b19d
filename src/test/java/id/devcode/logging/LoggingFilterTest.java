/*
 * Starts the full test application on a random port with debug logging for the library and checks,
 * from real HTTP requests and the captured console output, what the library's filter adds to
 * responses and writes to the log. The nested App supplies build information and two endpoints:
 * one returns the request id asynchronously, the other echoes any body and sets a cookie. Each
 * test sends requests through the shared template, then uses logged to pull the text after a known
 * prefix out of each matching log line, in log order.
 */
package id.devcode.logging;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.info.BuildProperties;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestAttribute;
import org.springframework.web.bind.annotation.RestController;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Real requests to a started application that finds the library through its auto-configuration
 * imports file, with the default settings.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "logging.level.id.devcode.logging=DEBUG")
@ExtendWith(OutputCaptureExtension.class)
class LoggingFilterTest {
    /**
     * Bound to the random port, so tests can use relative paths such as "/id".
     */
    @Autowired
    private TestRestTemplate rest;

    /**
     * Found by SpringBootTest as the nested configuration; EnableAutoConfiguration is what brings
     * in the library's beans.
     */
    @SpringBootConfiguration(proxyBeanMethods = false)
    @EnableAutoConfiguration
    @RestController
    static class App {
        // What the build-info of an application's build gives.
        @Bean
        BuildProperties buildProperties() {
            final var properties = new Properties();
            properties.setProperty("name", "demo");
            properties.setProperty("version", "1.2.3");
            return new BuildProperties(properties);
        }

        @GetMapping("/id")
        Callable<String> id(@RequestAttribute("X-Request-ID") String requestId) {
            // Returning a Callable makes Spring MVC finish the request asynchronously, which
            // checks that the filter still logs once and the body still reaches the client.
            return () -> requestId;
        }

        // Reads the body whatever its type, so that the filter has it cached.
        @PostMapping("/echo")
        String echo(InputStream body, HttpServletResponse response) throws IOException {
            // A cookie header on the response, used by other tests to show it is left out of the
            // logged headers.
            response.addHeader(HttpHeaders.SET_COOKIE, "session=1");
            return new String(body.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * What follows the prefix in each captured log line that holds it.
     */
    static List<String> logged(CapturedOutput output, String prefix) {
        // Keeps each captured stdout line containing the prefix and returns what follows its first
        // occurrence; for example, with prefix "Response -> ", a line ending "Response -> [Status:
        // 200] ..." yields "[Status: 200] ...".
        return output.getOut().lines().filter(line -> line.contains(prefix))
                .map(line -> line.substring(line.indexOf(prefix) + prefix.length())).toList();
    }

    private ResponseEntity<String> getId(String requestId) {
        return rest.exchange(RequestEntity.get("/id").header("X-Request-ID", requestId).build(), String.class);
    }

    @Test
    void startWrapsAndLogsEachRequestOnceAndHandsAnAsyncBodyOn(@Autowired ApplicationContext context,
                                                               CapturedOutput output) {
        // The bean names the auto-configuration registers under.
        assertThat(List.of("extLoggingService", "extLoggingFilter", "appVersionProvider"))
                .allMatch(context::containsBean);

        assertThat(getId("abc").getBody()).isEqualTo("abc");
        // Exactly one request line and one response line show the filter did not log again on the
        // asynchronous dispatch.
        assertThat(logged(output, "Request from ip ")).hasSize(1);
        assertThat(logged(output, "Response -> ")).hasSize(1);
    }

    @Test
    void requestIdIsKeptOrMadeAndSeenByTheHandler() {
        final var response = rest.getForEntity("/id", String.class);
        final var made = response.getHeaders().getFirst("X-Request-ID");

        // The generated id is sent back in the header and seen by the handler through the request
        // attribute, so parsing it as a UUID and printing it again must equal the body.
        assertThat(UUID.fromString(made)).hasToString(response.getBody());
        // A blank id counts as missing, so a fresh UUID is made.
        assertThat(UUID.fromString(getId(" ").getBody())).isNotNull();
        // A non-blank incoming id is kept and echoed back in the response header.
        assertThat(getId("abc").getHeaders().getFirst("X-Request-ID")).isEqualTo("abc");
    }

    @Test
    void responseHeadersTellTheTimeAndTheApplication() {
        final var headers = rest.postForEntity("/echo", "hi", String.class).getHeaders();

        // Elapsed time as digits followed by " ms".
        assertThat(headers.getFirst("X-Request-Time")).matches("\\d+ ms");
        assertThat(headers.getFirst("X-App-Name")).isEqualTo("demo");
        assertThat(headers.getFirst("X-Version")).isEqualTo("1.2.3");
    }

    @Test
    void requestLineShowsClientMethodPathAllowedHeadersAndMaskedParameters(CapturedOutput output) {
        // The first of the forwarded addresses is expected as the client, Authorization is masked,
        // X-Other is not among the allowed headers so it is dropped, and Password is masked
        // despite its capital letter while page stays visible.
        rest.exchange(RequestEntity.post("/echo?page=2&Password=pw")
                .header("X-Forwarded-For", "203.0.113.7, 198.51.100.1")
                .header("X-Real-IP", "192.0.2.1")
                .header(HttpHeaders.AUTHORIZATION, "Bearer t")
                .header("X-Other", "other")
                .contentType(MediaType.TEXT_PLAIN).body("hi"), String.class);

        assertThat(logged(output, "Request from ip ")).singleElement().asString()
                .startsWith("[203.0.113.7] -> [Method: POST, Path: /echo] [Headers: {")
                .contains("authorization=*****", "content-type=text/plain", "page=2", "Password=*****")
                .doesNotContain("other", "Bearer", "pw");
    }

    @Test
    void clientIpFallsBackToTheRealIpThenTheSocket(CapturedOutput output) throws Exception {
        rest.exchange(RequestEntity.get("/id").header("X-Forwarded-For", "").header("X-Real-IP", "192.0.2.1")
                .build(), String.class);
        rest.getForEntity("/id", String.class);

        final var ips = logged(output, "Request from ip ").stream()
                .map(line -> line.substring(1, line.indexOf(']'))).toList();
        // An empty forwarded header is passed over in favour of X-Real-IP.
        assertThat(ips.get(0)).isEqualTo("192.0.2.1");
        // With neither header, the socket address is used, which is loopback because the template
        // runs on the same machine.
        assertThat(InetAddress.getByName(ips.get(1)).isLoopbackAddress()).isTrue();
    }

    @Test
    void responseLineShowsStatusMethodPathAndAllowedHeaders(CapturedOutput output) {
        final var response = rest.postForEntity("/echo", "hi", String.class);

        // Headers the filter sets, such as the request id and version, appear, while the handler's
        // Set-Cookie does not.
        assertThat(logged(output, "Response -> ")).singleElement().asString()
                .startsWith("[Status: 200] [Method: POST, Path: /echo] [Headers: {")
                .contains("X-Request-ID=" + response.getHeaders().getFirst("X-Request-ID"), "X-Version=1.2.3")
                .doesNotContain("session");
    }

    @Test
    void bodiesAreLoggedOnOneLineWithSensitiveJsonValuesMasked(CapturedOutput output) {
        rest.exchange(RequestEntity.post("/echo").contentType(MediaType.APPLICATION_JSON)
                .body("{\"token\":\"t\",\"password\" : \"p\",\"a\":\"b\",\n\"otp\":\"1\"}"), String.class);

        // The newline is gone and the token, password and otp values become five asterisks, while
        // the spacing around the colon and the value of "a" are kept; the echo returns the same
        // body, so the response line matches it.
        final var masked = "{\"token\":\"*****\",\"password\" : \"*****\",\"a\":\"b\",\"otp\":\"*****\"}";
        assertThat(logged(output, "Request Body -> ")).containsExactly(masked);
        assertThat(logged(output, "Response Body -> ")).containsExactly(masked);
    }

    @Test
    void bodiesOfOtherOrInvalidTypesLogEmptyAndLongOnesAreCut(CapturedOutput output) throws Exception {
        // An octet-stream body is not logged.
        rest.exchange(RequestEntity.post("/echo").contentType(MediaType.APPLICATION_OCTET_STREAM).body("hidden"),
                String.class);
        // The template would refuse to send a content type that does not parse.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(rest.getRootUri() + "/echo"))
                .header(HttpHeaders.CONTENT_TYPE, "invalid")
                .POST(HttpRequest.BodyPublishers.ofString("hidden")).build(), HttpResponse.BodyHandlers.discarding());
        // One character over the default limit.
        rest.exchange(RequestEntity.post("/echo").contentType(MediaType.TEXT_PLAIN).body("x".repeat(1025)),
                String.class);

        // Both the octet-stream and the unparsable content type log an empty body, and the 1025
        // characters are cut to the first 1024 plus the truncation marker.
        assertThat(logged(output, "Request Body -> ")).containsExactly("", "", "x".repeat(1024) + "...(truncated)");
    }
}
