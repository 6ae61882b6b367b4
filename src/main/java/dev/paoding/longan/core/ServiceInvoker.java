/*
 * Maps request names to service methods and calls them. After all singletons exist,
 * afterSingletonsInstantiated scans every bean once and fills three maps: one for RPC names, one
 * for request names, and one holding the bean each method is called on. The invoke overloads then
 * look up a method by name, build its arguments from JSON members, an uploaded file or the HTTP
 * request, and call it. Before the scan the maps are empty, so any invoke throws
 * MethodNotFoundException.
 */
package dev.paoding.longan.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import dev.paoding.longan.annotation.PathVariable;
import dev.paoding.longan.annotation.Prop;
import dev.paoding.longan.annotation.RequestMethod;
import dev.paoding.longan.annotation.RpcMethod;
import dev.paoding.longan.exception.ConstraintViolationException;
import dev.paoding.longan.exception.MethodNotFoundException;
import dev.paoding.longan.http.MultipartFile;
import dev.paoding.longan.persistence.BeanFactory;
import dev.paoding.longan.util.GsonUtils;

import io.netty.handler.codec.http.FullHttpRequest;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Resource;

import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

/**
 * Calls service methods by name: "/book/get" is method get of the bean of class BookService.
 * @RpcMethod methods serve /api and @RequestMethod methods serve /ext.
 */
@Component
public class ServiceInvoker implements SmartInitializingSingleton {

    @Resource
    private ApplicationContext applicationContext;

    /**
     * TreeMap keeps names sorted, so getRpcMethods and getRequestMethods iterate alphabetically. A
     * name seen twice, from an overloaded method or two classes with the same service name, keeps
     * the last method put.
     */
    private final Map<String, Method> rpcMethods = new TreeMap<>();
    private final Map<String, Method> requestMethods = new TreeMap<>();
    /**
     * Keyed by Method, which compares by declaring class, name and parameter types, so a later
     * bean of the same class replaces an earlier one here.
     */
    private final Map<Method, Object> beans = new HashMap<>();

    /**
     * Runs once every singleton exists, so the beans found are the transactional proxies.
     */
    @Override
    public void afterSingletonsInstantiated() {
        for (String beanName : applicationContext.getBeanDefinitionNames()) {
            Class<?> type = applicationContext.getType(beanName);
            if (type == null) {
                continue;
            }
            // getUserClass strips a CGLIB proxy subclass, so the simple name and annotations come
            // from the class the application wrote.
            type = ClassUtils.getUserClass(type);
            // BookService becomes Book, then book, then "/book/". A class without the suffix keeps
            // its whole name, so Clock becomes "/clock/".
            String service = "/" + StringUtils.uncapitalize(type.getSimpleName().replaceAll("Service$", "")) + "/";
            for (Method method : type.getMethods()) {
                // A method with both annotations is registered only as an RPC method.
                if (method.isAnnotationPresent(RpcMethod.class)) {
                    rpcMethods.put(service + method.getName(), method);
                } else if (method.isAnnotationPresent(RequestMethod.class)) {
                    requestMethods.put(service + method.getName(), method);
                } else {
                    continue;
                }
                // Method.invoke works on the proxy bean because the proxy is a subclass of the
                // class the method was taken from.
                beans.put(method, applicationContext.getBean(beanName));
            }
        }
    }

    public Map<String, Method> getRpcMethods() {
        // Hands out the live map, not a copy.
        return rpcMethods;
    }

    public Map<String, Method> getRequestMethods() {
        return requestMethods;
    }

    /**
     * Each parameter is read from the member named by its @Prop, else by its own name, then
     * checked against its rules.
     */
    public Object invoke(String name, Map<String, JsonElement> map) throws Exception {
        Method method = find(rpcMethods, name);
        Parameter[] parameters = method.getParameters();
        Object[] args = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            Prop prop = parameters[i].getAnnotation(Prop.class);
            // Without @Prop, the parameter's own name is used; it is the source name only when the
            // class was compiled with parameter names, otherwise it reads argN.
            JsonElement element = map.get(prop == null ? parameters[i].getName() : prop.name());
            // An absent member leaves null, which Method.invoke rejects with
            // IllegalArgumentException for a primitive parameter.
            if (element != null) {
                args[i] = GsonUtils.fromJson(element, parameters[i].getParameterizedType());
            }
            // Runs even when the member is absent, so notNull and notEmpty catch missing members.
            validate(prop, args[i]);
        }
        return call(method, args);
    }

    public Object invoke(String name, MultipartFile multipartFile) throws Exception {
        Method method = find(rpcMethods, name);
        // Every MultipartFile parameter gets the same file, and every other parameter gets null.
        Object[] args = Arrays.stream(method.getParameterTypes())
                .map(type -> type == MultipartFile.class ? multipartFile : null)
                .toArray();
        return call(method, args);
    }

    /**
     * A @PathVariable(i) parameter gets the i-th path segment and a FullHttpRequest parameter the
     * request; the result is typed with the method's produces.
     */
    public ResultWrap invoke(String name, List<String> pathList, FullHttpRequest request) throws Exception {
        Method method = find(requestMethods, name);
        Parameter[] parameters = method.getParameters();
        Object[] args = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            PathVariable pathVariable = parameters[i].getAnnotation(PathVariable.class);
            // An index past the end of the path, or no annotation, leaves null. With pathList
            // ["12"], @PathVariable(0) long id receives 12, because Gson reads the string
            // primitive as a number. These arguments are not validated.
            if (pathVariable != null && pathVariable.value() < pathList.size()) {
                JsonElement segment = new JsonPrimitive(pathList.get(pathVariable.value()));
                args[i] = GsonUtils.fromJson(segment, parameters[i].getParameterizedType());
            } else if (parameters[i].getType() == FullHttpRequest.class) {
                args[i] = request;
            }
        }
        ResultWrap resultWrap = new ResultWrap();
        resultWrap.setType(method.getAnnotation(RequestMethod.class).produces());
        resultWrap.setContent(call(method, args));
        return resultWrap;
    }

    private Method find(Map<String, Method> methods, String name) {
        Method method = methods.get(name);
        if (method == null) {
            throw new MethodNotFoundException("method not found: " + name);
        }
        return method;
    }

    /**
     * An exception thrown by the method is thrown on as itself.
     */
    private Object call(Method method, Object[] args) throws Exception {
        try {
            return method.invoke(beans.get(method), args);
        } catch (InvocationTargetException e) {
            // A cause that is an Error, not an Exception, stays wrapped in the
            // InvocationTargetException.
            if (e.getCause() instanceof Exception) {
                throw (Exception) e.getCause();
            }
            throw e;
        }
    }

    /**
     * Checks the value against its @Prop, then against the @Prop fields of its class.
     */
    private static void validate(Prop prop, Object value) {
        if (prop != null) {
            check(prop, value);
        }
        if (value != null) {
            // Walks the class and its superclasses, but goes only one level deep: a field's own
            // @Prop fields are not checked in turn.
            ReflectionUtils.doWithFields(value.getClass(), field -> {
                ReflectionUtils.makeAccessible(field);
                check(field.getAnnotation(Prop.class), field.get(value));
            }, field -> field.isAnnotationPresent(Prop.class));
        }
    }

    private static void check(Prop prop, Object value) {
        String name = prop.name();
        if (value == null) {
            // notEmpty implies notNull, so a missing value fails with the null message.
            if (prop.notNull() || prop.notEmpty()) {
                throw new ConstraintViolationException(name + " must not be null");
            }
            return;
        }
        if (value instanceof String) {
            String text = (String) value;
            // notEmpty on a String also rejects blank text, so "  " fails as blank before the
            // empty check.
            if ((prop.notBlank() || prop.notEmpty()) && text.isBlank()) {
                throw new ConstraintViolationException(name + " must not be blank");
            }
            if (!prop.regexp().isEmpty() && !text.matches(prop.regexp())) {
                throw new ConstraintViolationException(name + " must match " + prop.regexp());
            }
        }
        // ObjectUtils.isEmpty counts empty arrays, collections, maps, Optionals and char sequences
        // as empty.
        if (prop.notEmpty() && ObjectUtils.isEmpty(value)) {
            throw new ConstraintViolationException(name + " must not be empty");
        }
        long[] size = prop.size();
        // size[0] is the inclusive minimum and size[1] the inclusive maximum. With {2, 5},
        // "abcdef" (length 6) fails; with {2}, only the minimum applies. Other value types skip
        // this check.
        if (size.length > 0 && (value instanceof String || value instanceof Collection)) {
            int length = value instanceof String ? ((String) value).length() : ((Collection<?>) value).size();
            if (length < size[0] || size.length > 1 && length > size[1]) {
                throw new ConstraintViolationException(name + " size must be within " + Arrays.toString(size));
            }
        }
        // This queries the database through the value's entity table, so the value must be an
        // entity class.
        if (prop.exists() && !BeanFactory.exists(value)) {
            throw new ConstraintViolationException(name + " does not exist");
        }
    }
}
