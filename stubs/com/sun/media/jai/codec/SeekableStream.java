// Stand-in for the imaging library's seekable input stream, held in memory.
package com.sun.media.jai.codec;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SeekableStream extends ByteArrayInputStream
{
  protected SeekableStream(byte[] bytes)
  {
    super(bytes);
  }

  public static SeekableStream wrapInputStream(InputStream in, boolean canSeekBackwards)
    throws IOException
  {
    // The whole input is read at once and canSeekBackwards is ignored, so backward seeks always
    // work.
    return new SeekableStream(in.readAllBytes());
  }

  // big-endian
  public int readInt() throws IOException
  {
    return new DataInputStream(this).readInt();
  }

  public void seek(long pos)
  {
    this.pos = (int) pos;
  }
}
