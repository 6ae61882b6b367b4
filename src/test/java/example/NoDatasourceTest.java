/*
 * Starts the example application with application.properties hidden from its class loader. It then
 * calls the hello endpoint to show that methods needing no repository still answer with status
 * 200.
 */
package example;

import static org.junit.Assert.assertEquals;

import dev.paoding.longan.LonganConfiguration;

import java.net.URL;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * An application without datasource settings: application.properties is hidden from it.
 */
public class NoDatasourceTest {

    @Test
    public void startsAndAnswersMethodsThatUseNoRepository() throws Exception {
        System.setProperty("example.token", "example-token");
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // Only lookups of application.properties return null, and every other resource is found
        // through the test's own class loader.
        context.setClassLoader(new ClassLoader(getClass().getClassLoader()) {
            @Override
            public URL getResource(String name) {
                return name.equals("application.properties") ? null : super.getResource(name);
            }
        });
        context.register(LonganConfiguration.class, ExampleInterceptor.class, ExampleService.class);
        // Refresh must follow register, since the context was built with the no-argument
        // constructor.
        context.refresh();
        assertEquals(200, ExampleApplicationTest.api("/example/hello", "{\"name\": \"abc\"}").statusCode());
    }
}
