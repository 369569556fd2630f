// Stand-in for the platform type kd.bos.dataentity.serialization.DataEntitySerializer: not the real platform, only what the general ledger calls.
package kd.bos.dataentity.serialization;

import java.io.Serializable;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Turns entity objects (and other data objects) into text and back. Serializable objects are written
 * as Base64 Java serialization; other objects as "class name:JSON".
 */
public class DataEntitySerializer {
    private static final String JAVA = "B64:";
    private static final String JSON = "JSON:";

    public static String serializerToString(Object dataEntity) {
        if (dataEntity == null) {
            return null;
        }
        if (dataEntity instanceof Serializable) {
            return JAVA + SerializationUtils.serializeToBase64(dataEntity);
        }
        return JSON + dataEntity.getClass().getName() + ":" + SerializationUtils.toJsonString(dataEntity);
    }

    public static String serializerToString(Object dataEntity, boolean onlyDbProperty, boolean includeComplexProperty) {
        return serializerToString(dataEntity);
    }

    public static Object deSerializerFromString(String text, IDataEntityType dataEntityType) {
        if (text == null) {
            return null;
        }
        if (text.startsWith(JAVA)) {
            return SerializationUtils.deSerializeFromBase64(text.substring(JAVA.length()));
        }
        if (text.startsWith(JSON)) {
            String rest = text.substring(JSON.length());
            int colon = rest.indexOf(':');
            try {
                Class<?> c = Class.forName(rest.substring(0, colon));
                return SerializationUtils.fromJsonString(rest.substring(colon + 1), c);
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        }
        throw new IllegalArgumentException("not a serialized data entity");
    }
}
