/*
 * Reads big-endian primitive values in sequence from a byte array through a DataInputStream, and
 * keeps the array itself for getLength and for copies. Each next* call moves one shared read
 * position forward. On an IOException, including reading past the end, the stack trace is printed
 * and the call returns zero instead of throwing.
 */
package com.brisato.lib.utils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class ByteParser
{
  private DataInputStream reader;
  private byte[] buffer;

  /**
   * Starts a new reader at position 0 over the same array object as other. The copy's read
   * position is independent of other's, but the bytes are shared.
   */
  public ByteParser(ByteParser other)
  {
    this.reader = new DataInputStream(new ByteArrayInputStream(other.buffer));
    this.buffer = other.buffer;
  }

  public ByteParser(byte[] data)
  {
    this.reader = new DataInputStream(new ByteArrayInputStream(data));
    this.buffer = data;
  }

  public void close()
  {
    // The reader is set to null in the finally block, so a second close returns at once.
    if (this.reader == null)
      return;
    try
    {
      this.reader.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      this.reader = null;
    }
  }

  public int getLength()
  {
    // This is the length of the whole array, not the number of bytes still unread; -1 is returned
    // only when no array is held.
    int length = -1;
    if (this.buffer != null)
      length = this.buffer.length;
    return length;
  }

  public byte nextByte()
  {
    byte value;
    try
    {
      value = this.reader.readByte();
    }
    catch (IOException e)
    {
      e.printStackTrace();
      value = 0;
    }
    return value;
  }

  public void nextByteArray(byte[] data)
  {
    try
    {
      // Fills up to data.length bytes, but the count actually read is not returned, so near the
      // end of input some entries may keep their earlier values.
      this.reader.read(data);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  public int nextInt()
  {
    int value;
    try
    {
      value = this.reader.readInt();
    }
    catch (IOException e)
    {
      e.printStackTrace();
      value = 0;
    }
    return value;
  }

  public long nextLong()
  {
    long value;
    try
    {
      value = this.reader.readLong();
    }
    catch (IOException e)
    {
      e.printStackTrace();
      value = 0L;
    }
    return value;
  }

  // fixed-point value stored as an int scaled by 10000
  public float nextSpecFloat()
  {
    float f;
    try
    {
      // Example: a stored int of 12345 yields 1.2345f.
      f = this.reader.readInt() / 10000.0F;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      f = 0.0F;
    }
    return f;
  }
}
