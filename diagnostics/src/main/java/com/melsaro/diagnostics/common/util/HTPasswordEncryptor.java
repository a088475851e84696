/*
 * Command-line tool that hashes a clear-text password with Unix crypt under a random two-character
 * salt and prints a "user: hash" line. main hands the arguments to Main, which calls
 * getCryptPassword, and convert turns each random number into a salt character.
 */
package com.melsaro.diagnostics.common.util;

import java.security.SecureRandom;
import java.util.Random;

import org.mortbay.util.UnixCrypt;

/**
 * Generates a user/password pair for the SimpleSecurityHandler. 
 */
public class HTPasswordEncryptor {    

    public static void main(String[] args) {
        HTPasswordEncryptor generator = new HTPasswordEncryptor();
        generator.Main(args);
    }
    
    public static String getCryptPassword(String clearTextPassword) {
        Random rand = new SecureRandom();
        char seed[] = new char[2];
        // Each salt character comes from a SecureRandom draw in 0..63, so any of the 64 salt
        // characters can be picked.
        seed[0] = convert(rand.nextInt(64));
        seed[1] = convert(rand.nextInt(64));
        return UnixCrypt.crypt(clearTextPassword, new String(seed));
    }
    
    private void Main(String[] args) {
        if (args.length != 2) {
            System.err.println("Usage: java " + HTPasswordEncryptor.class.getName() + " user password");
            System.err.println("Description:");
            System.err.println("    This utility generates the password to be used by SimpleSecurityHandler");
            System.err.println("    The arguments are user and password.");
            return;
        }
        
        String password = getCryptPassword(args[1]);
        System.err.println("This is the encrypted password for " + args[0] + ".  You can copy and" +
                           " paste it to the password file.  If " + args[0] + " already exists in the file," +
                           " be sure to replace the line with this.");
        System.err.println("");
        // Only this line goes to standard output; the usage and guidance text goes to standard
        // error, so redirecting output captures just the password-file entry.
        System.out.println(args[0] + ": " + password);
    } 
    
    /**
     * Maps 0..11 to '.', '/', '0'..'9', 12..37 to 'A'..'Z', and 38..63 to 'a'..'z'; for example 12
     * gives 'A' and 40 gives 'c'.
     */
    private static char convert(int i) {
        if (i < 12) {
            i += '.';
        }
        else if (i < 38) {
            i += 'A' - 12;
        }
        else {
            i += 'a' - 38;
        }
        return (char)i;
    }
}
