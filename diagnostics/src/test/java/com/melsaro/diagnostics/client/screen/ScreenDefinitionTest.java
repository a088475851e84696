package com.melsaro.diagnostics.client.screen;

import com.melsaro.appcritic.web.LoopbackProbe;
import com.melsaro.diagnostics.client.application.Application;
import com.melsaro.diagnostics.client.application.enterprise.EnterpriseApplication;
import com.melsaro.diagnostics.client.application.navigation.ApplicationNavigator;
import com.melsaro.diagnostics.client.application.navigation.ExternalEnvironment;
import com.melsaro.diagnostics.client.feature.Feature;
import com.melsaro.diagnostics.client.feature.FeatureViewType;
import com.melsaro.diagnostics.client.solution.Solution;
import com.melsaro.diagnostics.client.solution.enterprise.MerlinSolution;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.client.xml.ConfigReader;
import com.melsaro.diagnostics.client.xml.XmlUtil;
import com.melsaro.diagnostics.common.data.ScreenData;

import java.awt.Frame;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

/**
 * The enterprise solution's screen factory builds the default screen of every target it knows
 * from the screen XML it maps the target to.
 */
public class ScreenDefinitionTest {

    private LoopbackProbe server;
    private Application application;
    private ScreenFactory factory;
    private Map<Target, String> targetToXml;

    @Before
    public void start() throws Exception {
        // the server's profiler functions, which the client reads to check its connection
        server = new LoopbackProbe(new LoopbackProbe.Data());
        application = new EnterpriseApplication();
        application.registerComponentInstance(ExternalEnvironment.class, new ExternalEnvironment() {
            public Frame getFrame() {
                return null;
            }

            public void visitExternalURL(String url) {
            }

            public URL getServerURL() {
                return server.profilerUrl;
            }

            public void showStatus(String status) {
            }
        });
        application.start();

        ApplicationNavigator navigator = application.getComponentInstance(ApplicationNavigator.class);
        MerlinSolution solution = (MerlinSolution) navigator.getDefaultSolution();
        solution.openInBackground(server.profilerUrl);
        solution.setParameters(new HashMap<String, String>());
        for (int i = 0; i < 600 && solution != navigator.getActiveSolution(); i++) {
            Thread.sleep(50);
        }
        assertSame(solution, navigator.getActiveSolution());
        factory = solution.getComponentInstance(ScreenFactory.class);
        // this server keeps no user screens
        for (int i = 0; i < 600 && !factory.haveScreensBeenRetrieved(); i++) {
            Thread.sleep(50);
        }
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                factory.createScreens(new HashSet<ScreenData>());
            }
        });

        Field locations = ScreenFactory.class.getDeclaredField("targetToXmlLocationMap");
        locations.setAccessible(true);
        targetToXml = (Map<Target, String>) locations.get(null);
        assertFalse(targetToXml.isEmpty());
    }

    @After
    public void stop() throws Exception {
        Solution solution = application.getComponentInstance(ApplicationNavigator.class).getDefaultSolution();
        if (solution.isStarted()) {
            solution.stop();
        }
        server.stop();
    }

    @Test
    public void eachTargetAndEntryPointHasItsScreen() throws Exception {
        for (Target target : targetToXml.keySet()) {
            assertEquals(targetToXml.get(target), target, factory.getScreen(target).getTarget());
        }
        assertEquals(targetToXml.size(), factory.getTargetToScreenMap().size());

        assertEquals(Target.STANDALONE_SUMMARY, factory.getScreen(Target.STANDALONE_ENTRY).getTarget());
        assertEquals(Target.AM_SUMMARY_SCREEN, factory.getScreen(Target.AM_ENTRY).getTarget());
        assertEquals(Target.AD_SUMMARY_SCREEN, factory.getScreen(Target.AD_ENTRY).getTarget());
    }

    @Test
    public void eachScreenShowsTheFeaturesItsXmlDefines() throws Exception {
        XmlUtil xmlUtil = new XmlUtil();
        for (Target target : targetToXml.keySet()) {
            InputStream input = ScreenFactory.class.getResourceAsStream(targetToXml.get(target));
            String xml = new String(input.readAllBytes(), "UTF-8");
            input.close();
            int defined = new ConfigReader(xmlUtil, xml).getScreenRoot().getElementsByTagName("Feature").getLength();

            final Screen screen = factory.getScreen(target);
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    screen.activate();
                    screen.getFeatureView(FeatureViewType.PRIMARY).getView();
                }
            });
            int shown = 0;
            for (Iterator<Feature> features = screen.getFeatures(); features.hasNext(); features.next()) {
                shown++;
            }
            assertEquals(targetToXml.get(target), defined, shown);
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    screen.deactivate();
                }
            });
        }
    }
}
