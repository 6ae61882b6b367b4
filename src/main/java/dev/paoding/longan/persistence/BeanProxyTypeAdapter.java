package dev.paoding.longan.persistence;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Writes a BeanProxy as its original, so that Gson serializes an attached proxy as the plain
 * entity.
 */
public class BeanProxyTypeAdapter extends TypeAdapter<BeanProxy> {

    private final Gson gson;

    public BeanProxyTypeAdapter(Gson gson) {
        this.gson = gson;
    }

    @Override
    public void write(JsonWriter out, BeanProxy value) throws IOException {
        Object original = value.getOriginal();
        gson.toJson(original, original.getClass(), out);
    }

    @Override
    public BeanProxy read(JsonReader in) {
        throw new UnsupportedOperationException("a BeanProxy is not read from JSON");
    }
}
