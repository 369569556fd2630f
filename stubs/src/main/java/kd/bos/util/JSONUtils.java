// Stand-in for the platform type kd.bos.util.JSONUtils: not the real platform, only what the general ledger calls.
package kd.bos.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

public class JSONUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    public static String toString(Object obj) throws IOException {
        return MAPPER.writeValueAsString(obj);
    }

    public static <T> T cast(String json, Class<T> clazz) throws IOException {
        if (json == null) {
            return null;
        }
        return MAPPER.readValue(json, clazz);
    }

    @SuppressWarnings("unchecked")
    public static <T> T cast(String json, Class<?> clazz, Class<?>[] parameterClasses) throws IOException {
        if (json == null) {
            return null;
        }
        JavaType type = MAPPER.getTypeFactory().constructParametricType(clazz, parameterClasses);
        return (T) MAPPER.readValue(json, type);
    }
}
