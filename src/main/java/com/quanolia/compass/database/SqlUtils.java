/*
 * Wraps an id in single quotes for SQL text, so 42 becomes '42'.
 */
package com.quanolia.compass.database;

public class SqlUtils {
    public static String quoteId(long id) {
        return "'" + id + "'";
    }
}
