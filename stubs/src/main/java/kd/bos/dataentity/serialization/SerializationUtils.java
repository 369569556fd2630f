// Stand-in for the platform type kd.bos.dataentity.serialization.SerializationUtils: not the real platform, only what the general ledger calls.
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;
import java.util.List;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/** JSON (Jackson) and Base64 Java serialization. */
public class SerializationUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .setSerializationInclusion(com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL) // an unset field is left out
            .registerModule(new com.fasterxml.jackson.databind.module.SimpleModule()
                    .addAbstractTypeMapping(kd.bos.entity.operate.result.IOperateInfo.class, kd.bos.entity.operate.result.OperateInfo.class)
                    .addSerializer(kd.bos.dataentity.entity.DynamicObject.class,
                            new com.fasterxml.jackson.databind.JsonSerializer<kd.bos.dataentity.entity.DynamicObject>() {
                                @Override
                                public void serialize(kd.bos.dataentity.entity.DynamicObject value,
                                        com.fasterxml.jackson.core.JsonGenerator gen,
                                        com.fasterxml.jackson.databind.SerializerProvider provider) throws IOException {
                                    provider.defaultSerializeValue(value.getValues(), gen);
                                }
                            }));

    public static String toJsonString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** Reads JSON text into the type; a value that is not text (a map, say) is converted to the type. */
    public static <T> T fromJsonString(Object json, Class<T> type) {
        if (json == null) {
            return null;
        }
        if (!(json instanceof CharSequence)) {
            return MAPPER.convertValue(json, type);
        }
        try {
            return MAPPER.readValue(json.toString(), type);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** Reads a JSON array; the elements are read as elementType (as plain JSON values when it is a collection or map). */
    public static <T> List<T> fromJsonStringToList(String json, Class<?> elementType) {
        if (json == null) {
            return null;
        }
        Class<?> element = java.util.Collection.class.isAssignableFrom(elementType) || java.util.Map.class.isAssignableFrom(elementType)
                ? Object.class : elementType;
        try {
            return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, element));
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public static String serializeToBase64(Object value) {
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
            out.flush();
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T deSerializeFromBase64(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return (T) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public static <T extends Serializable> T clone(T value) {
        return deSerializeFromBase64(serializeToBase64(value));
    }
}
