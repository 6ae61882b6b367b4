/*
 * Builds the API description anew on every load call; nothing is cached. Services are listed RPC
 * methods first, then request methods, each in ServiceInvoker's sorted order. Models are every
 * class from BeanClassLoader that carries @Entity or @Data. Maps are assembled as ordered
 * key–value pairs, so the JSON keys appear in the order written.
 */
package dev.paoding.longan.doc;

import dev.paoding.longan.annotation.Prop;
import dev.paoding.longan.annotation.RequestMethod;
import dev.paoding.longan.annotation.RpcMethod;
import dev.paoding.longan.core.BeanClassLoader;
import dev.paoding.longan.core.ServiceInvoker;
import dev.paoding.longan.persistence.Data;
import dev.paoding.longan.persistence.Entity;
import dev.paoding.longan.persistence.ManyToOne;
import dev.paoding.longan.util.GsonUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;

/**
 * Describes the services and the @Entity and @Data models as the JSON that /doc/doc.json serves.
 */
@Component
public class DocumentService {

    @Resource
    private ServiceInvoker serviceInvoker;

    public String load() {
        List<Map<String, Object>> services = new ArrayList<>();
        // Stored names lack the /api and /ext prefixes, so they are added here.
        serviceInvoker.getRpcMethods().forEach((path, method) -> {
            RpcMethod rpcMethod = method.getAnnotation(RpcMethod.class);
            services.add(of("path", "/api" + path, "alias", rpcMethod.alias(),
                    "description", rpcMethod.description(), "readOnly", rpcMethod.readOnly(),
                    "freely", rpcMethod.freely(), "clients", rpcMethod.clients(),
                    "parameters", parameters(method)));
        });
        serviceInvoker.getRequestMethods().forEach((path, method) -> {
            RequestMethod requestMethod = method.getAnnotation(RequestMethod.class);
            // Request methods have no alias, description, freely or clients keys.
            services.add(of("path", "/ext" + path, "readOnly", requestMethod.readOnly(),
                    "produces", requestMethod.produces(), "parameters", parameters(method)));
        });

        List<Map<String, Object>> models = new ArrayList<>();
        for (Class<?> clazz : BeanClassLoader.loadAllClass()) {
            Entity entity = clazz.getAnnotation(Entity.class);
            Data data = clazz.getAnnotation(Data.class);
            if (entity == null && data == null) {
                continue;
            }
            List<Map<String, Object>> fields = new ArrayList<>();
            // doWithFields includes superclass and static fields. rules and manyToOne are null
            // when the field has no such annotation.
            ReflectionUtils.doWithFields(clazz, field -> fields.add(of("name", field.getName(),
                    "type", field.getType().getSimpleName(),
                    "rules", attributes(field.getAnnotation(Prop.class)),
                    "manyToOne", attributes(field.getAnnotation(ManyToOne.class)))));
            models.add(of("name", clazz.getSimpleName(),
                    "alias", entity != null ? entity.alias() : data.alias(),
                    "description", entity != null ? entity.description() : data.description(),
                    "fields", fields));
        }
        return GsonUtils.toJson(of("services", services, "models", models));
    }

    private static List<Map<String, Object>> parameters(Method method) {
        return Arrays.stream(method.getParameters())
                .map(parameter -> of("name", parameter.getName(),
                        "type", parameter.getType().getSimpleName(),
                        "rules", attributes(parameter.getAnnotation(Prop.class))))
                .collect(Collectors.toList());
    }

    private static Map<String, Object> attributes(Annotation annotation) {
        // Turns the annotation's attributes into a name-to-value map, which serializes as a JSON
        // object.
        return annotation == null ? null : AnnotationUtils.getAnnotationAttributes(annotation);
    }

    /**
     * Arguments alternate key then value. An odd count throws ArrayIndexOutOfBoundsException, and
     * a key that is not a String throws ClassCastException. LinkedHashMap keeps the insertion
     * order.
     */
    private static Map<String, Object> of(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
