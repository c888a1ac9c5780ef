// Stand-in for Minecraft's RegistryFriendlyByteBuf: a byte buffer written first, then read back,
// over java.io data streams.
package net.minecraft.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class RegistryFriendlyByteBuf {

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);
    private DataInputStream in;

    private interface Write {
        void run() throws IOException;
    }

    private interface Read<T> {
        T run() throws IOException;
    }

    private void write(Write write) {
        try {
            write.run();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The written bytes are copied once, on the first read, so anything written after that is
     * never read; Netty's buffer keeps one reader and writer index instead.
     */
    private <T> T read(Read<T> read) {
        if (in == null) {
            in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        }
        try {
            return read.run();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void writeBoolean(boolean value) {
        write(() -> out.writeBoolean(value));
    }

    public boolean readBoolean() {
        return read(() -> in.readBoolean());
    }

    public void writeDouble(double value) {
        write(() -> out.writeDouble(value));
    }

    public double readDouble() {
        return read(() -> in.readDouble());
    }

    public void writeFloat(float value) {
        write(() -> out.writeFloat(value));
    }

    public float readFloat() {
        return read(() -> in.readFloat());
    }

    public void writeUUID(UUID value) {
        write(() -> {
            out.writeLong(value.getMostSignificantBits());
            out.writeLong(value.getLeastSignificantBits());
        });
    }

    public UUID readUUID() {
        return read(() -> new UUID(in.readLong(), in.readLong()));
    }

    public void writeVarInt(int value) {
        write(() -> {
            int rest = value;
            while ((rest & ~0x7F) != 0) {
                out.writeByte((rest & 0x7F) | 0x80);
                rest >>>= 7;
            }
            out.writeByte(rest);
        });
    }

    public int readVarInt() {
        return read(() -> {
            int value = 0;
            int shift = 0;
            byte next;
            do {
                next = in.readByte();
                value |= (next & 0x7F) << shift;
                shift += 7;
            } while ((next & 0x80) != 0 && shift < 35);
            return value;
        });
    }

    /** Writes a string as its UTF-8 byte count (VarInt) and bytes. */
    public void writeUtf(String value, int maxLength) {
        // maxLength is ignored when writing, while Minecraft refuses a string longer than it.
        byte[] encoded = value.getBytes(StandardCharsets.UTF_8);
        writeVarInt(encoded.length);
        write(() -> out.write(encoded));
    }

    public String readUtf(int maxLength) {
        int length = readVarInt();
        String value = new String(read(() -> in.readNBytes(length)), StandardCharsets.UTF_8);
        // Only the decoded length is checked, and with IllegalStateException; Minecraft first
        // rejects a byte count over three times the limit and throws DecoderException.
        if (value.length() > maxLength) {
            throw new IllegalStateException("The received string length is longer than maximum allowed ("
                    + value.length() + " > " + maxLength + ")");
        }
        return value;
    }
}
