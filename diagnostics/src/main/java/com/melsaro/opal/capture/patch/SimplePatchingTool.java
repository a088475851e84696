package com.melsaro.opal.capture.patch;

import com.melsaro.opal.capture.proxy.ClassLoaderPartner;
import com.melsaro.opal.capture.proxy.SignatureInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Patches a JRE's class loaders for the probe: the classes are read from the JRE's runtime jar and
 * written, patched, under a target directory that the JVM then puts in front of its boot class
 * path. In a patched class every call of one of the ClassLoader methods listed by
 * ClassLoaderPartner.getClassLoaderSignatures() goes to the ClassLoaderPartner method of the same
 * name instead (the loader becomes its first argument), so each class being defined passes the
 * instrumenter. java.lang.ClassLoader also gets the marker methods merc_defineClass and
 * merc_loadClass, by which the agent recognizes a patched JRE.
 */
public class SimplePatchingTool
{
    public static final String CLASS_LOADER = "java.lang.ClassLoader";
    public static final String DEFINE_CLASS_MARKER = "merc_defineClass";
    public static final String LOAD_CLASS_MARKER = "merc_loadClass";

    private static final String PARTNER = "com/melsaro/opal/capture/proxy/ClassLoaderPartner";

    private final File targetDir;
    private final File runtimeJar;

    public SimplePatchingTool(String targetDir, String runtimeJar)
    {
        this.targetDir = new File(targetDir);
        this.runtimeJar = new File(runtimeJar);
    }

    /**
     * Patches java.lang.ClassLoader and, when named, the JVM's own further class loader.
     */
    public void patchClassLoader(String additionalClassLoader) throws IOException
    {
        JarFile jar = new JarFile(runtimeJar);
        try
        {
            writeClass(CLASS_LOADER, patch(readClass(jar, CLASS_LOADER), true));
            if (additionalClassLoader != null)
                writeClass(additionalClassLoader, patch(readClass(jar, additionalClassLoader), false));
        }
        finally
        {
            jar.close();
        }
    }

    private static byte[] readClass(JarFile jar, String className) throws IOException
    {
        JarEntry entry = jar.getJarEntry(className.replace('.', '/') + ".class");
        if (entry == null)
            throw new IOException(className + " is not in " + jar.getName());
        InputStream in = jar.getInputStream(entry);
        try
        {
            return in.readAllBytes();
        }
        finally
        {
            in.close();
        }
    }

    private void writeClass(String className, byte[] bytes) throws IOException
    {
        File file = new File(targetDir, className.replace('.', File.separatorChar) + ".class");
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try
        {
            out.write(bytes);
        }
        finally
        {
            out.close();
        }
    }

    /**
     * Returns the class with the partner calls (and, with addMarkers, the marker methods).
     */
    public static byte[] patch(byte[] classBytes, boolean addMarkers) throws IOException
    {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(classBytes));
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);

        if (in.readInt() != 0xCAFEBABE)
            throw new IOException("Not a class file");
        int minor = in.readUnsignedShort();
        int major = in.readUnsignedShort();

        ConstantPool pool = new ConstantPool(in);

        // Calls to redirect: constant pool index of the ClassLoader method -> partner method
        Map<Integer, Integer> redirects = new HashMap<Integer, Integer>();
        SignatureInfo[] signatures = ClassLoaderPartner.getClassLoaderSignatures();
        for (int i = 1; i < pool.count; i++)
        {
            if (pool.tags[i] != ConstantPool.METHODREF)
                continue;
            String owner = pool.className(pool.refs[i][0]);
            String name = pool.utf8(pool.refs[pool.refs[i][1]][0]);
            String descriptor = pool.utf8(pool.refs[pool.refs[i][1]][1]);
            for (SignatureInfo signature : signatures)
            {
                if (owner.equals(signature.className.replace('.', '/')) && name.equals(signature.methodName)
                        && descriptor.equals(signature.signature))
                {
                    redirects.put(Integer.valueOf(i), Integer.valueOf(pool.methodref(PARTNER, name, signature.staticSignature())));
                }
            }
        }
        int markerDefine = addMarkers ? pool.utf8Index(DEFINE_CLASS_MARKER) : 0;
        int markerLoad = addMarkers ? pool.utf8Index(LOAD_CLASS_MARKER) : 0;
        int voidDescriptor = addMarkers ? pool.utf8Index("()V") : 0;
        int codeName = pool.utf8Index("Code");

        out.writeInt(0xCAFEBABE);
        out.writeShort(minor);
        out.writeShort(major);
        pool.write(out);

        out.writeShort(in.readUnsignedShort());     // access flags
        out.writeShort(in.readUnsignedShort());     // this class
        out.writeShort(in.readUnsignedShort());     // super class
        int interfaces = in.readUnsignedShort();
        out.writeShort(interfaces);
        for (int i = 0; i < interfaces; i++)
            out.writeShort(in.readUnsignedShort());

        int fields = in.readUnsignedShort();
        out.writeShort(fields);
        for (int i = 0; i < fields; i++)
            copyMember(in, out, pool, codeName, null);

        int methods = in.readUnsignedShort();
        out.writeShort(methods + (addMarkers ? 2 : 0));
        for (int i = 0; i < methods; i++)
            copyMember(in, out, pool, codeName, redirects);
        if (addMarkers)
        {
            writeMarker(out, markerDefine, voidDescriptor, codeName);
            writeMarker(out, markerLoad, voidDescriptor, codeName);
        }

        // class attributes
        int attributes = in.readUnsignedShort();
        out.writeShort(attributes);
        for (int i = 0; i < attributes; i++)
            copyAttribute(in, out);
        out.flush();
        return buffer.toByteArray();
    }

    /** private static synthetic void name() { return; } */
    private static void writeMarker(DataOutputStream out, int name, int descriptor, int codeName) throws IOException
    {
        out.writeShort(0x0002 | 0x0008 | 0x1000);
        out.writeShort(name);
        out.writeShort(descriptor);
        out.writeShort(1);
        out.writeShort(codeName);
        out.writeInt(13);
        out.writeShort(0);      // max stack
        out.writeShort(0);      // max locals
        out.writeInt(1);
        out.writeByte(0xB1);    // return
        out.writeShort(0);      // exception table
        out.writeShort(0);      // attributes
    }

    private static void copyMember(DataInputStream in, DataOutputStream out, ConstantPool pool, int codeName,
                                   Map<Integer, Integer> redirects) throws IOException
    {
        out.writeShort(in.readUnsignedShort());     // access flags
        out.writeShort(in.readUnsignedShort());     // name
        out.writeShort(in.readUnsignedShort());     // descriptor
        int attributes = in.readUnsignedShort();
        out.writeShort(attributes);
        for (int i = 0; i < attributes; i++)
        {
            int name = in.readUnsignedShort();
            int length = in.readInt();
            byte[] content = new byte[length];
            in.readFully(content);
            if (redirects != null && name == codeName && !redirects.isEmpty())
                redirectCalls(content, redirects);
            out.writeShort(name);
            out.writeInt(length);
            out.write(content);
        }
    }

    private static void copyAttribute(DataInputStream in, DataOutputStream out) throws IOException
    {
        out.writeShort(in.readUnsignedShort());
        int length = in.readInt();
        byte[] content = new byte[length];
        in.readFully(content);
        out.writeInt(length);
        out.write(content);
    }

    /**
     * Turns invokevirtual/invokespecial of a redirected method into invokestatic of its partner,
     * in place: both take three bytes and the same operand stack.
     */
    static void redirectCalls(byte[] codeAttribute, Map<Integer, Integer> redirects)
    {
        int codeLength = readInt(codeAttribute, 4);
        int start = 8;
        int pc = 0;
        while (pc < codeLength)
        {
            int opcode = codeAttribute[start + pc] & 0xFF;
            if (opcode == 0xB6 || opcode == 0xB7)
            {
                Integer target = redirects.get(Integer.valueOf(readShort(codeAttribute, start + pc + 1)));
                if (target != null)
                {
                    codeAttribute[start + pc] = (byte) 0xB8;
                    codeAttribute[start + pc + 1] = (byte) (target.intValue() >> 8);
                    codeAttribute[start + pc + 2] = (byte) target.intValue();
                }
            }
            pc += instructionLength(codeAttribute, start, pc);
        }
    }

    private static int instructionLength(byte[] code, int start, int pc)
    {
        int opcode = code[start + pc] & 0xFF;
        switch (opcode)
        {
        case 0x10: case 0x12: case 0xA9: case 0xBC:
            return 2;
        case 0x11: case 0x13: case 0x14: case 0x84: case 0xBB: case 0xBD: case 0xC0: case 0xC1:
        case 0xC6: case 0xC7:
            return 3;
        case 0xC5:
            return 4;
        case 0xB9: case 0xBA: case 0xC8: case 0xC9:
            return 5;
        case 0xC4:
            return (code[start + pc + 1] & 0xFF) == 0x84 ? 6 : 4;
        case 0xAA:
        {
            int base = pc + 1 + ((4 - (pc + 1) % 4) % 4);
            int low = readInt(code, start + base + 4);
            int high = readInt(code, start + base + 8);
            return base - pc + 12 + (high - low + 1) * 4;
        }
        case 0xAB:
        {
            int base = pc + 1 + ((4 - (pc + 1) % 4) % 4);
            int pairs = readInt(code, start + base + 4);
            return base - pc + 8 + pairs * 8;
        }
        default:
            if (opcode >= 0x15 && opcode <= 0x19 || opcode >= 0x36 && opcode <= 0x3A)
                return 2;
            if (opcode >= 0x99 && opcode <= 0xA8 || opcode >= 0xB2 && opcode <= 0xB8)
                return 3;
            return 1;
        }
    }

    private static int readShort(byte[] b, int at)
    {
        return ((b[at] & 0xFF) << 8) | (b[at + 1] & 0xFF);
    }

    private static int readInt(byte[] b, int at)
    {
        return ((b[at] & 0xFF) << 24) | ((b[at + 1] & 0xFF) << 16) | ((b[at + 2] & 0xFF) << 8) | (b[at + 3] & 0xFF);
    }

    /**
     * The constant pool: its entries kept as read, entries added at the end.
     */
    private static class ConstantPool
    {
        static final int UTF8 = 1, CLASS = 7, STRING = 8, FIELDREF = 9, METHODREF = 10, INTERFACE_METHODREF = 11,
                NAME_AND_TYPE = 12, METHOD_TYPE = 16, MODULE = 19, PACKAGE = 20;

        int count;
        int[] tags;
        int[][] refs;
        String[] strings;
        final List<byte[]> raw = new ArrayList<byte[]>();
        private final ByteArrayOutputStream added = new ByteArrayOutputStream();
        private final DataOutputStream addedOut = new DataOutputStream(added);

        ConstantPool(DataInputStream in) throws IOException
        {
            count = in.readUnsignedShort();
            tags = new int[count + 16];
            refs = new int[count + 16][];
            strings = new String[count + 16];
            for (int i = 1; i < count; i++)
            {
                int tag = in.readUnsignedByte();
                tags[i] = tag;
                ByteArrayOutputStream entry = new ByteArrayOutputStream();
                DataOutputStream entryOut = new DataOutputStream(entry);
                entryOut.writeByte(tag);
                switch (tag)
                {
                case UTF8:
                    strings[i] = in.readUTF();
                    entryOut.writeUTF(strings[i]);
                    break;
                case CLASS: case STRING: case METHOD_TYPE: case MODULE: case PACKAGE:
                    refs[i] = new int[] {in.readUnsignedShort()};
                    entryOut.writeShort(refs[i][0]);
                    break;
                case FIELDREF: case METHODREF: case INTERFACE_METHODREF: case NAME_AND_TYPE: case 17: case 18:
                case 3: case 4:
                    refs[i] = new int[] {in.readUnsignedShort(), in.readUnsignedShort()};
                    entryOut.writeShort(refs[i][0]);
                    entryOut.writeShort(refs[i][1]);
                    break;
                case 5: case 6:
                    entryOut.writeLong(in.readLong());
                    raw.add(entry.toByteArray());
                    i++;
                    raw.add(null);
                    continue;
                case 15:
                    entryOut.writeByte(in.readUnsignedByte());
                    entryOut.writeShort(in.readUnsignedShort());
                    break;
                default:
                    throw new IOException("Unknown constant pool tag " + tag);
                }
                raw.add(entry.toByteArray());
            }
        }

        String utf8(int index)
        {
            return strings[index];
        }

        String className(int index)
        {
            return utf8(refs[index][0]);
        }

        private int add(int tag, int[] entryRefs, String string) throws IOException
        {
            if (count + 1 >= tags.length)
            {
                tags = java.util.Arrays.copyOf(tags, tags.length * 2);
                refs = java.util.Arrays.copyOf(refs, refs.length * 2);
                strings = java.util.Arrays.copyOf(strings, strings.length * 2);
            }
            int index = count++;
            tags[index] = tag;
            refs[index] = entryRefs;
            strings[index] = string;
            addedOut.writeByte(tag);
            if (tag == UTF8)
                addedOut.writeUTF(string);
            else
                for (int ref : entryRefs)
                    addedOut.writeShort(ref);
            return index;
        }

        int utf8Index(String value) throws IOException
        {
            for (int i = 1; i < count; i++)
            {
                if (tags[i] == UTF8 && value.equals(strings[i]))
                    return i;
            }
            return add(UTF8, null, value);
        }

        int methodref(String owner, String name, String descriptor) throws IOException
        {
            int ownerName = utf8Index(owner);
            int ownerClass = -1;
            for (int i = 1; i < count; i++)
            {
                if (tags[i] == CLASS && refs[i][0] == ownerName)
                    ownerClass = i;
            }
            if (ownerClass < 0)
                ownerClass = add(CLASS, new int[] {ownerName}, null);
            int nameAndType = add(NAME_AND_TYPE, new int[] {utf8Index(name), utf8Index(descriptor)}, null);
            return add(METHODREF, new int[] {ownerClass, nameAndType}, null);
        }

        void write(DataOutputStream out) throws IOException
        {
            out.writeShort(count);
            for (byte[] entry : raw)
            {
                if (entry != null)
                    out.write(entry);
            }
            addedOut.flush();
            out.write(added.toByteArray());
        }
    }
}
