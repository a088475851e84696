/*
 * Turns a DOM document into a string through the DOM Load and Save serializer, and keeps a shared
 * static map from binding-provider objects to service names. Names stored by addPortToSvcMapping
 * are read back by getPortToSvcMapping, and an entry can disappear once its key object is no
 * longer strongly referenced elsewhere.
 */
package com.melsaro.opal.capture.jdk15.agent;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;

/**
 * Helpers using APIs not found in Java 1.4
 */
public class ProbeCodeSnippetHelperV5 {

  public static String serializeDOMToString(Document document) {
    if (document == null) {
      return null;
    }
    String returnValue = null;
    try {
      DOMImplementation domimplementation = document.getImplementation();
      // If the implementation lacks the Load and Save extension, no serializer exists and the
      // method returns null.
      if (domimplementation!=null && domimplementation instanceof DOMImplementationLS) {
        DOMImplementationLS domimplementationls = (DOMImplementationLS) domimplementation;
        LSSerializer lsserializer = domimplementationls.createLSSerializer();
        if (lsserializer != null) {
          returnValue = lsserializer.writeToString(document);
        }
      }
    } catch (Throwable t) {
      // Errors are ignored silently; null is returned.
    }
    return returnValue;
  }

  /**
   * Weak keys let entries go with their providers; the synchronized wrapper guards concurrent puts
   * and gets.
   */
  protected static Map portToSvcMap = Collections.synchronizedMap(new WeakHashMap());

  public static void addPortToSvcMapping(Object bindingProvider, String serviceName) {
      portToSvcMap.put(bindingProvider, serviceName);
  }

  public static String getPortToSvcMapping(Object bindingProvider) {
      // Gives null for a provider never mapped or already collected.
      return (String) portToSvcMap.get(bindingProvider);
  }  
}
