/*
 * Checks when the logging auto-configuration contributes its beans, using context runners that
 * start a small context holding only that configuration plus a BuildProperties bean. One test
 * turns the feature off by property, then runs outside a servlet web context, and expects no
 * LoggingService, LoggingFilter or AppVersionProvider in either case. The other registers the
 * application's own service or filter first and expects the context to return that very instance.
 */
package id.devcode.logging;

import java.util.Properties;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.info.BuildProperties;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.context.ApplicationContext;

import static org.assertj.core.api.Assertions.assertThat;

class ExtLoggingAutoConfigurationTest {
    private static final AutoConfigurations CONFIGURATION = AutoConfigurations.of(ExtLoggingAutoConfiguration.class);
    /**
     * Built from empty properties, since these tests only look at which beans exist, not at their
     * content.
     */
    private static final BuildProperties BUILD_PROPERTIES = new BuildProperties(new Properties());

    private final WebApplicationContextRunner runner = new WebApplicationContextRunner()
            .withConfiguration(CONFIGURATION)
            .withBean(BuildProperties.class, () -> BUILD_PROPERTIES);

    private static void hasNoneOfTheBeans(ApplicationContext context) {
        Stream.of(LoggingService.class, LoggingFilter.class, AppVersionProvider.class)
                .forEach(type -> assertThat(context.getBeanNamesForType(type)).isEmpty());
    }

    @Test
    void switchedOffOrOutsideAServletApplicationNoBeanIsMade() {
        // Even in a servlet context, the disabled property must leave all three bean types without
        // a single bean name.
        runner.withPropertyValues("spring.web.logging.enabled=false")
                .run(ExtLoggingAutoConfigurationTest::hasNoneOfTheBeans);
        // A plain ApplicationContextRunner makes a non-web context, so this run covers the case
        // outside a servlet application.
        new ApplicationContextRunner()
                .withConfiguration(CONFIGURATION)
                .withBean(BuildProperties.class, () -> BUILD_PROPERTIES)
                .run(ExtLoggingAutoConfigurationTest::hasNoneOfTheBeans);
    }

    @Test
    void applicationBeansStandInForTheLibrarys() {
        final var service = new LoggingService(new LoggingProperties());
        // The null second argument is enough because this filter is only compared by identity and
        // never invoked.
        final var filter = new LoggingFilter(service, null);

        // Each run adds one application bean, and isSameAs expects the context to hand back that
        // object rather than one made by the library.
        runner.withBean(LoggingService.class, () -> service)
                .run(context -> assertThat(context.getBean(LoggingService.class)).isSameAs(service));
        runner.withBean(LoggingFilter.class, () -> filter)
                .run(context -> assertThat(context.getBean(LoggingFilter.class)).isSameAs(filter));
    }
}
