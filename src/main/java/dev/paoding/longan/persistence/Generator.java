/*
 * Three named generator kinds: AUTO, NONE and SNOWFLAKE.
 */
package dev.paoding.longan.persistence;

public enum Generator {
    AUTO,
    NONE,
    SNOWFLAKE
}
