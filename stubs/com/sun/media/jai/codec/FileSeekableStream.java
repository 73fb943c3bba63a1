// Stand-in for the imaging library's seekable file stream.
package com.sun.media.jai.codec;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileSeekableStream extends SeekableStream
{
  public FileSeekableStream(String fileName) throws IOException
  {
    super(Files.readAllBytes(Paths.get(fileName)));
  }
}
