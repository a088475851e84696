package com.melsaro.diagnostics.common.win.namedpipes;

import com.melsaro.diagnostics.common.bootstrap.InstallUtil;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Native bindings to the Win32 named pipe API.
 */
public class NPNative {

  public static final int PIPE_ACCESS_OUTBOUND = 0x00000002; // server to client direction
  public static final int PIPE_ACCESS_DUPLEX   = 0x00000003; // duplex pipe
  public static final int PIPE_ACCESS_INBOUND  = 0x00000001; // client to server direction

  public static final int PIPE_WAIT   = 0x00000000; // synchronous
  public static final int PIPE_NOWAIT = 0x00000001; // asynchronous
// reading and writing modes
  public static final int PIPE_READMODE_BYTE    = 0x00000000; // data is read from the pipe as a stream of bytes
  public static final int PIPE_READMODE_MESSAGE = 0x00000002; // data is read from the pipe as a stream of messages

  public static final int PIPE_TYPE_BYTE    = 0x00000000;
  public static final int PIPE_TYPE_MESSAGE = 0x00000004; // data is written to the pipe as a stream of messages

  public static final int PIPE_CLIENT_END = 0x00000000;
  public static final int PIPE_SERVER_END = 0x00000001;

  public static final int PIPE_UNLIMITED_INSTANCES = 255; // max number of allowed instances

//  see WINBASE.H
  public static final int NMPWAIT_WAIT_FOREVER  = 0xffffffff;
  public static final int NMPWAIT_NOWAIT        = 0x00000001;
  public static final int NMPWAIT_USE_DEFAULT_WAIT = 0x00000000;

  /**
   * 0x80000000 does not fit as a positive int, so this constant is negative. OR-ing it with
   * GENERIC_WRITE still gives the bit pattern 0xC0000000.
   */
  public static final int GENERIC_READ    = 0x80000000;
  public static final int GENERIC_WRITE   = 0x40000000;
  public static final int GENERIC_EXECUTE	= 0x20000000;
  public static final int GENERIC_ALL     = 0x10000000;

  public static final int CREATE_NEW         = 1;
  public static final int CREATE_ALWAYS      = 2;
  public static final int OPEN_EXISTING      = 3;
  public static final int OPEN_ALWAYS        = 4;
  public static final int TRUNCATE_EXISTING  = 5;

  /**
   * createNamedPipe and createFile return this on failure; callers compare against -1.
   */
  public static final int INVALID_HANDLE_VALUE = -1;

  /**
   * Kept as long, so comparing one with an int result widens the int first.
   */
  public static final long ERROR_SUCCESS             = 0L;
  public static final long ERROR_CANNOT_CONNECT_TO_PIPE = 0x2L;
  public static final long ERROR_BROKEN_PIPE            = 0x6DL;

  public static final long ERROR_PIPE_BUSY   = 0xE7L; // All pipe instances are busy.
  public static final long ERROR_NO_DATA      = 0xE8L; // The pipe is being closed.
  public static final long ERROR_PIPE_NOT_CONNECTED  = 0xE9L; // No process is on the other end of the pipe.
  public static final long ERROR_MORE_DATA           = 0xEAL; // More data is available.
  public static final long ERROR_PIPE_CONNECTED      = 0x217;
  public static final long ERROR_PIPE_LISTENING      = 0x218;

  /**
   * Equals 0x40000000.
   */
  public static final int FILE_FLAG_OVERLAPPED = 1073741824;

  static {
    // Runs once at class initialization. UnsatisfiedLinkError is an Error, not an Exception, so it
    // escapes the catch below and fails class initialization.
    _initNativeLib();
  }

  private static void _initNativeLib() {
    String dllName = "namedpipes";
    try {
      // Search order is installDir/lib/namedpipes.dll, then namedpipes.dll in the working
      // directory (only when there is no install dir), then loadLibrary. If an install dir is
      // found but the file is absent, the working directory is not tried.
      File installDirFile = InstallUtil.getInstallDir("lib/" + dllName + ".dll");
      String installDir;
      if (installDirFile != null) {
        installDir = installDirFile.getAbsolutePath();
      } else {
        installDir = null;
      }

      if (installDir != null) {
        File f = new File(installDir + File.separator + "lib" + File.separator + dllName + ".dll");
        if (f.exists()) {
          System.load(f.getAbsolutePath());
          return;
        }
      } else {
        // try to load from the current working directory
        File f = new File(dllName + ".dll");
        if (f.exists()) {
          System.load(f.getAbsolutePath());
          return;
        }
      }

      // On Windows this resolves to namedpipes.dll on java.library.path.
      System.loadLibrary("namedpipes");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /** @see CreateNamedPipe */
  public static native int createNamedPipe(
      String lpName,
      int dwOpenMode,
      int dwPipeMode,
      int nMaxInstances,
      int nOutBufferSize,
      int nInBufferSize,
      int nDefaultTimeOut,
      int securityAttributes);

  /** @see ConnectNamedPipe */
  public static native boolean connectNamedPipe(int hPipe, Overlapped overlapped);

  /** @see CreateFile */
  public static native int  createFile(
      String lpFileName,
      int dwDesiredAccess,
      int dwShareMode,
      int dwCreationDisposition,
      int lpSecurityAttributes);

  /** @see ReadFile */
  public static native byte[] readFileA(int hFile, int numberOfBytesToRead);

  /** @see DisconnectNamedPipe */
  public static native boolean disconnectNamedPipe(int hFile);

  /** @see CloseHandle */
  public static native boolean closeHandle(int hObject);

  /** @see GetLastError */
  public static native int getLastError();

  /** @see ReadFile */
  public static native boolean readFileB(int hFile, ByteBuffer buffer,
                                         int numberOfBytesToRead,
                                         int[] numberOfBytesRead, int overlapped); 

  /** @see ReadFile */
  public static native boolean readFileBB(int hFile,
                                          ByteBuffer buffer,
                                          int numberOfBytesToRead,
                                          int bufferOffsetToWriteTo,
                                          int[] numberOfBytesRead,
                                          int overlapped);
  
  /** @see ReadFile */
  public static native int readFile(int hFile,
                                          ByteBuffer buffer,
                                          int numberOfBytesToRead,
                                          int bufferOffsetToWriteTo,
                                          int[] numberOfBytesRead,
                                          int overlapped);

  /**
   * @see ReadFile
   */
  public static native ByteBuffer readFileC(int hFile,
                                            int numberOfBytesToRead,
                                            int[] numberOfBytesRead);
  
  /** @see readFileC */
  public static native void releasReadFileCBuffer(ByteBuffer buffer);

  /** @see WriteFile */
  public static native boolean writeFile(int hFile, byte[] buffer,
                                         int numberOfBytesToWrite,
                                         int[] numberOfBytesWritten, int overlapped);

  /** @see FlushFileBuffers */
  public static native boolean FlushFileBuffers(int hFile);

  /**
   * Returns an int status; NamedPipeBasedByteBufferDataOutputStream treats any nonzero value as
   * failure.
   */
  public static native int writeFileByteBuffer(int hFile, ByteBuffer buffer,
			int numberOfBytesToWrite, int[] numberOfBytesWritten);

  /**
   * Argument type of connectNamedPipe; the test passes null.
   */
  static class Overlapped {
    int Internal = 1;
    int InternalHigh = 2;
    int Offset = 3;
    int Pointer = 0;
    int hEvent = 0;
  }
}
