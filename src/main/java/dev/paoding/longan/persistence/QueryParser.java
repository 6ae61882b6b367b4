package dev.paoding.longan.persistence;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QueryParser {

    private static final Pattern CONDITION = Pattern.compile("(?i)\\s+and\\s+[^:]+?:(\\w+)");

    /**
     * For a dynamic @Query: leaves out each "and <condition> :name" whose value is null.
     */
    public static String parse(String sql, Map<String, Object> values) {
        Matcher matcher = CONDITION.matcher(sql);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            matcher.appendReplacement(result, values.get(matcher.group(1)) == null ? "" : "$0");
        }
        return matcher.appendTail(result).toString();
    }
}
