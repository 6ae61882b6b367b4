/*
 * Spring configuration that component-scans this package and its subpackages and imports the
 * shared BaseConfiguration beans.
 */
package dev.paoding.longan;

import dev.paoding.longan.core.BaseConfiguration;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@ComponentScan
@Import({BaseConfiguration.class})
public class LonganConfiguration {
}
