/*
 * Declares a public class in the http package with no members.
 */
package dev.paoding.longan.http;

public class I18nHandler {
}
