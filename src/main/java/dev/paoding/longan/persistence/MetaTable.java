package dev.paoding.longan.persistence;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.BeanUtils;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.dao.support.DataAccessUtils;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.util.ReflectionUtils;

/**
 * The table of an @Entity class: named by @Table, else by the class name in snake_case. Each field
 * is a column named in snake_case, the field "id" is the id, and a @ManyToOne field is stored as
 * "field_id", the id of its target.
 */
public class MetaTable<T> implements RowMapper<T> {

    private final Class<T> type;
    private final String name;
    private final Field idField;
    private final Map<String, Field> columns = new LinkedHashMap<>();

    public MetaTable(Class<T> type) {
        this.type = type;
        Table table = type.getAnnotation(Table.class);
        name = table != null && !table.name().isEmpty() ? table.name() : snakeCase(type.getSimpleName());
        Map<String, Field> fields = new LinkedHashMap<>();
        ReflectionUtils.doWithFields(type, field -> {
            ReflectionUtils.makeAccessible(field);
            String column = snakeCase(field.getName());
            fields.put(field.isAnnotationPresent(ManyToOne.class) ? column + "_id" : column, field);
        }, field -> !Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers()));
        idField = fields.get("id");
        columns.put("id", idField);
        columns.putAll(fields);
    }

    private static String snakeCase(String name) {
        return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
    }

    public Class<T> getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public Field getIdField() {
        return idField;
    }

    /**
     * Column name to field, the id first.
     */
    public Map<String, Field> getColumns() {
        return columns;
    }

    public Object getId(Object entity) {
        return ReflectionUtils.getField(idField, entity);
    }

    public void setId(Object entity, Object id) {
        ReflectionUtils.setField(idField, entity, DefaultConversionService.getSharedInstance().convert(id, idField.getType()));
    }

    /**
     * A new entity that holds only the id.
     */
    public T reference(Object id) {
        T entity = BeanUtils.instantiateClass(type);
        setId(entity, id);
        return entity;
    }

    /**
     * The entity's column values by column name; a @ManyToOne column holds its target's id, read
     * through getId so that an attached proxy is not loaded.
     */
    public Map<String, Object> toParameters(T entity) {
        Map<String, Object> parameters = new LinkedHashMap<>();
        columns.forEach((column, field) -> {
            Object value = ReflectionUtils.getField(field, entity);
            if (value != null && field.isAnnotationPresent(ManyToOne.class)) {
                value = ReflectionUtils.invokeMethod(ReflectionUtils.findMethod(value.getClass(), "getId"), value);
            }
            parameters.put(column, value);
        });
        return parameters;
    }

    public T find(JdbcTemplate jdbcTemplate, Object id) {
        String sql = "select * from " + name + " where id = :id";
        return DataAccessUtils.singleResult(jdbcTemplate.query(sql, Collections.singletonMap("id", id), this));
    }

    /**
     * Fills the columns that the row holds; a @ManyToOne column gives an attached proxy of its
     * target.
     */
    @Override
    public T mapRow(ResultSet resultSet, int rowNum) throws SQLException {
        T entity = BeanUtils.instantiateClass(type);
        ResultSetMetaData metaData = resultSet.getMetaData();
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            Field field = columns.get(JdbcUtils.lookupColumnName(metaData, i).toLowerCase());
            if (field == null) {
                continue;
            }
            Object value;
            if (field.isAnnotationPresent(ManyToOne.class)) {
                Object id = resultSet.getObject(i);
                value = id == null ? null : BeanFactory.attach(MetaTableFactory.get(field.getType()).reference(id));
            } else {
                value = JdbcUtils.getResultSetValue(resultSet, i, field.getType());
            }
            if (value != null) {
                ReflectionUtils.setField(field, entity, value);
            }
        }
        return entity;
    }
}
