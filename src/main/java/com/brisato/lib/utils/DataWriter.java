/*
 * Collects big-endian primitive values in an in-memory byte buffer through a DataOutputStream.
 * getBytes returns a copy of everything written so far. After close() every write does nothing,
 * and I/O errors are printed instead of thrown.
 */
package com.brisato.lib.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 将基本类型数据写入内存字节缓冲区
 */
public final class DataWriter {

    private DataOutputStream stream;
    private ByteArrayOutputStream buffer;


    public DataWriter() {
        buffer = new ByteArrayOutputStream();
        stream = new DataOutputStream(buffer);
    }


    public final byte[] getBytes() {
        // buffer is only set in the constructor, so the bytes can still be read after close().
        return buffer == null ? null : buffer.toByteArray();
    }


    public final void close() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                stream = null;
            }
        }
    }


    public final void writeFixedFloat(float value) {
        if (stream != null) try {
            // Stores the value as a fixed-point int scaled by 10000 and cut toward zero: 1.5f
            // becomes 15000 and 0.00001f becomes 0. Values beyond about ±214748 clamp to
            // Integer.MAX_VALUE or MIN_VALUE in the cast.
            int timingScale = (int) (value * 10000.0F);
            stream.writeInt(timingScale);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public final void writeByte(byte data) {
        if (stream != null) try {
            stream.writeByte(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public final void writeByte(int data) {
        if (stream != null) try {
            // Only the low 8 bits of the int are written, so 300 is stored as 44.
            stream.writeByte(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public final void writeByteArray(byte[] data) {
        if (stream != null) {
            try {
                // Raw bytes are written with no length prefix, so the reader must already know the
                // count.
                stream.write(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    public final void writeInt(int value) {
        if (stream != null) {
            try {
                stream.writeInt(value);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public final void writeLong(long value) {
        if (stream != null) {
            try {
                stream.writeLong(value);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
