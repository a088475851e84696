package com.melsaro.opal.javaprobe.setupModule;

import com.melsaro.opal.javaprobe.resource.IResourceManager;
import com.melsaro.opal.javaprobe.utilitiesV5.SetupUtilities;
import com.melsaro.opal.javaprobe.validator.ProbeProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;

/**
 * The setup module's snap-in tools, one a command line flag. Each reads its input from
 * "-name value" arguments (and, with the Swing wizard, a dialog), does its job on the agent's
 * install dir and shows the result.
 */
public class SetupModuleSnapins extends SetupModuleSnapinSupport
{
    private static final String TITLE = "Setup Module";

    public SetupModuleSnapins(String[] args, IResourceManager resourceManager)
    {
        initSnapin(!SetupUtilities.isUIMode(), args, resourceManager);
    }

    private static String[] ask(String title, String[] fields, String[] clLine)
    {
        String[] answers = getInput(title, title, 30, fields, clLine, new String[fields.length]);
        return (answers == null || answers[0] == null) ? null : answers;
    }

    private static void report(String title, String text)
    {
        showMessage(text, title, JOptionPane.INFORMATION_MESSAGE);
        exitSnapin();
    }

    /** Does the content match the regular expression (java.util.regex, whole content)? */
    public void regexTestHarnessSnapin()
    {
        String[] in = ask("Regular Expression Test", new String[] {"Regular expression", "Content"}, new String[] {"regex", "content"});
        if (in == null) return;
        String text;
        try
        {
            text = Pattern.compile(in[0]).matcher(in[1]).matches() ? "The content matches the regular expression."
                                                                    : "The content does not match the regular expression.";
        }
        catch (Exception e)
        {
            text = "Invalid regular expression: " + e.getMessage();
        }
        report("Regular Expression Test", text);
    }

    /** Does the content match the agent's expression list (the matcher in lib/common.jar)? */
    public void expressionTestHarnessSnapin()
    {
        String[] in = ask("Expression Test", new String[] {"Expression", "Content"}, new String[] {"expression", "content"});
        if (in == null) return;
        StringBuffer error = new StringBuffer();
        boolean matches = SetupModuleRegexUtility.testRegex(in[0], in[1], error);
        report("Expression Test", error.length() > 0 ? error.toString()
                                  : (matches ? "The content matches the expression." : "The content does not match the expression."));
    }

    /** Lists the instrumentation points ([name] sections) of etc/*.points. */
    public void pointsScannerSnapin()
    {
        StringBuilder text = new StringBuilder();
        Pattern section = Pattern.compile("^\\s*\\[(.+)\\]\\s*$");
        for (File file : etcFiles(".points"))
        {
            List<String> points = new ArrayList<String>();
            for (String line : readLines(file, text))
            {
                Matcher m = section.matcher(line);
                if (m.matches()) points.add(m.group(1));
            }
            text.append(file.getName()).append(": ").append(points.size()).append(" points\n");
            for (String point : points) text.append("\t").append(point).append('\n');
        }
        report("Points Scanner", text.length() == 0 ? "No points files in " + SetupModuleLocations.diagnosticsAgentEtc : text.toString());
    }

    /** Lists the settings whose names match a regular expression, in etc/*.properties and etc/**.settings. */
    public void propertyScannerSnapin()
    {
        String[] in = ask("Property Scanner", new String[] {"Property name (regular expression)"}, new String[] {"property"});
        if (in == null) return;
        StringBuilder text = new StringBuilder();
        Pattern name;
        try
        {
            name = Pattern.compile(in[0]);
        }
        catch (Exception e)
        {
            report("Property Scanner", "Invalid regular expression: " + e.getMessage());
            return;
        }
        List<File> files = etcFiles(".properties");
        files.addAll(etcFiles(".settings"));
        for (File file : files)
        {
            Properties properties = new Properties();
            try
            {
                InputStream stream = new FileInputStream(file);
                try { properties.load(stream); } finally { stream.close(); }
            }
            catch (IOException e)
            {
                text.append(file.getName()).append(": ").append(e).append('\n');
                continue;
            }
            for (String key : new TreeSet<String>(properties.stringPropertyNames()))
            {
                if (name.matcher(key).find())
                    text.append(file.getPath()).append(": ").append(key).append('=').append(properties.getProperty(key)).append('\n');
            }
        }
        report("Property Scanner", text.length() == 0 ? "No setting matches " + in[0] : text.toString());
    }

    /** Lists the points of etc/*.points that carry code snippets (code entries). */
    public void codeSnippetSnapin()
    {
        StringBuilder text = new StringBuilder();
        Pattern section = Pattern.compile("^\\s*\\[(.+)\\]\\s*$");
        Pattern code = Pattern.compile("^\\s*code[^=]*=\\s*(.*)$");
        for (File file : etcFiles(".points"))
        {
            String point = null;
            for (String line : readLines(file, text))
            {
                Matcher m = section.matcher(line);
                if (m.matches()) { point = m.group(1); continue; }
                Matcher c = code.matcher(line);
                if (c.matches()) text.append(file.getName()).append(" [").append(point).append("]: ").append(c.group(1)).append('\n');
            }
        }
        report("Code Snippets", text.length() == 0 ? "No point carries a code snippet." : text.toString());
    }

    /** Checks the setting profiles of etc/defaults against each other and the probe's settings. */
    public void analyzeRulesSnapin()
    {
        File etc = new File(SetupModuleLocations.diagnosticsAgentEtc);
        File defaults = new File(etc, "defaults");
        ProbeProperties probeProperties = new ProbeProperties(etc);
        List<String> messages = new ArrayList<String>();
        boolean valid = probeProperties.validateSameSettingsNamesExistence(defaults, ".settings", messages);
        valid &= probeProperties.validateSettingsTrend(defaults, ".settings", messages);
        valid &= probeProperties.validateExcludedSettings(defaults, messages);
        StringBuilder text = new StringBuilder(valid ? "The setting profiles in " + defaults + " are consistent." : "Problems in " + defaults + ":");
        for (String message : messages) text.append('\n').append(message);
        report("Analyze Rules", text.toString());
    }

    /** Serves lib/probeagent.jar over HTTP so other hosts can fetch the agent, until confirmed. */
    public void loadJavaAgentSnapin()
    {
        StringBuffer error = new StringBuffer();
        String jar = SetupModuleLocations.diagnosticsAgentLib + File.separator + "probeagent.jar";
        String url;
        try
        {
            url = serveUpJar(9999, jar, error);
        }
        catch (Exception e)
        {
            url = null;
            error.append(e.toString());
        }
        if (url == null)
        {
            report("Load Java Agent", "Cannot serve " + jar + ": " + error);
            return;
        }
        confirmMessage("The agent jar is served at " + url + "\nStop serving?", "Load Java Agent", "Y");
        exitSnapin();
    }

    /** Can this host fetch the given URL (for example a served agent jar)? */
    public void accessJavaAgentURLSnapin()
    {
        String[] in = ask("Access Java Agent URL", new String[] {"URL"}, new String[] {"url"});
        if (in == null) return;
        SetupUtilities.HttpResponse response = SetupUtilities.checkURL(in[0], null);
        report("Access Java Agent URL", response.getCode() == -1 ? "Cannot reach " + in[0] + ": " + response.getResponse()
                                                                 : in[0] + " answered " + response.getCode() + " " + response.getResponse());
    }

    /** Lists the classes of the jars and class folders under path, with where each comes from. */
    public void classScannerSnapin(String path)
    {
        Map<String, String> classes = new TreeMap<String, String>();
        StringBuilder errors = new StringBuilder();
        scanClasses(new File(path), null, classes, errors);
        StringBuilder text = new StringBuilder(classes.size() + " classes under " + path + "\n");
        for (Map.Entry<String, String> entry : classes.entrySet())
            text.append(entry.getKey()).append("\t").append(entry.getValue()).append('\n');
        report("Class Scanner", text.append(errors).toString());
    }

    private static void scanClasses(File file, File classRoot, Map<String, String> classes, StringBuilder errors)
    {
        if (file.isDirectory())
        {
            File[] children = file.listFiles();
            if (children == null) return;
            for (File child : children)
                scanClasses(child, classRoot == null ? file : classRoot, classes, errors);
        }
        else if (file.getName().endsWith(".jar"))
        {
            try
            {
                JarFile jar = new JarFile(file);
                try
                {
                    for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();)
                    {
                        String name = entries.nextElement().getName();
                        if (name.endsWith(".class"))
                            classes.put(name.substring(0, name.length() - 6).replace('/', '.'), file.getPath());
                    }
                }
                finally
                {
                    jar.close();
                }
            }
            catch (IOException e)
            {
                errors.append(file).append(": ").append(e).append('\n');
            }
        }
        else if (file.getName().endsWith(".class") && classRoot != null)
        {
            String relative = classRoot.toURI().relativize(file.toURI()).getPath();
            classes.put(relative.substring(0, relative.length() - 6).replace('/', '.'), classRoot.getPath());
        }
    }

    /** Which ports of a range are free to listen on, and which are in use. */
    public void portScannerSnapin()
    {
        String[] in = ask("Port Scanner", new String[] {"First port", "Last port"}, new String[] {"startPort", "endPort"});
        if (in == null) return;
        if (!SetupUtilities.isValidPort(in[0]) || !SetupUtilities.isValidPort(in[1]))
        {
            report("Port Scanner", "Invalid port range " + in[0] + " - " + in[1]);
            return;
        }
        StringBuilder text = new StringBuilder();
        for (int port = Integer.parseInt(in[0].trim()); port <= Integer.parseInt(in[1].trim()); port++)
            text.append(port).append(isOpen(port) ? " free\n" : " in use\n");
        report("Port Scanner", text.toString());
    }

    /** Packs the agent's etc and log folders into snapshot-&lt;time&gt;.zip in the working dir. */
    public void customerSnapshotSnapin()
    {
        File home = new File(SetupModuleLocations.diagnosticsAgentHome);
        File zip = new File(System.getProperty("user.dir"), "snapshot-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".zip");
        try
        {
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
            try
            {
                addToZip(out, new File(SetupModuleLocations.diagnosticsAgentEtc), "etc/");
                addToZip(out, new File(home, "log"), "log/");
            }
            finally
            {
                out.close();
            }
            report("Customer Snapshot", "Created " + zip);
        }
        catch (IOException e)
        {
            report("Customer Snapshot", "Cannot create " + zip + ": " + e);
        }
    }

    private static void addToZip(ZipOutputStream out, File file, String name) throws IOException
    {
        if (file.isDirectory())
        {
            File[] children = file.listFiles();
            if (children == null) return;
            for (File child : children)
                addToZip(out, child, name + child.getName() + (child.isDirectory() ? "/" : ""));
        }
        else if (file.isFile())
        {
            out.putNextEntry(new ZipEntry(name));
            InputStream in = new FileInputStream(file);
            try { in.transferTo(out); } finally { in.close(); }
            out.closeEntry();
        }
    }

    /**
     * Runs main(args) of snapinClass, loaded from the jars (relative to home unless absolute).
     */
    public void loadAndExecuteSnapin(String home, String snapinClass, String[] jars)
    {
        try
        {
            URL[] urls = new URL[jars.length];
            for (int i = 0; i < jars.length; i++)
            {
                File jar = new File(jars[i].trim());
                urls[i] = (jar.isAbsolute() ? jar : new File(home, jars[i].trim())).toURI().toURL();
            }
            ClassLoader loader = new URLClassLoader(urls, getClass().getClassLoader());
            Method main = Class.forName(snapinClass, true, loader).getMethod("main", new Class[] {String[].class});
            main.invoke(null, new Object[] {commandArgs});
            exitSnapin();
        }
        catch (Exception e)
        {
            report("Snap-in", "Cannot run snap-in " + snapinClass + ": " + e);
        }
    }

    /**
     * Counts the classes a -verbose:class listing shows loaded, by where they came from.
     */
    public void analyzeJavaVerboseListing()
    {
        String[] in = ask("Analyze Java Verbose Listing", new String[] {"Listing file"}, new String[] {"verboseFile"});
        if (in == null) return;
        Pattern oldForm = Pattern.compile("\\[Loaded (\\S+) from (.+)\\]");
        Pattern newForm = Pattern.compile("\\[class,load\\s*\\] (\\S+) source: (.+)$");
        Map<String, Integer> bySource = new TreeMap<String, Integer>();
        StringBuilder text = new StringBuilder();
        int total = 0;
        for (String line : readLines(new File(in[0]), text))
        {
            Matcher m = oldForm.matcher(line);
            if (!m.find())
            {
                m = newForm.matcher(line);
                if (!m.find()) continue;
            }
            total++;
            SetupUtilities.incrementMap(bySource, m.group(2).trim());
        }
        text.append(total).append(" classes loaded\n");
        for (Map.Entry<String, Integer> entry : bySource.entrySet())
            text.append(entry.getValue()).append('\t').append(entry.getKey()).append('\n');
        report("Analyze Java Verbose Listing", text.toString());
    }

    private static List<File> etcFiles(String extension)
    {
        List<File> found = new ArrayList<File>();
        collect(new File(SetupModuleLocations.diagnosticsAgentEtc), extension, found);
        return found;
    }

    private static void collect(File dir, String extension, List<File> found)
    {
        File[] children = dir.listFiles();
        if (children == null) return;
        java.util.Arrays.sort(children);
        for (File child : children)
        {
            if (child.isDirectory()) collect(child, extension, found);
            else if (child.getName().endsWith(extension)) found.add(child);
        }
    }

    private static List<String> readLines(File file, StringBuilder errors)
    {
        List<String> lines = new ArrayList<String>();
        try
        {
            BufferedReader in = new BufferedReader(new FileReader(file));
            try
            {
                String line;
                while ((line = in.readLine()) != null) lines.add(line);
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            errors.append(file).append(": ").append(e).append('\n');
        }
        return lines;
    }
}
