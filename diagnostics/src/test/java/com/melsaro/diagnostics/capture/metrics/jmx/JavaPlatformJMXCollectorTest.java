package com.melsaro.diagnostics.capture.metrics.jmx;

import com.melsaro.diagnostics.common.metrics.CollectionFailedException;
import com.melsaro.opal.capture.JavaProbe;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs the Java platform collector on this JVM's own MBeans. The collectors log through the
 * probe's log factory, so the probe's loader is started first from an install dir with no modules.
 */
public class JavaPlatformJMXCollectorTest {

    private static final String THREADS = "java.lang:type=Threading.ThreadCount";
    private static final String UPTIME = "java.lang:type=Runtime.Uptime";
    private static final String CLASSES = "java.lang:type=ClassLoading.LoadedClassCount";
    private static final String HEAP = "java.lang:type=Memory.HeapMemoryUsage";
    private static final String NO_MBEAN = "java.lang:type=Nothing.Count";
    private static final String SIZED_COUNT = "jmxtest:type=Sized,*.Count";

    public interface IntSizedMBean {
        int getCount();
        int size(int n);
    }

    public interface StringSizedMBean {
        int getCount();
        int size(String s);
    }

    @BeforeClass
    public static void startProbeLoader() throws IOException {
        File home = Files.createTempDirectory("probe").toFile();
        new File(home, "lib").mkdirs();
        new File(home, "etc").mkdirs();
        new File(home, "lib/probe.jar").createNewFile();
        Files.write(new File(home, "lib/modules.properties").toPath(), "init.module.names=\n".getBytes("ISO-8859-1"));
        new File(home, "etc/common.properties").createNewFile();
        String previous = System.getProperty("mic.install.dir");
        System.setProperty("mic.install.dir", home.getPath());
        try {
            JavaProbe.getLogFactory();
        } finally {
            if (previous == null) {
                System.clearProperty("mic.install.dir");
            } else {
                System.setProperty("mic.install.dir", previous);
            }
        }
    }

    @Test
    public void collectsThisJvmsPlatformMetrics() throws Exception {
        JavaPlatformJMXCollector collector = new JavaPlatformJMXCollector();
        Properties props = new Properties();
        props.setProperty("initialization.delay.seconds", "0");
        String[] names = collector.initialize(props, new String[] {THREADS, UPTIME, CLASSES, HEAP, NO_MBEAN});

        // the composite heap usage is no number and the last name matches no mbean
        List<String> valid = Arrays.asList(names);
        assertEquals(3, valid.size());
        assertTrue(valid.containsAll(Arrays.asList(THREADS, UPTIME, CLASSES)));

        double[] values = new double[names.length];
        collector.collect(values);
        double threads = values[valid.indexOf(THREADS)];
        assertTrue(threads >= 1 && threads <= ManagementFactory.getThreadMXBean().getPeakThreadCount());
        double uptime = values[valid.indexOf(UPTIME)];
        assertTrue(uptime > 0 && uptime <= ManagementFactory.getRuntimeMXBean().getUptime());
        assertTrue(values[valid.indexOf(CLASSES)] > 100);
    }

    @Test
    public void waitsForTheInitializationDelay() throws Exception {
        JavaPlatformJMXCollector collector = new JavaPlatformJMXCollector();
        // the default delay is a second from the collector's creation
        assertNull(collector.initialize(new Properties(), new String[] {THREADS}));
        try {
            collector.collect(new double[1]);
            fail("collected before initialization");
        } catch (CollectionFailedException expected) {
        }
    }

    @Test
    public void collectsWhenAnOperationMatchesOnlyOneOfTheMBeans() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName first = new ObjectName("jmxtest:type=Sized,name=first");
        ObjectName second = new ObjectName("jmxtest:type=Sized,name=second");
        server.registerMBean(new StandardMBean(new IntSizedMBean() {
            public int getCount() { return 3; }
            public int size(int n) { return n; }
        }, IntSizedMBean.class), first);
        server.registerMBean(new StandardMBean(new StringSizedMBean() {
            public int getCount() { return 4; }
            public int size(String s) { return s.length(); }
        }, StringSizedMBean.class), second);
        try {
            JavaPlatformJMXCollector collector = new JavaPlatformJMXCollector();
            Properties props = new Properties();
            props.setProperty("initialization.delay.seconds", "0");
            // the operation's parameter type differs between the two mbeans, so only the count stays
            String[] names = collector.initialize(props, new String[] {SIZED_COUNT, "jmxtest:type=Sized,*.size(1)"});
            assertEquals(Arrays.asList(SIZED_COUNT), Arrays.asList(names));

            double[] values = new double[names.length];
            collector.collect(values);
            assertEquals(7.0, values[0], 0.0);
        } finally {
            server.unregisterMBean(first);
            server.unregisterMBean(second);
        }
    }

    @Test
    public void invokesOperationsWithTheirDeclaredParameterTypes() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("jmxtest:type=IntSized");
        server.registerMBean(new StandardMBean(new IntSizedMBean() {
            public int getCount() { return 3; }
            public int size(int n) { return n; }
        }, IntSizedMBean.class), name);
        try {
            JavaPlatformJMXCollector collector = new JavaPlatformJMXCollector();
            Properties props = new Properties();
            props.setProperty("initialization.delay.seconds", "0");
            // the threading bean also has getThreadCpuTime(long[]), which a configured id cannot fill
            String cpuTime = "java.lang:type=Threading.getThreadCpuTime(" + Thread.currentThread().getId() + ")";
            List<String> names = Arrays.asList(collector.initialize(props, new String[] {"jmxtest:type=IntSized.size(5)", cpuTime}));
            double[] values = new double[names.size()];
            collector.collect(values);
            assertEquals(5.0, values[names.indexOf("jmxtest:type=IntSized.size(5)")], 0.0);
            assertTrue(values[names.indexOf(cpuTime)] > 0);
        } finally {
            server.unregisterMBean(name);
        }
    }
}
