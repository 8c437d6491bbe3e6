// Stand-in for DataFixerUpper (small working replacement): only what Allay Folks calls.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Pair;

import java.util.Map;
import java.util.stream.Stream;

/** Codecs over Gson trees. */
public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {
    }

    public JsonElement empty() { return JsonNull.INSTANCE; }
    public JsonElement createNumeric(Number n) { return new JsonPrimitive(n); }
    public JsonElement createString(String s) { return new JsonPrimitive(s); }
    public JsonElement createBoolean(boolean b) { return new JsonPrimitive(b); }
    public JsonElement createList(Stream<JsonElement> values) {
        JsonArray a = new JsonArray();
        values.forEach(a::add);
        return a;
    }
    public JsonElement createMap(Stream<Pair<JsonElement, JsonElement>> entries) {
        JsonObject o = new JsonObject();
        entries.forEach(p -> o.add(p.getFirst().getAsString(), p.getSecond()));
        return o;
    }
    public DataResult<Number> getNumberValue(JsonElement input) {
        if (input instanceof JsonPrimitive p) {
            if (p.isNumber()) return DataResult.success(p.getAsNumber());
            if (p.isBoolean()) return DataResult.success(p.getAsBoolean() ? 1 : 0);
        }
        return DataResult.error(() -> "Not a number: " + input);
    }
    public DataResult<Boolean> getBooleanValue(JsonElement input) {
        if (input instanceof JsonPrimitive p) {
            if (p.isBoolean()) return DataResult.success(p.getAsBoolean());
            if (p.isNumber()) return DataResult.success(p.getAsNumber().byteValue() != 0);
        }
        return DataResult.error(() -> "Not a boolean: " + input);
    }
    public DataResult<String> getStringValue(JsonElement input) {
        if (input instanceof JsonPrimitive p && (p.isString() || p.isNumber())) return DataResult.success(p.getAsString());
        return DataResult.error(() -> "Not a string: " + input);
    }
    public DataResult<Stream<JsonElement>> getStream(JsonElement input) {
        // JSON nulls in the array stay JsonNull elements in this stub, whereas DataFixerUpper's
        // JsonOps turns each one into a Java null.
        if (input instanceof JsonArray a) return DataResult.success(a.asList().stream());
        return DataResult.error(() -> "Not a json array: " + input);
    }
    public DataResult<Stream<Pair<JsonElement, JsonElement>>> getMapValues(JsonElement input) {
        if (input instanceof JsonObject o) {
            // A JSON null value stays a JsonNull here, whereas DataFixerUpper's JsonOps gives a
            // Java null as the pair's second.
            return DataResult.success(o.entrySet().stream().map((Map.Entry<String, JsonElement> e) -> Pair.of((JsonElement) new JsonPrimitive(e.getKey()), e.getValue())));
        }
        return DataResult.error(() -> "Not a JSON object: " + input);
    }
    public <U> U convertTo(DynamicOps<U> out, JsonElement input) {
        // A Java null input gives out.empty() in this stub, whereas DataFixerUpper's convertTo has
        // no such check and fails on it.
        if (input == null || input.isJsonNull()) return out.empty();
        if (input instanceof JsonObject) return DynamicOps.convertMap(this, out, input);
        if (input instanceof JsonArray) return DynamicOps.convertList(this, out, input);
        JsonPrimitive p = input.getAsJsonPrimitive();
        if (p.isString()) return out.createString(p.getAsString());
        if (p.isBoolean()) return out.createBoolean(p.getAsBoolean());
        java.math.BigDecimal d = p.getAsBigDecimal();
        try {
            long l = d.longValueExact();
            if ((byte) l == l) return out.createByte((byte) l);
            if ((short) l == l) return out.createShort((short) l);
            if ((int) l == l) return out.createInt((int) l);
            return out.createLong(l);
        } catch (ArithmeticException e) {
            double v = d.doubleValue();
            return (float) v == v ? out.createFloat((float) v) : out.createDouble(v);
        }
    }
    @Override
    public String toString() { return "JSON"; }
}
