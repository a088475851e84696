package com.melsaro.opal.capture;

import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.data.captureevents.CaptureEventStream;
import com.melsaro.diagnostics.common.data.captureevents.ICaptureEvent;
import com.melsaro.diagnostics.common.data.captureevents.IHttpFragmentStartEvent;
import com.melsaro.diagnostics.common.data.captureevents.IMethodEndEvent;
import com.melsaro.diagnostics.common.data.captureevents.IMethodStartEvent;
import com.melsaro.diagnostics.common.data.captureevents.IThreadedEvent;
import com.melsaro.diagnostics.common.data.captureevents.StandardImplCaptureEventStream;
import com.melsaro.diagnostics.common.io.OurByteOrder;
import com.melsaro.diagnostics.common.net.mediator.EventChannel;
import com.melsaro.diagnostics.common.util.symboltable.SafeStringSymbolTableGen;
import com.melsaro.opal.capture.inst.CaptureLocation;
import com.melsaro.opal.capture.proxy.GenericStreamCapture;
import com.melsaro.opal.capture.proxy.IInstrumenter;

import capturesample.Sample;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Starts the probe's modules from a small install dir, weaves a class with its instrumenter and
 * checks that the calls reach the capture module with their timings, and that the capture events
 * reach an aggregator's event port.
 */
public class JavaProbeCaptureTest {

    private static ModuleLoader loader;
    /** The event port of the aggregator the probe sends to. */
    private static ServerSocket eventPort;
    /** The probe's install dir. */
    private static File home;

    @BeforeClass
    public static void startProbe() throws IOException {
        home = Files.createTempDirectory("probe").toFile();
        new File(home, "lib").mkdirs();
        new File(home, "etc").mkdirs();
        new File(home, "lib/probe.jar").createNewFile();
        write(new File(home, "lib/modules.properties"),
                "init.module.names=inst, capture\n"
                + "inst.class.name=com.melsaro.opal.capture.inst.InstrumentationModule\n"
                + "inst.properties=inst.properties\n"
                + "inst.object.names=instrumenter\n"
                + "inst/instrumenter.class.name=com.melsaro.opal.capture.inst.Instrumenter\n"
                + "capture.class.name=com.melsaro.opal.capture.CaptureModule\n"
                + "capture.properties=capture.properties\n"
                + "capture.object.names=methodCapture, threadContext, objectContext\n"
                + "capture/methodCapture.class.name=com.melsaro.opal.capture.MethodCapture\n"
                + "capture/threadContext.class.name=com.melsaro.opal.capture.ThreadContext\n"
                + "capture/objectContext.class.name=com.melsaro.opal.capture.ObjectContext\n"
                + "capture.objects=com.melsaro.diagnostics.common.io.ByteBufferConfig\n");
        eventPort = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        write(new File(home, "etc/common.properties"), "");
        write(new File(home, "etc/capture.properties"),
                "probeaggregator.host=127.0.0.1\nevent.port=" + eventPort.getLocalPort() + "\n");
        write(new File(home, "etc/app-pulse-agent.properties"), "agent.name=test-probe\n");
        write(new File(home, "etc/inst.properties"), "points.file=test.points\n");
        write(new File(home, "etc/test.points"),
                "[Sample]\nclass = capturesample\\..*\nmethod = twice|fail|recover\nlayer = Test\n");
        String previous = System.getProperty("mic.install.dir");
        System.setProperty("mic.install.dir", home.getPath());
        try {
            loader = JavaProbe.getModuleLoader();
        } finally {
            if (previous == null) {
                System.clearProperty("mic.install.dir");
            } else {
                System.setProperty("mic.install.dir", previous);
            }
        }
    }

    private static void write(File file, String text) throws IOException {
        Writer out = new FileWriter(file);
        try {
            out.write(text);
        } finally {
            out.close();
        }
    }

    private static byte[] sampleBytes() throws IOException {
        InputStream in = Sample.class.getResourceAsStream("Sample.class");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** Defines the woven bytes of Sample in a loader of its own. */
    private static Class<?> define(final byte[] bytes) throws ClassNotFoundException {
        ClassLoader cl = new ClassLoader(JavaProbeCaptureTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.equals(Sample.class.getName())) {
                    synchronized (this) {
                        Class<?> c = findLoadedClass(name);
                        return (c != null) ? c : defineClass(name, bytes, 0, bytes.length);
                    }
                }
                return super.loadClass(name, resolve);
            }
        };
        return cl.loadClass(Sample.class.getName());
    }

    private static MethodTimings timingsOf(String methodName) {
        MethodCapture capture = (MethodCapture) loader.getModule("capture").getObjectByName("methodCapture");
        MethodTimings found = null;
        for (MethodTimings t : capture.getMethodTimings()) {
            if (t.getLocation().getMethodName().equals(methodName)
                    && t.getLocation().getClassName().equals(Sample.class.getName())) {
                found = t;
            }
        }
        return found;
    }

    @Test
    public void wovenCallsReachTheCaptureModuleWithTimings() throws Exception {
        IInstrumenter instrumenter = (IInstrumenter) loader.getComponentInstanceOfType(IInstrumenter.class);
        byte[] original = sampleBytes();
        byte[] woven = instrumenter.instrument(Sample.class.getName(), getClass().getClassLoader(),
                original, 0, original.length, true, false);
        assertNotNull(woven);

        Class<?> sampleClass = define(woven);
        Object sample = sampleClass.getDeclaredConstructor().newInstance();
        Method twice = sampleClass.getMethod("twice", int.class);
        assertEquals(4, twice.invoke(sample, 2));
        assertEquals(6, twice.invoke(sample, 3));
        // the method's own handler still catches what a woven callee throws
        assertEquals(1, sampleClass.getMethod("recover").invoke(sample));
        assertEquals(3, sampleClass.getMethod("notSelected").invoke(sample));

        MethodTimings twiceTimings = timingsOf("twice");
        assertEquals(2, twiceTimings.getCount());
        assertTrue(twiceTimings.getMinNanos() >= 5000000L);
        assertTrue(twiceTimings.getTotalNanos() >= twiceTimings.getMaxNanos() + twiceTimings.getMinNanos());
        assertEquals(0, twiceTimings.getExceptionCount());

        MethodTimings failTimings = timingsOf("fail");
        assertEquals(1, failTimings.getCount());
        assertEquals(1, failTimings.getExceptionCount());
        assertEquals(1, timingsOf("recover").getCount());
        assertEquals(0, timingsOf("recover").getExceptionCount());
        assertNull(timingsOf("notSelected"));
    }

    @Test
    public void classesNoPointSelectsAreLeftAlone() throws Exception {
        IInstrumenter instrumenter = (IInstrumenter) loader.getComponentInstanceOfType(IInstrumenter.class);
        byte[] original = sampleBytes();
        assertNull(instrumenter.instrument("com.example.Other", getClass().getClassLoader(),
                original, 0, original.length, true, false));
    }

    @Test
    public void classesOfTheProbesOwnJarsAreLeftAlone() throws Exception {
        File library = new File(home, "lib/library.jar");
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(library));
        jar.putNextEntry(new JarEntry(Sample.class.getName().replace('.', '/') + ".class"));
        jar.write(sampleBytes());
        jar.close();
        URLClassLoader cl = new URLClassLoader(new URL[] {library.toURI().toURL()}, null);
        IInstrumenter instrumenter = (IInstrumenter) loader.getComponentInstanceOfType(IInstrumenter.class);
        byte[] original = sampleBytes();
        // woven, the libraries the probe runs on would call back into the probe
        assertNull(instrumenter.instrument(Sample.class.getName(), cl, original, 0, original.length, true, false));
        cl.close();
    }

    @Test
    public void streamCaptureRecordsReadsAfterAReadThatThrew() throws Exception {
        final ByteArrayOutputStream request = new ByteArrayOutputStream();
        GenericStreamCapture.ICaptureStream previous = GenericStreamCapture.getCaptureStreamImpl();
        GenericStreamCapture.setCaptureStreamImpl(new GenericStreamCapture.DefaultCaptureStreamImpl() {
            @Override
            public void captureBytes(boolean write, Object obj, String methodName, byte[] b, int offset, int len) {
                if (!write) {
                    request.write(b, offset, len);
                }
            }
        });
        try {
            Object stream = new Object();
            byte[] buf = new byte[8];
            // the first read of the thread fails on a reset connection
            GenericStreamCapture.StreamCapture_readEntry(buf, stream, "read");
            GenericStreamCapture.StreamCapture_readException(buf, stream, "read", null, new SocketException("Connection reset"));
            // the next read on the same thread is recorded again
            System.arraycopy("abc".getBytes("ISO-8859-1"), 0, buf, 0, 3);
            GenericStreamCapture.StreamCapture_readEntry(buf, stream, "read");
            GenericStreamCapture.StreamCapture_readExit(buf, stream, "read", null, 3);
            assertEquals("abc", request.toString("ISO-8859-1"));
        } finally {
            GenericStreamCapture.setCaptureStreamImpl(previous);
        }
    }

    @Test
    public void captureEventsReachTheEventPort() throws Exception {
        MethodCapture capture = (MethodCapture) loader.getModule("capture").getObjectByName("methodCapture");
        CaptureLocation location = CaptureLocation.register("capturesample.Sender", "send", "()V", "Remote", false);
        Object entry = capture.beforeInvocation(null, null, null, location);
        capture.afterInvocation(null, null, entry, null);

        Socket socket = eventPort.accept();
        socket.setSoTimeout(20000);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        // the aggregator reads the events at the version the probe announced
        int version = acceptHandShake(in, out, "test-probe", EventChannel.PROTOCOL_VERSION);

        Map<Integer, String> symbols = new HashMap<Integer, String>();
        Map<Integer, int[]> locations = new HashMap<Integer, int[]>();
        List<ICaptureEvent> events = new ArrayList<ICaptureEvent>();
        CaptureEventStream stream = StandardImplCaptureEventStream.INSTANCE;
        while (!hasEnd(events, location.id)) {
            byte[] block = new byte[in.readInt()];
            in.readFully(block);
            DataInputStream b = new DataInputStream(new ByteArrayInputStream(block));
            byte type = b.readByte();
            int count = b.readInt();
            for (int i = 0; i < count; i++) {
                if (type == EventChannel.STRING_ENCODING) {
                    symbols.put(b.readInt(), b.readUTF());
                } else if (type == EventChannel.LOCATION) {
                    locations.put(b.readInt(), new int[] {b.readInt(), b.readInt(), b.readInt()});
                } else {
                    events.add(stream.readEvent(b, version));
                }
            }
        }
        socket.close();

        int[] sent = locations.get(location.id);
        assertEquals("capturesample.Sender", symbols.get(sent[0]));
        assertEquals("send", symbols.get(sent[1]));
        assertEquals("Remote", symbols.get(sent[2]));
        IHttpFragmentStartEvent fragment = null;
        IMethodStartEvent start = null;
        for (ICaptureEvent event : events) {
            if (event instanceof IHttpFragmentStartEvent) {
                fragment = (IHttpFragmentStartEvent) event;
            } else if (event instanceof IMethodStartEvent && event.getLocationId() == location.id) {
                start = (IMethodStartEvent) event;
            }
        }
        assertEquals("capturesample.Sender.send", symbols.get(fragment.getURIToken()));
        assertEquals(1, start.getDepth());
    }

    @Test
    public void noEventsGoToAnAggregatorOfAnOlderVersion() throws Exception {
        CaptureModule module = (CaptureModule) loader.getModule("capture");
        ServerSocket olderPort = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final CaptureEventSender sender = new CaptureEventSender(
                new EventChannel.ProbeDetail("older-probe", (byte) 0, "Default", "Default", "1.0", "older-probe", "localhost"),
                "127.0.0.1", olderPort.getLocalPort(), module.getModuleProperties(), new SafeStringSymbolTableGen());
        sender.send(StandardImplCaptureEventStream.INSTANCE.newIMethodStartEvent());
        Thread flush = new Thread() {
            public void run() {
                sender.flush();
            }
        };
        flush.start();

        Socket socket = olderPort.accept();
        socket.setSoTimeout(20000);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        int older = IThreadedEvent.MATTERHORN_EVENTS_UPDATES_VERSION;
        assertEquals(older, acceptHandShake(in, new DataOutputStream(socket.getOutputStream()), "older-probe", older));
        // the probe closes the channel without sending a block
        assertEquals(-1, in.read());
        flush.join(20000);
        socket.close();
        olderPort.close();
    }

    /**
     * The aggregator's side of the event channel handshake.
     *
     * @return the version the probe announced
     */
    private static int acceptHandShake(DataInputStream in, DataOutputStream out, String probeId, int mediatorVersion) throws IOException {
        byte[] magic = new byte["com.melsaro.opal.common.io.mediator.EventChannel.Outgoing\n".length()];
        in.readFully(magic);
        out.write("com.melsaro.opal.common.io.mediator.EventChannel.Incoming\n".getBytes("UTF-8"));
        OurByteOrder.read(in);
        OurByteOrder.BIG_ENDIAN.write((java.io.OutputStream) out);
        out.flush();
        OurByteOrder.read(in);
        assertEquals(1, in.readInt());
        out.writeInt(mediatorVersion);
        out.writeUTF("aggregator");
        out.flush();
        int probeVersion = in.readInt();
        assertEquals(probeId, in.readUTF());
        in.readUTF();                                   // probe OID
        in.readUTF();                                   // version
        in.readByte();                                  // probe type
        in.readInt();                                   // verify port
        if (!in.readBoolean()) {
            in.readUTF();                               // run id
        }
        in.readUTF();                                   // probe group
        in.readUTF();                                   // system group
        in.readUTF();                                   // host name
        in.readLong();                                  // probe time
        in.readBoolean();                               // debug
        return probeVersion;
    }

    private static boolean hasEnd(List<ICaptureEvent> events, int locationId) {
        for (ICaptureEvent event : events) {
            if (event instanceof IMethodEndEvent && event.getLocationId() == locationId) {
                return true;
            }
        }
        return false;
    }
}
