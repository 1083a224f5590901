// Replacement for the game's network codecs, written for this project: real encoding on Netty's ByteBuf.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

/**
 * Basic codecs on Netty's {@link ByteBuf}. Lengths and counts are 7-bit VarInts; INT and FLOAT
 * are 4 bytes big-endian; BOOL is one byte.
 *
 * <p>Limits are checked both ways: encoding a value over its cap throws
 * {@link IllegalArgumentException}, decoding data over its cap (or otherwise malformed) throws
 * {@link IllegalStateException}. Running out of bytes throws Netty's
 * {@link IndexOutOfBoundsException}.</p>
 */
public final class ByteBufCodecs {

    /** Default cap of {@link #STRING_UTF8}, in UTF-16 chars. */
    private static final int MAX_STRING_LENGTH = 32767;
    /** Decoded collections reserve at most this many slots up front, whatever count the data claims. */
    private static final int MAX_PREALLOCATION = 4096;

    private ByteBufCodecs() {}

    public static final StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    public static final StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    public static final StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    public static final StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(ByteBufCodecs::writeVarInt, ByteBufCodecs::readVarInt);
    public static final StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(MAX_STRING_LENGTH);

    /**
     * A string of at most {@code maxLength} UTF-16 chars, sent as a VarInt byte count and UTF-8.
     * The byte count may be at most {@code 3 * maxLength}.
     */
    public static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        checkCap(maxLength);
        long maxBytes = 3L * maxLength;
        return StreamCodec.of((buf, s) -> {
            if (s.length() > maxLength) {
                throw new IllegalArgumentException("String too long to encode: " + s.length() + " > " + maxLength + " chars");
            }
            byte[] bytes = s.getBytes(StandardCharsets.UTF_8); // at most 3 bytes per char, so within maxBytes
            writeVarInt(buf, bytes.length);
            buf.writeBytes(bytes);
        }, buf -> {
            int size = readVarInt(buf);
            if (size < 0 || size > maxBytes) {
                throw new IllegalStateException("Encoded string is " + size + " bytes, allowed 0.." + maxBytes);
            }
            checkReadable(buf, size);
            String s = buf.toString(buf.readerIndex(), size, StandardCharsets.UTF_8);
            buf.skipBytes(size);
            if (s.length() > maxLength) {
                throw new IllegalStateException("Decoded string too long: " + s.length() + " > " + maxLength + " chars");
            }
            return s;
        });
    }

    /** A byte array of at most {@code maxLength} bytes, sent as a VarInt length and the raw bytes. */
    public static StreamCodec<ByteBuf, byte[]> byteArray(int maxLength) {
        checkCap(maxLength);
        return StreamCodec.of((buf, bytes) -> {
            if (bytes.length > maxLength) {
                throw new IllegalArgumentException("Byte array too long to encode: " + bytes.length + " > " + maxLength);
            }
            writeVarInt(buf, bytes.length);
            buf.writeBytes(bytes);
        }, buf -> {
            int size = readCount(buf, maxLength, "Byte array");
            checkReadable(buf, size);
            byte[] bytes = new byte[size];
            buf.readBytes(bytes);
            return bytes;
        });
    }

    /** A list without a size cap (beyond what a VarInt holds); decodes to an {@link ArrayList}. */
    public static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return list(Integer.MAX_VALUE);
    }

    /** A list of at most {@code maxSize} elements: a VarInt count, then each element. */
    public static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        checkCap(maxSize);
        return element -> StreamCodec.of((buf, list) -> {
            writeCount(buf, list.size(), maxSize, "List");
            for (V v : list) {
                element.encode(buf, v);
            }
        }, buf -> {
            int size = readCount(buf, maxSize, "List");
            List<V> list = new ArrayList<>(Math.min(size, MAX_PREALLOCATION));
            for (int i = 0; i < size; i++) {
                list.add(element.decode(buf));
            }
            return list;
        });
    }

    public static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(
            IntFunction<? extends M> factory, StreamCodec<? super B, K> keyCodec, StreamCodec<? super B, V> valueCodec) {
        return map(factory, keyCodec, valueCodec, Integer.MAX_VALUE);
    }

    /**
     * A map of at most {@code maxSize} entries: a VarInt count, then key and value of each entry.
     * {@code factory} gets the expected size (bounded) and makes the map to decode into.
     */
    public static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(
            IntFunction<? extends M> factory, StreamCodec<? super B, K> keyCodec, StreamCodec<? super B, V> valueCodec,
            int maxSize) {
        checkCap(maxSize);
        return StreamCodec.of((buf, map) -> {
            writeCount(buf, map.size(), maxSize, "Map");
            for (Map.Entry<K, V> e : map.entrySet()) {
                keyCodec.encode(buf, e.getKey());
                valueCodec.encode(buf, e.getValue());
            }
        }, buf -> {
            int size = readCount(buf, maxSize, "Map");
            M map = factory.apply(Math.min(size, MAX_PREALLOCATION));
            for (int i = 0; i < size; i++) {
                K key = keyCodec.decode(buf);
                map.put(key, valueCodec.decode(buf));
            }
            return map;
        });
    }

    // ---- wire primitives ----

    /** Little-endian groups of 7 bits, high bit set on all but the last byte; 1 to 5 bytes. */
    private static void writeVarInt(ByteBuf buf, int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
    }

    private static int readVarInt(ByteBuf buf) {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = buf.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalStateException("VarInt longer than 5 bytes");
    }

    private static void writeCount(ByteBuf buf, int size, int max, String what) {
        if (size > max) {
            throw new IllegalArgumentException(what + " too large to encode: " + size + " > " + max);
        }
        writeVarInt(buf, size);
    }

    private static int readCount(ByteBuf buf, int max, String what) {
        int size = readVarInt(buf);
        if (size < 0 || size > max) {
            throw new IllegalStateException(what + " size " + size + " outside 0.." + max);
        }
        return size;
    }

    private static void checkReadable(ByteBuf buf, int size) {
        if (size > buf.readableBytes()) {
            throw new IllegalStateException("Need " + size + " bytes, only " + buf.readableBytes() + " left");
        }
    }

    private static void checkCap(int max) {
        if (max < 0) {
            throw new IllegalArgumentException("Negative cap: " + max);
        }
    }
}
