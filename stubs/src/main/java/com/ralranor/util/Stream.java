package com.ralranor.util;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the game engine's packet buffer (not part of this project): big-endian numbers and
 * newline-ended strings read from and written at {@link #currentOffset}.
 */
public final class Stream {

    public final byte[] buffer;
    public int currentOffset;

    public Stream(byte[] buffer) {
        this.buffer = buffer;
    }

    public int readUnsignedByte() {
        return buffer[currentOffset++] & 0xFF;
    }

    public int readUnsignedWord() {
        return readUnsignedByte() << 8 | readUnsignedByte();
    }

    public int readDWord() {
        return readUnsignedWord() << 16 | readUnsignedWord();
    }

    public long readQWord() {
        return (readDWord() & 0xFFFFFFFFL) << 32 | readDWord() & 0xFFFFFFFFL;
    }

    public String readString() {
        int start = currentOffset;
        while (buffer[currentOffset++] != 10) {
        }
        return new String(buffer, start, currentOffset - start - 1, StandardCharsets.ISO_8859_1);
    }

    public void writeByte(int value) {
        buffer[currentOffset++] = (byte) value;
    }

    /** Starts a packet: its opcode byte. */
    public void createFrame(int opcode) {
        writeByte(opcode);
    }

    public void writeWord(int value) {
        writeByte(value >> 8);
        writeByte(value);
    }

    public void writeString(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(bytes, 0, buffer, currentOffset, bytes.length);
        currentOffset += bytes.length;
        writeByte(10);
    }
}
