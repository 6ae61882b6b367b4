package dev.paoding.longan.persistence;

public class QueryParser {
}
