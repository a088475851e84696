/*
 * Copies single files through FileChannel.transferTo and copies directory trees by walking the
 * source with FileUtils.find, rebuilding each visited path under the destination. The single-file
 * copy loops until the byte count reported by the source channel has been moved. If fewer bytes
 * arrive, it logs the shortfall and throws.
 */
package com.melsaro.diagnostics.common.io;

import com.melsaro.diagnostics.common.logging.Loggers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * File copy helpers based on NIO channels.
 */
public class FileUtilsNIO {

  public static void copy(String sourceFileName, String destFileName) throws IOException {

    FileInputStream fis = new FileInputStream(sourceFileName);
    FileOutputStream fos = new FileOutputStream(destFileName);
    FileChannel fic = fis.getChannel();
    FileChannel foc = fos.getChannel();
    // The source size is read once, so the copy covers the file as it was at this moment.
    long readSize = fic.size();

    // transfer
    long written = 0;
    while (written < readSize) {
      // One call may move fewer bytes than asked. Example: for 10,000 bytes, a first call moving
      // 8,192 leads to a second call starting at position 8,192 and asking for 1,808.
      long n = fic.transferTo(written, readSize - written, foc);
      // A call that moves nothing ends the loop instead of spinning; the shortfall check below
      // then reports it.
      if (n <= 0) {
        break;
      }
      written += n;
    }
    // A single transferTo call may move fewer bytes than asked, so it is repeated; a copy that
    // still ends short is logged and reported as an IOException.
    if (readSize != written) {
      Loggers.COMMON.severe("FileUtilsIO - Failed to copy entire file - " + written + " out of " + readSize + " for copy '" + sourceFileName + "' to '" + destFileName + "'");
    }

    // cleanup
    fic.close();
    foc.close();
    fis.close();
    fos.close();
    if (readSize != written) {
      throw new IOException("Failed to copy entire file - " + written + " out of " + readSize + " for copy '" + sourceFileName + "' to '" + destFileName + "'");
    }
  }

  public static void copy(File source, File dest) throws IOException {
    copy(source.getAbsolutePath(), dest.getAbsolutePath());
  }

  public static void recursiveCopy(final File sourceDirectory, final File destDirectory) throws IOException {
    if (!sourceDirectory.isDirectory()) {
      throw new IOException("Source is not a directory: " + sourceDirectory);
    }

    final FileUtils.Visitor copyingVisitor = new FileUtils.Visitor() {
      public void visit(File file) {
        // Strips the source prefix to get the relative path. Example: source /a/src and file
        // /a/src/x/y.txt give /x/y.txt, which resolves to x/y.txt under destDirectory.
        File dest = new File(destDirectory, file.getPath().substring(sourceDirectory.getPath().length()));

        if (!file.isDirectory()) {
          try {
            copy(file, dest);
          } catch (IOException ioe) {
            // Visitor methods cannot throw checked exceptions, so the IOException is wrapped; it
            // leaves find and stops the whole walk.
            throw new RuntimeException("Failed to copy file " + file, ioe);
          }
        } else {
          // find visits a directory one level before its contents, so the directory is created
          // here before any of its files are copied.
          if (!dest.exists()) {
            dest.mkdirs();
          }
        }
      }
    };

    FileUtils.find(sourceDirectory, copyingVisitor);
  }
}
