package com.melsaro.diagnostics.common.util;

import java.io.File;

/**
 * Builds an "arch-os" tag, such as "x86-linux" for os.arch "i386" on Linux, used in library and
 * binary paths.
 */
public class PlatformName {

   private static String convertArch(String arch) {
      // Any i?86 architecture, such as i386 or i686, is folded to "x86".
      if (arch.startsWith("i") && arch.endsWith("86"))
         return "x86";
      else if (arch.startsWith("pa_risc"))
	 return "pa_risc";

      return arch;
   }

   private static String convertOS(String os) {
      if (os.equals("z/os"))
          return "zos";
      else if (os.equals("solaris"))
	    return "sunos";

      return os;
   }

   private static String lowerFirstWordOfProperty(String prop) {
      String from = System.getProperty(prop);
      // A missing property yields "unknown", so OS_NAME may read "unknown-unknown".
      if (from == null)
         return "unknown";
      int space = from.indexOf(' ');
      if (space != -1)
         from = from.substring(0, space);
      return from.toLowerCase();
   }

   public static final String OS_NAME;
   public static String LIBRARY_PATH_ENV;

   static {
      OS_NAME = convertArch(lowerFirstWordOfProperty("os.arch"))
                   + "-" + convertOS(lowerFirstWordOfProperty("os.name"));
      // Windows is tested first; other names are matched by their suffix.
      if (isWindows()) {
         LIBRARY_PATH_ENV = "PATH";
      } else if (OS_NAME.endsWith("linux") ||
                 OS_NAME.endsWith("sunos")) {
         LIBRARY_PATH_ENV = "LD_LIBRARY_PATH";
      } else if (OS_NAME.endsWith("hp-ux")) {
         LIBRARY_PATH_ENV = "SHLIB_PATH";
      } else if (OS_NAME.endsWith("aix")) {
         LIBRARY_PATH_ENV = "LIBPATH";
      } else {
	 // This fallback is descriptive text for messages, not a real variable name.
	 LIBRARY_PATH_ENV = "LD_LIBRARY_PATH (or equivalent)";
      }
   }

   /**
    * Returns the default executable name for this platform,
    * utilizing the supplied base filename.  Under Windows
    * this will typically mean adding ".exe"
    *
    * @param  executable base file name
    * @return executable file name
    */
   public static String getDefaultExecutableFilename(String executable) {
      String execName = executable;

      if (isWindows())
         execName += ".exe";

      return execName;
   }

   public static boolean isWindows () {
      // Substring tests, so "windows" matches any os.name whose first word is Windows.
      return (OS_NAME.indexOf("windows") > -1);
   }

   public static boolean isLinux () {
      return (OS_NAME.indexOf("linux") > -1);
   }

   public static boolean isSolaris () {
      return (OS_NAME.indexOf("sunos") > -1);
   }

   public static boolean isAIX () {
      return (OS_NAME.indexOf("aix") > -1);
   }

   public static boolean isHPUX () {
      return (OS_NAME.indexOf("hp-ux") > -1);
   }

   public static boolean isZOS () {
      return (OS_NAME.indexOf("zos") > -1);
   }

   /**
    * Returns the platform specific library file name for
    * the platform the VM is running on.
    *
    * @param  baseName lib basename
    * @return library file name
    */
   public static String getLibraryName(String baseName) {
      // For example "foo" on x86-linux gives lib/x86-linux/libfoo.so.
      return "lib"+File.separator+OS_NAME+File.separator
         +System.mapLibraryName(baseName);
   }

   /**
    * Returns the platform specific library file name for
    * 64-bit libs on the platform the VM is running on.
    *
    * @param  baseName lib basename
    * @return library file name
    */
   public static String getLibraryName64(String baseName) {
      return "lib"+File.separator+OS_NAME+"64"+File.separator
         +System.mapLibraryName(baseName);
   }

   /**
    * Returns the platform specific binary file name for
    * the platform the VM is running on.
    *
    * @param  name bin basename
    * @return binary file name
    */
   public static String getExecutableName(String name) {
      return "bin"+File.separator+OS_NAME+File.separator+name;
   }

   public static void main(String[] args) {
      System.out.println("OS_NAME: "+OS_NAME);
      System.out.println("LIBRARY_PATH_ENV: "+LIBRARY_PATH_ENV);
   }
}
