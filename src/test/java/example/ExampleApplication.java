package example;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The example application: serves the example services on longan.http.port.
 */
public class ExampleApplication {

    public static void main(String[] args) {
        new AnnotationConfigApplicationContext(ExampleConfiguration.class);
    }
}
