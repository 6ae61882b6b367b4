package dev.paoding.longan.http;

/**
 * Declares no members.
 */
public class I18nHandler {
}
