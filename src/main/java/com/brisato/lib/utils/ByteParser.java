package com.brisato.lib.utils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Read errors never propagate: each next* method logs them and returns 0.
 */
public class ByteParser
{
  private DataInputStream reader;
  private byte[] buffer;

  /**
   * Shares the other parser's array and reads from its start, not from the other's current
   * position.
   */
  public ByteParser(ByteParser paramByteParser)
  {
    this.reader = new DataInputStream(new ByteArrayInputStream(paramByteParser.buffer));
    this.buffer = paramByteParser.buffer;
  }

  public ByteParser(byte[] paramArrayOfByte)
  {
    this.reader = new DataInputStream(new ByteArrayInputStream(paramArrayOfByte));
    this.buffer = paramArrayOfByte;
  }

  public void close()
  {
    if (this.reader == null)
      return;
    try
    {
      this.reader.close();
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
    }
    finally
    {
      // The reader is set to null even when close throws, so close can be called again.
      this.reader = null;
    }
  }

  public int getLength()
  {
    // -1 means there is no buffer.
    int i = -1;
    if (this.buffer != null)
      i = this.buffer.length;
    return i;
  }

  public byte nextByte()
  {
    byte b1;
    try
    {
      b1 = this.reader.readByte();
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      b1 = 0;
    }
    return b1;
  }

  public void nextByteArray(byte[] paramArrayOfByte)
  {
    try
    {
      this.reader.read(paramArrayOfByte);
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
    }
  }

  public int nextInt()
  {
    int i1;
    try
    {
      i1 = this.reader.readInt();
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      i1 = 0;
    }
    return i1;
  }

  public long nextLong()
  {
    long l1;
    try
    {
      l1 = this.reader.readLong();
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      l1 = 0L;
    }
    return l1;
  }

  // fixed-point value stored as an int scaled by 10000
  public float nextSpecFloat()
  {
    float f;
    try
    {
      // The int is divided by 10000, e.g. 12345 reads as 1.2345.
      f = this.reader.readInt() / 10000.0F;
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      f = 0.0F;
    }
    return f;
  }
}
