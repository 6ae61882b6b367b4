package dev.paoding.longan.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import dev.paoding.longan.exception.BadRequestException;
import dev.paoding.longan.exception.TypeFormatException;
import dev.paoding.longan.persistence.BeanProxyTypeAdapterFactory;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class GsonUtils {

    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapterFactory(new BeanProxyTypeAdapterFactory())
            .create();

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    /**
     * A JSON object gives its members and an empty body an empty map; anything else is a
     * BadRequestException.
     */
    public static Map<String, JsonElement> toMap(String json) {
        if (json.isBlank()) {
            return new HashMap<>();
        }
        try {
            JsonElement element = JsonParser.parseString(json);
            if (element.isJsonObject()) {
                return element.getAsJsonObject().asMap();
            }
        } catch (JsonParseException ignore) {
        }
        throw new BadRequestException();
    }

    /**
     * A value that does not convert to the type is a TypeFormatException.
     */
    public static Object fromJson(JsonElement element, Type type) {
        try {
            return gson.fromJson(element, type);
        } catch (JsonParseException e) {
            throw new TypeFormatException(e.getMessage());
        }
    }
}
