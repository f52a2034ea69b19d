/*
 * Registers the request/response logging beans for servlet web applications. It stays active
 * unless spring.web.logging.enabled is set to false, and it also applies when the property is
 * absent. It binds LoggingProperties, with defaults loaded from logging.properties on the
 * classpath, and builds a chain: the properties feed a LoggingService, and that service plus an
 * AppVersionProvider feed the LoggingFilter. The service and filter beans back off when the
 * application already defines a bean of the same type.
 */
package id.devcode.logging;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.info.BuildProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.PropertySource;

@Slf4j
@AutoConfiguration
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@ConditionalOnProperty(name = Constants.SPRING_WEB_LOGGING_ENABLED, matchIfMissing = true)
@EnableConfigurationProperties({LoggingProperties.class})
@PropertySource("classpath:/logging.properties")
public class ExtLoggingAutoConfiguration {
    // Only created when no LoggingService bean exists, so an application can supply its own and
    // the filter will use it.
    @Bean
    @ConditionalOnMissingBean
    public LoggingService extLoggingService(LoggingProperties loggingProperties) {
        log.info("Initializing logging service");
        return new LoggingService(loggingProperties);
    }

    // The LoggingService parameter is resolved by type, so a user-defined service is injected here
    // too.
    @Bean
    @ConditionalOnMissingBean
    public LoggingFilter extLoggingFilter(LoggingService extLoggingService, AppVersionProvider appVersionProvider) {
        log.info("Initializing logging filter");
        return new LoggingFilter(extLoggingService, appVersionProvider);
    }

    // On a bean method, @ConditionalOnClass checks only that BuildProperties is on the classpath;
    // a BuildProperties bean must still exist to be injected.
    @Bean
    @ConditionalOnClass(BuildProperties.class)
    public AppVersionProvider appVersionProvider(BuildProperties buildProperties) {
        return new AppVersionProvider(buildProperties);
    }
}
