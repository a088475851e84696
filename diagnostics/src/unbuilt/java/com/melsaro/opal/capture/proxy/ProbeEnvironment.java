package com.melsaro.opal.capture.proxy;

/**
 * Shared static switch; changing it affects every reader in the process.
 */
public abstract class ProbeEnvironment
{
   /*
    *  Jrockit mode on or off. By default this is set to off
    */
   public static boolean jrockitMode = false;
}
