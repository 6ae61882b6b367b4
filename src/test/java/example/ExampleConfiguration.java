/*
 * Scans the example package and imports LonganConfiguration, which starts the framework.
 */
package example;

import dev.paoding.longan.LonganConfiguration;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@ComponentScan
@Import({LonganConfiguration.class})
public class ExampleConfiguration {
}
