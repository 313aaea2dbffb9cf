// Stand-in for the Flutter engine API (io.flutter.plugin.common.StandardMessageCodec); only the
// members this project calls. It uses its own simple format, not the engine's wire format.
package io.flutter.plugin.common;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Encodes null, Boolean, Integer, Long, Double, String, byte[], List and Map (nested freely).
 * Each value is a one-byte tag followed by its body, little-endian: 'n' null, 't' true, 'f'
 * false, 'i' int32, 'l' int64, 'd' float64, 's' int32 length + UTF-8, 'b' int32 length + bytes,
 * 'a' int32 count + values, 'm' int32 count + key/value pairs. Decoding gives back the same Java
 * types (ArrayList and HashMap for the containers).
 */
public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();

    @Override
    public ByteBuffer encodeMessage(Object message) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, message);
        ByteBuffer buffer = ByteBuffer.allocateDirect(out.size()).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(out.toByteArray());
        buffer.flip();
        return buffer;
    }

    @Override
    public Object decodeMessage(ByteBuffer message) {
        if (message == null)
            return null;
        return read(message.duplicate().order(ByteOrder.LITTLE_ENDIAN));
    }

    private static void write(ByteArrayOutputStream out, Object value) {
        if (value == null) {
            out.write('n');
        } else if (value instanceof Boolean) {
            out.write((Boolean) value ? 't' : 'f');
        } else if (value instanceof Integer) {
            out.write('i');
            writeLong(out, (Integer) value, 4);
        } else if (value instanceof Long) {
            out.write('l');
            writeLong(out, (Long) value, 8);
        } else if (value instanceof Double) {
            out.write('d');
            writeLong(out, Double.doubleToLongBits((Double) value), 8);
        } else if (value instanceof String) {
            out.write('s');
            writeBytes(out, ((String) value).getBytes(StandardCharsets.UTF_8));
        } else if (value instanceof byte[]) {
            out.write('b');
            writeBytes(out, (byte[]) value);
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            out.write('a');
            writeLong(out, list.size(), 4);
            for (Object item : list)
                write(out, item);
        } else if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            out.write('m');
            writeLong(out, map.size(), 4);
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                write(out, entry.getKey());
                write(out, entry.getValue());
            }
        } else {
            throw new IllegalArgumentException("Unsupported value: " + value.getClass().getName());
        }
    }

    private static void writeLong(ByteArrayOutputStream out, long value, int size) {
        for (int i = 0; i < size; i++)
            out.write((int) (value >>> (8 * i)) & 0xFF);
    }

    private static void writeBytes(ByteArrayOutputStream out, byte[] bytes) {
        writeLong(out, bytes.length, 4);
        out.write(bytes, 0, bytes.length);
    }

    private static Object read(ByteBuffer in) {
        byte tag = in.get();
        switch (tag) {
            case 'n':
                return null;
            case 't':
                return Boolean.TRUE;
            case 'f':
                return Boolean.FALSE;
            case 'i':
                return in.getInt();
            case 'l':
                return in.getLong();
            case 'd':
                return in.getDouble();
            case 's':
                return new String(readBytes(in), StandardCharsets.UTF_8);
            case 'b':
                return readBytes(in);
            case 'a': {
                int count = in.getInt();
                List<Object> list = new ArrayList<>(count);
                for (int i = 0; i < count; i++)
                    list.add(read(in));
                return list;
            }
            case 'm': {
                int count = in.getInt();
                Map<Object, Object> map = new HashMap<>();
                for (int i = 0; i < count; i++)
                    map.put(read(in), read(in));
                return map;
            }
            default:
                throw new IllegalArgumentException("Unknown tag: " + tag);
        }
    }

    private static byte[] readBytes(ByteBuffer in) {
        byte[] bytes = new byte[in.getInt()];
        in.get(bytes);
        return bytes;
    }
}
