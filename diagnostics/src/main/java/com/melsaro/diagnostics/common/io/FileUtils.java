package com.melsaro.diagnostics.common.io;

import com.melsaro.diagnostics.common.util.StringHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * File system utility methods.
 */
public final class FileUtils {

  /**
   * Static helpers only; no instances.
   */
  private FileUtils() {
  }

  public interface Visitor {
    public void visit(File file);
  }

  /**
   * Deletes the given file, or the given directory together with its contents.
   * @param toDelete file or directory to delete
   * @throws java.io.IOException if something could not be deleted
   */
  public static void delete(File toDelete) throws IOException {

    if(toDelete.isDirectory()) {
      File filesToDelete[] = toDelete.listFiles();
      if( filesToDelete != null ) {
        for (File aFilesToDelete : filesToDelete) {
          delete(aFilesToDelete);
        }
      }
    }

    // Children are deleted first because a directory is only removed once it is empty; any file
    // that cannot be deleted stops the whole delete.
    if( !toDelete.delete() ) {
      throw new IOException("failed to delete: " + toDelete);
    }
  }

  /**
   * Shutdown hook that deletes the registered temporary directories.
   */
  private static class TempDirCleaner extends Thread {

    synchronized void add(File dir) {
      dirList.add(dir);
    }

    private final List<File> dirList = new ArrayList<File>();

    public void run() {
      // Holds the lock so directories added while the hook runs wait until cleanup is done.
      synchronized(this) {
        for(Iterator<File> iterator = dirList.iterator(); iterator.hasNext(); ) {
          File dir = iterator.next();
          try {
            delete(dir);
          }
          catch(IOException ioe) {
            // ignored, the directory is dropped from the list anyway
          }
          // Removed even when deletion failed, so a second run does not retry it.
          iterator.remove();
        }
      }
    }
  }

  private static TempDirCleaner tempDirCleaner = null;

  /**
   * Creates a temporary directory that will be deleted on vm shutdown in a file system-independent
   * manner.  Will block on the shutdown hook until all subdirectories and directories have been
   * destroyed so some care should be taken to manage use of this API.
   * @param prefix of directory to create
   * @param suffix of directory to create
   * @return temporary directory created
   * @throws java.io.IOException
   */
  public static File createTempDirectory(String prefix, String suffix) throws IOException {
    return createTempDirectory(prefix, suffix, null);
  }

  /**
   * Creates a temporary directory that will be deleted on vm shutdown in a file system-independent
   * manner.  Will block on the shutdown hook until all subdirectories and directories have been
   * destroyed so some care should be taken to manage use of this API.
   * @param prefix of directory to create
   * @param suffix of directory to create
   * @param directory of parent to create directory underneath
   * @return temporary directory created
   * @throws IOException
   */
  public static File createTempDirectory(String prefix, String suffix, File directory) throws IOException {
    // A temp file is created first to reserve a unique name, then swapped for a directory of the
    // same name.
    File tempFile = File.createTempFile(prefix, suffix, directory);

    if(!tempFile.delete() || !tempFile.mkdir()) {
      throw new IOException();
    }

    // The hook is registered only once, on the first temporary directory.
    synchronized( FileUtils.class ) {
      if( null == tempDirCleaner ) {
        tempDirCleaner = new TempDirCleaner();        
        Runtime.getRuntime().addShutdownHook(tempDirCleaner);
      }
    }

    tempDirCleaner.add(tempFile);

    return tempFile;    
  }


  public static String readFile(File f) throws IOException {
    // Files over 10 MB are refused, which also keeps the int cast of the length below from
    // overflowing.
    if( f.length() > 10*1024*1024 ) {
      throw new IllegalArgumentException("File too large: " + f.length());
    }

    InputStream is = new BufferedInputStream(new FileInputStream(f));

    // The length is read again here, so a file growing between the check and the read gives a
    // different size hint.
    String contents = StringHelper.readStringFromStreamAndClose(is, (int)f.length());
    return contents;
  }

  public static void appendFile(File f, String contents) throws IOException {
    BufferedWriter out = new BufferedWriter(new FileWriter(f, true));
    out.write(contents);
    // Not reached if the write throws, so the writer then stays open.
    out.close();
  }

  public static void writeFile(File f, String contents) throws IOException {
    // Uses the platform default charset; writeFileUtf8 always writes UTF-8.
    ByteArrayInputStream bais = new ByteArrayInputStream(contents.getBytes());
    overwriteFileWithStream(f, bais);
  }

  public static void writeFileUtf8(File f, String contents) throws IOException {
    ByteArrayInputStream bais = new ByteArrayInputStream(contents.getBytes("UTF-8"));
    overwriteFileWithStream(f, bais);
  }

  public static void overwriteFileWithStream(final File f, final InputStream is) throws IOException {

    // temporary file next to the destination
    final File toWrite = new File(f.getAbsolutePath() + ".write");

    overwriteFileWithStream(f, toWrite, is);
  }
  
  /**
   * Overwrites the destination file by writing the stream to the given temporary file first
   * and then renaming it.
   * @param finalDestFile
   * @param tmpFile
   * @param is
   * @throws IOException
   */
  public static void overwriteFileWithStream(final File finalDestFile, final File tmpFile, final InputStream is) throws IOException {

    // A stale temporary file from an earlier attempt must go first, or it would be appended to or
    // fail the write.
    if( tmpFile.exists() ) {
      tmpFile.delete();
      if(tmpFile.exists()) {
        throw new IOException("Unable to delete temporary file " + tmpFile.getAbsolutePath());
      }
    }

    OutputStream os = new BufferedOutputStream(new FileOutputStream(tmpFile));

    try {
      StreamCopier.copy(is, os, 4096);
      os.close();
      // Cleared so the finally block does not close the stream a second time.
      os = null;

      // The destination is deleted before the rename because renameTo may fail onto an existing
      // file on some platforms.
      if( finalDestFile.exists() ) {
        finalDestFile.delete();
        if( finalDestFile.exists() ) {
          throw new IOException("Unable to delete " + finalDestFile.getAbsolutePath());
        }
      }
      
      // NB: Depending on the file systems, the rename might not be atomic so the
      //     final destination will potentially be blanked out while it is writing
      if( tmpFile.renameTo(finalDestFile) ) {
        if( !finalDestFile.exists() ) {
          throw new IOException(finalDestFile.toString());
        }
        if( tmpFile.exists()) {
          throw new IOException(tmpFile.toString());
        }
      }
      else {
        throw new IOException("Unable to rename " + tmpFile.toString() + " to " + finalDestFile.toString());
      }
    }
    catch( IOException ioe ) {
      throw ioe;
    }
    finally {
      if( os != null ) {
        os.close();
        os = null;
      }

      // Runs on every path; after a successful rename the temporary file is gone, so this only
      // clears leftovers from a failure.
      if( tmpFile.exists() ) {
        tmpFile.delete();
      }
    }
  }

  /**
   * Breadth-first walk: the visitor sees the root's children, then their children, level by level;
   * the root itself is never visited.
   */
  public static void find(File root, final Visitor visitor) {
    final List<File> dirs = new ArrayList<File>();
    final List<File> nextDirs = new ArrayList<File>();

    FileFilter filter = new FileFilter() {
      public boolean accept(File file) {
        visitor.visit(file);
        if (file.isDirectory()) {
          nextDirs.add(file);
        }

        // Returning false keeps listFiles from building a result array; the filter is used only
        // for its side effects.
        return false;
      }
    };

    dirs.add(root);

    while (dirs.size() > 0) {
      for (File dir : dirs) {
        // An unreadable directory makes listFiles return null, so it is skipped with no error.
        dir.listFiles(filter);
      }
      dirs.clear();
      dirs.addAll(nextDirs);
      nextDirs.clear();
    }
  }


  /**
   * Will extract entries of a ZipFile to the
   * specified destination directory.
   */
  public static void extract(ZipFile zipFile, File toDir) throws IOException {

    if (! toDir.exists()) {
      toDir.mkdirs();
    }

    Enumeration entries = zipFile.entries();
    while (entries.hasMoreElements()) {
      ZipEntry zipEntry = (ZipEntry)entries.nextElement();
      if (zipEntry.isDirectory()) {
        File dir = entryFile(toDir, zipEntry);
        if( !dir.exists() ) {
          dir.mkdirs();
        }
        continue;
      }
      extract(zipFile, zipEntry, toDir);
    }
  }

  private static void extract(ZipFile zipFile, ZipEntry zipEntry, File toDir) throws IOException {

    File file = entryFile(toDir, zipEntry);
		File parentDir = file.getParentFile();
		if( !parentDir.exists() ) {
			parentDir.mkdirs();
		}

    BufferedInputStream bis = null;
    BufferedOutputStream bos = null;
    try {
       InputStream istr = zipFile.getInputStream(zipEntry);
       bis = new BufferedInputStream(istr);

       FileOutputStream fos = new FileOutputStream(file);
       bos = new BufferedOutputStream(fos);
       int c;
       while ((c = bis.read()) != -1) {
         bos.write(c);
       }
    }
    finally {
      if (bis != null) {
        bis.close();
      }
      if (bos != null) {
        bos.close();
      }
    }
  }

  // Resolves the entry below toDir and rejects entries that would escape it.
  private static File entryFile(File toDir, ZipEntry zipEntry) throws IOException {
    File file = new File(toDir, zipEntry.getName());
    String dirPath = toDir.getCanonicalPath();
    String filePath = file.getCanonicalPath();
    // Canonical paths resolve ".." and links, so an entry such as "../x" that lands outside toDir
    // is rejected before anything is written.
    if (!filePath.equals(dirPath) && !filePath.startsWith(dirPath + File.separator)) {
      throw new IOException("Zip entry outside of target directory: " + zipEntry.getName());
    }
    return file;
  }
}
