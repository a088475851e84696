/*
 * Writes IWritable objects so that, for target release 7 and later, each distinct instance is
 * written in full once and any later occurrence becomes a reference token; Reader reads such
 * streams back. Impl writes every object through WritableReader with no sharing, and Writer falls
 * back to it for older targets. Writer and Reader each hold state for one stream, so a single
 * instance of each should serve a whole stream, and the reader must meet the tokens in the order
 * they were written.
 */
package com.melsaro.diagnostics.common.data.graph.impl_oo;

import cern.colt.map.OpenIntObjectHashMap;

import com.melsaro.diagnostics.common.io.ITokenizedReader;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.IWritingTokenizer;
import com.melsaro.diagnostics.common.util.collections.IdentityHashMap;

import java.io.IOException;
import java.util.Map;

public abstract class WritableTokenizer {

  public static class Impl implements IWritingTokenizer {
    public void write (IWritable.DataOut out, IWritable obj, String fieldName) throws IOException {
      WritableReader.write(out, obj, fieldName);
    }

    public void writeStructure (IWritable.DataOut out, IWritable obj, String fieldName) throws IOException {
      new WritableReader(obj).write(out);
    }
  }

  public static class Writer extends Impl {
    /**
     * Keyed by identity rather than equals, so two equal but distinct objects each get their own
     * token; tokens count up from 0.
     */
    private final Map<IWritable, Integer> writtenObjects = new IdentityHashMap<IWritable, Integer>();
    private int nextToken = 0;

    public void write(IWritable.DataOut out, IWritable obj, String fieldName) throws IOException {
      if (out.getTargetRelease() < 7) {
        super.write(out, obj, fieldName);
      } else {
        out.writeElementStart(fieldName);

        Integer tokenValue = writtenObjects.get(obj);
        if (null == tokenValue) {
          tokenValue = nextToken++;
          writtenObjects.put(obj, tokenValue);
          // Class id 2 marks a first occurrence: the token is followed by the object itself. Class
          // id 3 below carries only the token.
          out.writeClassId((short) 2);
          out.writeInt(tokenValue, "token");
          super.write(out, obj, "tokenizedWritable");
        } else {

          out.writeClassId((short) 3);
          out.writeInt(tokenValue, "token");
        }

        out.writeElementEnd(fieldName);
      }
    }

    public void writeStructure(IWritable.DataOut out, IWritable obj, String fieldName) throws IOException {
      if (out.getTargetRelease() < 7) {
        super.writeStructure(out, obj, fieldName);
      } else {
        out.writeElementStart(fieldName);

        // Shares the same map and counter with write, so an object sent by either method is a
        // reference for both methods afterwards.
        Integer tokenValue = writtenObjects.get(obj);
        if (null == tokenValue) {
          tokenValue = nextToken++;
          writtenObjects.put(obj, tokenValue);
          out.writeClassId((short) 2);
          out.writeInt(tokenValue, "token");
          super.writeStructure(out, obj, fieldName);
        } else {
          out.writeClassId((short) 3);
          out.writeInt(tokenValue, "token");
        }

        out.writeElementEnd(fieldName);
      }
    }
  }

  public static class Reader implements ITokenizedReader {
    private final OpenIntObjectHashMap readObjects = new OpenIntObjectHashMap(64);

    public IWritable read(IWritable.DataIn in, short id) throws IOException {
      IWritable ret;
      int token;

      switch (id) {
        case 2:
          token = in.readInt();
          ret = WritableReader.read(in, null);
          // Stored so that any later id 3 carrying this token returns this same instance.
          readObjects.put(token, ret);
          break;

        case 3:
          token = in.readInt();
          ret = (IWritable) readObjects.get(token);
          break;

        default:
          throw new IllegalArgumentException("Unknown id to TokenizedReader.read(): " + id);
      }

			return ret;
    }
  }
}
