package com.melsaro.diagnostics.client.application;

import com.melsaro.appcritic.web.LoopbackProbe;
import com.melsaro.diagnostics.client.application.navigation.ApplicationNavigator;
import com.melsaro.diagnostics.client.application.navigation.DefaultApplicationNavigator;
import com.melsaro.diagnostics.client.application.navigation.ExternalEnvironment;
import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.client.solution.Solution;

import java.awt.Frame;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * An application starting its solution once the solution has connected to a probe's profiler
 * functions.
 */
public class ApplicationTest {

    private LoopbackProbe probe;
    private Application application;

    @Before
    public void start() throws Exception {
        probe = new LoopbackProbe(new LoopbackProbe.Data());
        application = new Application() {
            protected synchronized void registerEverythingElse() {
                registerIfNeeded(Solution.class, PlainSolution.class);
                registerIfNeeded(ApplicationNavigator.class, DefaultApplicationNavigator.class);
                super.registerEverythingElse();
            }
        };
        application.registerComponentInstance(ExternalEnvironment.class, new ExternalEnvironment() {
            public Frame getFrame() {
                return null;
            }

            public void visitExternalURL(String url) {
            }

            public URL getServerURL() {
                return probe.profilerUrl;
            }

            public void showStatus(String status) {
            }
        });
        application.start();
    }

    @After
    public void stop() throws Exception {
        application.dispose();
        probe.stop();
    }

    @Test
    public void startsItsSolutionOnceConnected() throws Exception {
        ApplicationNavigator navigator = application.getComponentInstance(ApplicationNavigator.class);
        Solution solution = navigator.getDefaultSolution();
        assertNotNull(solution);
        assertNull(navigator.getActiveSolution());

        solution.openInBackground(probe.profilerUrl);
        for (int i = 0; i < 600 && null == navigator.getActiveSolution(); i++) {
            Thread.sleep(50);
        }
        assertSame(solution, navigator.getActiveSolution());
        assertTrue(solution.isStarted());
        // the started solution holds the data source the application's manager opened
        assertNotNull(solution.getComponentInstance(DataSource.class));
    }

    /**
     * A solution with no components of its own.
     */
    public static class PlainSolution extends Solution {
        public PlainSolution(Application application) {
            super(application);
        }

        protected String getResourcePrefix() {
            return "profiler";
        }
    }
}
