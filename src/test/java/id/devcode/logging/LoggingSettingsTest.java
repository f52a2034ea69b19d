/*
 * Runs the same test application as LoggingFilterTest with every logging property overridden, then
 * sends one JSON request and checks how each setting changes the request, body and response lines.
 */
package id.devcode.logging;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;

import static id.devcode.logging.LoggingFilterTest.logged;
import static org.assertj.core.api.Assertions.assertThat;

/**
 * Only JSON bodies are logged, only X-Trace and Set-Cookie headers are shown, Set-Cookie is
 * masked, page replaces password as the masked parameter, user is the masked body key, and bodies
 * are cut at 20 bytes.
 */
@SpringBootTest(classes = LoggingFilterTest.App.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {
                "logging.level.id.devcode.logging=DEBUG",
                "spring.web.logging.media-types=application/json",
                "spring.web.logging.white-list-headers=X-Trace,Set-Cookie",
                "spring.web.logging.sensitive-headers=Set-Cookie",
                "spring.web.logging.sensitive-parameters=page",
                "spring.web.logging.sensitive-body-payload=user",
                "spring.web.logging.max-payload-size=20B"
        })
@ExtendWith(OutputCaptureExtension.class)
class LoggingSettingsTest {
    @Test
    void settingsChangeWhatIsLogged(@Autowired TestRestTemplate rest, CapturedOutput output) {
        rest.exchange(RequestEntity.post("/echo?page=2&password=pw").header("X-Trace", "t1")
                .contentType(MediaType.APPLICATION_JSON).body("{\"user\":\"bob\",\"password\":\"abc\"}"), String.class);

        // Only the lowercase x-trace header remains, and password is now shown.
        assertThat(logged(output, "Request from ip ")).singleElement().asString()
                .contains("{x-trace=t1}", "page=*****", "password=pw");
        // The cut keeps the first 20 bytes of the raw body, {"user":"bob","passw, and the user
        // value is then masked, giving the expected line.
        assertThat(logged(output, "Request Body -> ")).containsExactly("{\"user\":\"*****\",\"passw...(truncated)");
        // Set-Cookie is the only response header listed, and its value is masked.
        assertThat(logged(output, "Response -> ")).singleElement().asString().endsWith("[Headers: {Set-Cookie=*****}]");
        // The echo answers as text/plain, which is no longer listed.
        assertThat(logged(output, "Response Body -> ")).containsExactly("");
    }
}
