/*
 * Answers each call on a repository interface: Object methods by identity, the four Repository
 * methods with SQL that the constructor builds once from the entity's MetaTable, and every other
 * method through its @Query. MetaTableFactory must already hold the type's MetaTable when the
 * proxy is built, because the constructor reads its columns at once. setJdbcTemplate must run
 * before the first data call; RepositoryPostProcessorImpl does this for each proxy it keeps once
 * the JdbcTemplate exists. The database value only shows up in the toString text.
 */
package dev.paoding.longan.persistence;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.cglib.proxy.InvocationHandler;
import org.springframework.dao.support.DataAccessUtils;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.util.ClassUtils;

/**
 * Serves a repository interface: the Repository methods with SQL from the entity's MetaTable, and
 * the @Query methods with their parameters bound by name.
 */
public class RepositoryProxy<T, ID extends Serializable> implements InvocationHandler {

    private final Class<T> type;
    private final MetaTable<T> metaTable;
    private final String insertSql;
    private final String updateSql;
    private final String deleteSql;
    private String database;
    /**
     * Stays null until setJdbcTemplate runs, so a data call made before that fails.
     */
    private JdbcTemplate jdbcTemplate;

    public RepositoryProxy(Class<T> type) {
        this.type = type;
        metaTable = MetaTableFactory.get(type);
        // The id column is left out of the insert and set lists: it is generated on insert and is
        // only the where key on update. For a table t with columns id and name, this gives insert
        // into t (name) values (:name) and update t set name = :name where id = :id.
        List<String> columns = metaTable.getColumns().keySet().stream()
                .filter(column -> !column.equals("id"))
                .collect(Collectors.toList());
        insertSql = "insert into " + metaTable.getName() + " (" + String.join(", ", columns)
                + ") values (:" + String.join(", :", columns) + ")";
        updateSql = "update " + metaTable.getName() + " set "
                + columns.stream().map(column -> column + " = :" + column).collect(Collectors.joining(", "))
                + " where id = :id";
        deleteSql = "delete from " + metaTable.getName() + " where id = :id";
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object invoke(Object proxy, Method method, Object[] args) {
        // equals compares the proxies themselves and hashCode uses identity, so two proxies are
        // never equal; any other Object method, such as toString, gets the description text.
        if (method.getDeclaringClass() == Object.class) {
            switch (method.getName()) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                default:
                    return "RepositoryProxy of " + type.getName() + " on " + database;
            }
        }
        // Dispatch is by name alone. Repository declares only get, insert, update and delete, so
        // the default branch is delete.
        if (method.getDeclaringClass() == Repository.class) {
            switch (method.getName()) {
                case "get":
                    return metaTable.find(jdbcTemplate, args[0]);
                case "insert":
                    // The key holder asks the driver for the generated id column, and the entity
                    // passed in is then given that key and returned as the same object.
                    KeyHolder keyHolder = new GeneratedKeyHolder();
                    jdbcTemplate.update(insertSql, new MapSqlParameterSource(metaTable.toParameters((T) args[0])),
                            keyHolder, new String[]{"id"});
                    metaTable.setId(args[0], keyHolder.getKey());
                    return args[0];
                case "update":
                    // updateSql ends in where id = :id, so the parameter map must carry the
                    // entity's id as well as its other columns.
                    return jdbcTemplate.update(updateSql, metaTable.toParameters((T) args[0]));
                default:
                    return jdbcTemplate.update(deleteSql, Collections.singletonMap("id", args[0]));
            }
        }
        // Any method not declared by Object or Repository must carry @Query.
        return query(method, args);
    }

    /**
     * A select answers a List of the entity, the entity, or one scalar value, by the method's
     * return type; any other statement answers its update count, or nothing.
     */
    private Object query(Method method, Object[] args) {
        Query query = method.getAnnotation(Query.class);
        if (query == null) {
            throw new UnsupportedOperationException(method + " has no @Query");
        }
        // Values are keyed by Java parameter names. These match the :names in the SQL only when
        // the class files keep parameter names; otherwise reflection reports them as arg0, arg1
        // and so on.
        Map<String, Object> values = new HashMap<>();
        Parameter[] parameters = method.getParameters();
        for (int i = 0; i < parameters.length; i++) {
            values.put(parameters[i].getName(), args[i]);
        }
        String sql = query.dynamic() ? QueryParser.parse(query.value(), values) : query.value();
        Class<?> returnType = method.getReturnType();
        // The check trims and lowercases the SQL first, so "  SELECT ..." also counts as a select.
        if (sql.trim().toLowerCase().startsWith("select")) {
            if (List.class.isAssignableFrom(returnType)) {
                return jdbcTemplate.query(sql, values, metaTable);
            }
            if (returnType == type) {
                return DataAccessUtils.singleResult(jdbcTemplate.query(sql, values, metaTable));
            }
            // A scalar select reads one column of the boxed return type, so long becomes Long.
            // singleResult gives null for no rows and throws when there is more than one.
            return DataAccessUtils.singleResult(jdbcTemplate.queryForList(sql, values, ClassUtils.resolvePrimitiveIfNecessary(returnType)));
        }
        int count = jdbcTemplate.update(sql, values);
        // An update count of 3 is answered as 3L for a long return, null for void, and the int 3
        // otherwise.
        if (returnType == long.class || returnType == Long.class) {
            return (long) count;
        }
        return returnType == void.class ? null : count;
    }
}
