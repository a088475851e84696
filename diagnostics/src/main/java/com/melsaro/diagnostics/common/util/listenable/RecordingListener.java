/*
 * Records calls made on a void-only interface as pairs of serialized objects, a method tag and
 * then its argument array, so they can be replayed on another implementation. The constructor
 * checks the interface once. createInputListener returns a proxy that writes each call to the
 * given stream, and finishRecording appends an end marker. playback reads pairs until that marker,
 * resolving each tag to a Method and invoking it, so the recording side must call finishRecording
 * for playback to stop cleanly.
 */
package com.melsaro.diagnostics.common.util.listenable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Records invocations on a java interface to an object stream so that they can
 * be played back later on another implementation of that interface.
 * <p>
 * All methods in the interface <b>must</b> return void, and all method
 * parameters <b>must</b> be of a type that is serializable; otherwise the
 * constructor throws an {@link IllegalArgumentException}.
 */
public class RecordingListener<T> {
  private final Class<T> iface;

  /**
   * Serializable description of a Method, rebuilt by getDeclaredMethod on the playback side; the
   * no-arg form, with null fields, marks the end of a recording.
   */
  private static class MethodTag implements Serializable {

    public final Class declaredIn;

    public final String name;

    public final Class[] args;

    public final int hashCode;

    public MethodTag(Method m) {
      declaredIn = m.getDeclaringClass();
      name = m.getName();
      args = m.getParameterTypes();
      hashCode = m.hashCode();
    }

    public MethodTag() {
      declaredIn = null;
      name = null;
      args = null;
      hashCode = 0;
    }

    public boolean isSentinal() {
      return declaredIn == null;
    }

    public Method getMethod() throws NoSuchMethodException {
      return declaredIn.getDeclaredMethod(name, args);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof MethodTag)) {
        return false;
      }

      final MethodTag methodTag = (MethodTag)o;

      // The stored Method hash is compared first as a cheap rejection before the array and name
      // checks.
      if (hashCode != methodTag.hashCode) {
        return false;
      }
      if (!Arrays.equals(args, methodTag.args)) {
        return false;
      }
      if (!name.equals(methodTag.name)) {
        return false;
      }

      return true;
    }

    @Override
    public int hashCode() {
      return hashCode;
    }
  }

  public RecordingListener(Class<T> iface) {
    this.iface = iface;
    for (Method m : iface.getDeclaredMethods()) {
      if (m.getReturnType() != void.class) {
        throw new IllegalArgumentException(
          "Cannot handle methods that need to return a value");
      }
      for (Class c : m.getParameterTypes()) {
        // Primitives pass, and arrays pass since arrays are Serializable, but a parameter typed as
        // an interface such as List is rejected even if every runtime value would serialize.
        if (!c.isPrimitive() && !Serializable.class.isAssignableFrom(c)) {
          throw new IllegalArgumentException("All interface parameters must be serializable");
        }
      }
    }
  }

  public T createInputListener(final ObjectOutputStream output) {
    return (T)Proxy.newProxyInstance(iface.getClassLoader(),
      new Class[] { iface }, new InvocationHandler() {
        private final Map<Method, MethodTag> methodTags = new HashMap<Method, MethodTag>();

        // Synchronized so calls from different threads never interleave one call's tag with
        // another call's arguments on the stream.
        public synchronized Object invoke(Object proxy, Method method, Object[] args)
          throws Throwable {
          // Proxies route equals, hashCode and toString here too; they are answered locally by
          // identity and never written to the stream.
          if (method.getDeclaringClass() == Object.class) {
            if (method.getName().equals("equals")) {
              return proxy == args[0];
            }
            if (method.getName().equals("hashCode")) {
              return System.identityHashCode(proxy);
            }
            return iface.getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
          }
          // One tag per Method is reused, so ObjectOutputStream writes later calls as
          // back-references to the first tag.
          MethodTag list = methodTags.get(method);
          if (list == null) {
            list = new MethodTag(method);
            methodTags.put(method, list);
          }
          output.writeObject(list);
          // For a method with no parameters args is null, which playback passes straight to
          // Method.invoke.
          output.writeObject(args);
          return null;
        }
      });
  }

  public void finishRecording(final ObjectOutputStream output) throws IOException {
    output.writeObject(new MethodTag());
  }

  public void playback(ObjectInputStream input, T output) throws IOException,
    ClassNotFoundException, NoSuchMethodException, IllegalAccessException,
    InvocationTargetException {
    while (true) {
      MethodTag tag = (MethodTag)input.readObject();
      if (tag.isSentinal()) {
        break;
      }
      Object[] args = (Object[])input.readObject();
      Method m = tag.getMethod();
      // An exception from the target arrives wrapped in InvocationTargetException and ends
      // playback.
      m.invoke(output, args);
    }
  }
}
