/*
 * Boots a Spring web application whose one endpoint, POST /echo, answers with the request body
 * unchanged as a String, giving a running application that requests can be sent to.
 */
package id.devcode.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@SpringBootApplication
@RestController
public class ExampleApplication {
    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @PostMapping("/echo")
    public String echo(@RequestBody String body) {
        return body;
    }
}
