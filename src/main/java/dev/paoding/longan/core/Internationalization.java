package dev.paoding.longan.core;

/**
 * The language of the request on this thread, taken from its Content-Language header.
 */
public class Internationalization {

    private static final ThreadLocal<String> language = new ThreadLocal<>();

    public static void setLanguage(String language) {
        Internationalization.language.set(language);
    }

    public static String getLanguage() {
        return language.get();
    }

    public static void destroy() {
        language.remove();
    }
}
