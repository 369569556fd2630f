/*
 * Turns a Serializable object into a Base64 string of its gzip-compressed Java serialization, and
 * back. I/O and class-lookup failures become KDBizException.
 */
package kd.fi.gl.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import kd.bos.exception.KDBizException;

/**
 * 对象序列化后 gzip 压缩再 Base64 编码成字符串（用于放入缓存），及其逆过程
 */
public class GzipBase64Serializer {

    private GzipBase64Serializer() {
    }

    public static String serializeCompressAndEncode(Object obj) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Closing the stream at the end of the try finishes the gzip data, so the bytes are read
        // only after that.
        try (ObjectOutputStream oos = new ObjectOutputStream(new GZIPOutputStream(bos))) {
            oos.writeObject(obj);
        } catch (IOException e) {
            throw new KDBizException("serialize failed: " + e.getMessage());
        }
        return Base64.getEncoder().encodeToString(bos.toByteArray());
    }

    public static Object decodeDecompressAndDeserialize(String str) {
        // A null string gives null. A string that is not valid Base64 makes the decoder throw
        // IllegalArgumentException, which is not wrapped.
        if (str == null) {
            return null;
        }
        byte[] bytes = Base64.getDecoder().decode(str);
        try (ObjectInputStream ois = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes)))) {
            return ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new KDBizException("deserialize failed: " + e.getMessage());
        }
    }
}
