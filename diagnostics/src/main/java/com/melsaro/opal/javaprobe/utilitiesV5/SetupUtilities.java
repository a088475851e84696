package com.melsaro.opal.javaprobe.utilitiesV5;

import com.melsaro.opal.javaprobe.setupModule.ServerProxyData;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.JOptionPane;

/**
 * Shared helpers of the setup tools: the run mode (UI, console, silent, help, connectivity test),
 * the setup log and console dialogue, cached editing of the agent's property files, connection
 * checks, files, shortcuts and class loading.
 */
public class SetupUtilities
{
    /** Message types of writeConsoleMessage and displayOkMessage, as JOptionPane numbers them. */
    public static final int INFO_M = JOptionPane.INFORMATION_MESSAGE;
    public static final int ERROR_M = JOptionPane.ERROR_MESSAGE;

    private static final int UI_MODE = 0;
    private static final int CONSOLE_MODE = 1;
    private static final int SILENT_MODE = 2;
    private static final int HELP_MODE = 3;
    private static final int CONNECTIVITY_TEST_MODE = 4;

    private static int mode = UI_MODE;
    private static boolean nonBlock = false;

    private static String globalLog = null;
    private static boolean verboseLogging = false;

    private static PrintStream consoleRecord = null;
    private static BufferedReader consoleInstall = null;
    private static boolean recordFileTrace = false;
    private static BufferedReader consoleIn = null;

    private static final Map<String, LoadedPropertyFile> propertyFiles = new HashMap<String, LoadedPropertyFile>();

    private static final String BANNER = "==============================================================================";
    private static final Pattern USERNAME_PATTERN = Pattern.compile("[a-zA-Z0-9_\\-\\.@]+");
    private static final int MAX_INPUT_LENGTH = 64;

    //
    //   Run modes
    //
    public static void setHelpMode()             { mode = HELP_MODE; }
    public static void setConsoleMode()          { mode = CONSOLE_MODE; }
    public static void setSilentMode()           { mode = SILENT_MODE; }
    public static void setConnectivityTestMode() { mode = CONNECTIVITY_TEST_MODE; }
    public static boolean isHelpMode()             { return mode == HELP_MODE; }
    public static boolean isConsoleMode()          { return mode == CONSOLE_MODE; }
    public static boolean isSilentMode()           { return mode == SILENT_MODE; }
    public static boolean isConnectivityTestMode() { return mode == CONNECTIVITY_TEST_MODE; }
    /** The Swing wizard runs when no other mode was chosen. */
    public static boolean isUIMode()               { return mode == UI_MODE; }

    /**
     * Console input no longer waits for the user: a prompt with nothing typed ahead takes its
     * default.
     */
    public static void setNonBlockOn()
    {
        nonBlock = true;
    }

    /**
     * True on Java 5 and later, which the agent's setup needs.
     */
    public static boolean isV5()
    {
        String version = System.getProperty("java.specification.version", "0");
        try
        {
            if (version.startsWith("1."))
                return Integer.parseInt(version.substring(2)) >= 5;
            return Integer.parseInt(version) >= 5;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }

    //
    //   Log
    //
    public static void setGlobalLog(String logFile)
    {
        globalLog = logFile;
    }

    /** Log messages are also shown on the console. */
    public static void setVerboseLogging(boolean verbose)
    {
        verboseLogging = verbose;
    }

    /**
     * Appends "date [heading] message" to the setup log, and to the console when verbose.
     */
    public static synchronized void logMessage(String heading, String message)
    {
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " [" + heading + "] " + message;
        if (verboseLogging)
            System.out.println(line);
        if (globalLog == null)
            return;
        PrintStream out = null;
        try
        {
            out = new PrintStream(new FileOutputStream(globalLog, true), true, "UTF-8");
            out.println(line);
        }
        catch (IOException e)
        {
            System.err.println("Cannot write to log " + globalLog + ": " + e);
        }
        finally
        {
            if (out != null)
                out.close();
        }
    }

    public static String getStackTrace(Throwable e)
    {
        return InstallWizardLaunch.getStackTrace(e);
    }

    //
    //   Console output
    //
    public static void newStdOut(PrintStream stream)
    {
        System.setOut(stream);
    }

    public static void newStdErr(PrintStream stream)
    {
        System.setErr(stream);
    }

    public static void writeLineToConsole(String text)
    {
        System.out.println(text);
    }

    public static void writeTextToConsole(String text)
    {
        System.out.print(text);
        System.out.flush();
    }

    public static void outputBanner()
    {
        System.out.println(BANNER);
    }

    /**
     * Writes a titled message; an ERROR_M message is marked as an error.
     */
    public static void writeConsoleMessage(String title, String message, int type)
    {
        System.out.println();
        System.out.println((type == ERROR_M ? "ERROR: " : "") + title);
        System.out.println(message);
    }

    /**
     * Shows a message the user acknowledges (a dialog in UI mode, the console otherwise) and logs
     * it.
     */
    public static void displayOkMessage(String message, String title, int type)
    {
        logMessage(title, message);
        displayOkMessageNoLog(message, title, type);
    }

    public static void displayOkMessageNoLog(String message, String title, int type)
    {
        if (isUIMode() && !GraphicsEnvironment.isHeadless())
            JOptionPane.showMessageDialog(null, message, title, type);
        else
            writeConsoleMessage(title, message, type);
    }

    //
    //   Console input
    //
    /** Answers typed on the console are written, one a line, to this file. */
    public static void setConsoleRecordFile(String recordFile) throws IOException
    {
        consoleRecord = new PrintStream(new FileOutputStream(recordFile), true, "UTF-8");
    }

    /** Answers are read, one a line, from this file instead of the console. */
    public static void setConsoleInstallFile(String installFile) throws IOException
    {
        consoleInstall = new BufferedReader(new InputStreamReader(new FileInputStream(installFile), StandardCharsets.UTF_8));
    }

    /** Answers taken from the install file are shown on the console. */
    public static void setRecordFileTrace(boolean trace)
    {
        recordFileTrace = trace;
    }

    public static void closeConsoleRecordFile() throws IOException
    {
        if (consoleRecord != null)
        {
            consoleRecord.close();
            consoleRecord = null;
        }
        if (consoleInstall != null)
        {
            consoleInstall.close();
            consoleInstall = null;
        }
    }

    public static String getConsoleInput(String prompt, String defaultValue)
    {
        return getConsoleInput(null, null, prompt, defaultValue, true, false);
    }

    public static String getConsoleInput(String prompt, String defaultValue, boolean useDefault, boolean hidden)
    {
        return getConsoleInput(null, null, prompt, defaultValue, useDefault, hidden);
    }

    public static String getConsoleInput(String errorMessage, String prompt, String defaultValue, boolean useDefault, boolean hidden)
    {
        return getConsoleInput(null, errorMessage, prompt, defaultValue, useDefault, hidden);
    }

    public static String getConsoleInput(Console console, String prompt, String defaultValue, boolean useDefault, boolean hidden)
    {
        return getConsoleInput(console, null, prompt, defaultValue, useDefault, hidden);
    }

    /**
     * Shows the error message (if any) and the prompt and returns the answer, trimmed. With
     * useDefault the default is shown and an empty answer takes it. A hidden answer is read
     * without echo when a console is given, and never recorded. At the end of input the default is
     * returned when useDefault, otherwise null.
     */
    public static String getConsoleInput(Console console, String errorMessage, String prompt, String defaultValue, boolean useDefault, boolean hidden)
    {
        if (errorMessage != null)
            System.out.println(errorMessage);
        String shownDefault = (useDefault && defaultValue != null && defaultValue.length() > 0 && !hidden) ? " [" + defaultValue + "]" : "";
        System.out.print(prompt + shownDefault + ": ");
        System.out.flush();

        String answer = readAnswer(console, hidden);
        if (answer == null)
        {
            System.out.println();
            return useDefault ? defaultValue : null;
        }
        answer = answer.trim();
        if (answer.length() == 0 && useDefault && defaultValue != null)
            answer = defaultValue;
        if (consoleRecord != null)
            consoleRecord.println(hidden ? "" : answer);
        return answer;
    }

    private static String readAnswer(Console console, boolean hidden)
    {
        try
        {
            if (consoleInstall != null)
            {
                String line = consoleInstall.readLine();
                if (line != null)
                {
                    if (recordFileTrace)
                        System.out.println(hidden ? "" : line);
                    return line;
                }
            }
            if (hidden && console != null)
            {
                char[] secret = console.readPassword();
                return secret == null ? null : new String(secret);
            }
            if (nonBlock && System.in.available() == 0 && (consoleIn == null || !consoleIn.ready()))
                return null;
            if (consoleIn == null)
                consoleIn = new BufferedReader(new InputStreamReader(System.in));
            return consoleIn.readLine();
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /**
     * Asks a yes/no question until it is answered; the default answers an empty line. Returns 0
     * (JOptionPane.YES_OPTION) for yes, 1 for no.
     */
    public static int confirmIt(String message, String title, String def)
    {
        System.out.println();
        System.out.println(title);
        while (true)
        {
            String answer = getConsoleInput(message + " (Y/N)", def, true, false);
            if (answer == null)
                return 1;
            if (isYesAnswer(answer))
                return JOptionPane.YES_OPTION;
            if (isNoAnswer(answer))
                return JOptionPane.NO_OPTION;
        }
    }

    /**
     * Asks a yes/no question until it is answered with y/yes/n/no (any case) and returns the
     * answer; an empty line takes the default.
     */
    public static String getConsoleInputBool(String prompt, String def)
    {
        while (true)
        {
            String answer = getConsoleInput(prompt + " (Y/N)", def, true, false);
            if (answer == null || isYesAnswer(answer) || isNoAnswer(answer))
                return answer == null ? def : answer;
        }
    }

    public static String inputForBool(boolean value)
    {
        return value ? "Y" : "N";
    }

    public static boolean isYesAnswer(String answer)
    {
        return answer != null && (answer.trim().equalsIgnoreCase("y") || answer.trim().equalsIgnoreCase("yes"));
    }

    private static boolean isNoAnswer(String answer)
    {
        return answer != null && (answer.trim().equalsIgnoreCase("n") || answer.trim().equalsIgnoreCase("no"));
    }

    /**
     * Index of the option equal (any case, trimmed) to the selection, or -1.
     */
    public static int getIndexFromSelection(String selection, String[] options)
    {
        if (selection == null || options == null)
            return -1;
        String chosen = selection.trim();
        for (int i = 0; i < options.length; i++)
        {
            if (options[i] != null && options[i].equalsIgnoreCase(chosen))
                return i;
        }
        return -1;
    }

    //
    //   Input checks
    //
    public static boolean isValidPort(String port)
    {
        try
        {
            int value = Integer.parseInt(port.trim());
            return value > 0 && value <= 65535;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public static boolean isNumber(String text)
    {
        try
        {
            Integer.parseInt(text.trim());
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /** Between 1 and 64 characters. */
    public static boolean isValidInputLength(String input)
    {
        return input != null && input.length() > 0 && input.length() <= MAX_INPUT_LENGTH;
    }

    /**
     * A user name is a key of the .htaccess properties file: letters, digits, '_', '-', '.' and
     * '@' only.
     */
    public static boolean isValidUsername(String username)
    {
        return username != null && USERNAME_PATTERN.matcher(username).matches();
    }

    /** A password holds no white space. */
    public static boolean isValidPassword(String password)
    {
        if (password == null || password.length() == 0)
            return false;
        for (int i = 0; i < password.length(); i++)
        {
            if (Character.isWhitespace(password.charAt(i)))
                return false;
        }
        return true;
    }

    //
    //   Cached property files: the text of each file is kept, keyed by file name, and edited in
    //   place so comments and order survive.
    //
    private static class LoadedPropertyFile
    {
        File file;
        List<String> lines = new ArrayList<String>();
        boolean modified = false;
    }

    /**
     * Loads dir/fileName into the cache (again, if already loaded).
     */
    public static void loadPropertyFile(String dir, String fileName) throws IOException
    {
        File file = new File(dir, fileName);
        if (!file.isFile())
            throw new FileNotFoundException(file.getPath());
        LoadedPropertyFile loaded = new LoadedPropertyFile();
        loaded.file = file;
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.ISO_8859_1));
        try
        {
            String line;
            while ((line = in.readLine()) != null)
                loaded.lines.add(line);
        }
        finally
        {
            in.close();
        }
        synchronized (propertyFiles)
        {
            propertyFiles.put(fileName, loaded);
        }
    }

    /**
     * Value of key in dir/fileName, including changes not yet written; the file is loaded into
     * the cache on first use. Throws when the file does not exist.
     */
    public static String getProperty(String dir, String fileName, String key, String defaultValue) throws Exception
    {
        LoadedPropertyFile loaded;
        synchronized (propertyFiles)
        {
            loaded = propertyFiles.get(fileName);
        }
        if (loaded == null)
        {
            loadPropertyFile(dir, fileName);
            synchronized (propertyFiles)
            {
                loaded = propertyFiles.get(fileName);
            }
        }
        Properties properties = new Properties();
        StringBuilder text = new StringBuilder();
        for (String line : loaded.lines)
            text.append(line).append('\n');
        properties.load(new ByteArrayInputStream(text.toString().getBytes(StandardCharsets.ISO_8859_1)));
        return properties.getProperty(key, defaultValue);
    }

    /**
     * Sets key to value in the loaded text of fileName: the first line that sets key is replaced,
     * otherwise a line is added at the end. The file must have been loaded.
     */
    public static void modifyLoadedPropertyFileText(String fileName, String key, String value) throws Exception
    {
        LoadedPropertyFile loaded;
        synchronized (propertyFiles)
        {
            loaded = propertyFiles.get(fileName);
        }
        if (loaded == null)
            throw new IllegalStateException("Property file " + fileName + " is not loaded");
        String newLine = escapeKey(key) + "=" + escapeValue(value == null ? "" : value);
        Pattern keyLine = Pattern.compile("^\\s*" + Pattern.quote(escapeKey(key)) + "\\s*([=:\\s].*)?$");
        for (int i = 0; i < loaded.lines.size(); i++)
        {
            String line = loaded.lines.get(i);
            if (!isContinued(loaded.lines, i) && keyLine.matcher(line).matches())
            {
                int end = i;
                while (end < loaded.lines.size() - 1 && endsWithContinuation(loaded.lines.get(end)))
                    end++;
                for (int k = end; k > i; k--)
                    loaded.lines.remove(k);
                loaded.lines.set(i, newLine);
                loaded.modified = true;
                return;
            }
        }
        loaded.lines.add(newLine);
        loaded.modified = true;
    }

    /**
     * Writes the changed text of fileName back; with createBackup the previous file is kept as
     * fileName.bck. A file not loaded or not changed is left alone.
     */
    public static void writeModifiedPropertyFileText(boolean createBackup, String fileName) throws Exception
    {
        LoadedPropertyFile loaded;
        synchronized (propertyFiles)
        {
            loaded = propertyFiles.get(fileName);
        }
        if (loaded == null || !loaded.modified)
            return;
        if (createBackup && loaded.file.exists())
            copyFile(loaded.file.getPath(), loaded.file.getPath() + ".bck");
        StringBuilder text = new StringBuilder();
        String lf = System.getProperty("line.separator");
        for (String line : loaded.lines)
            text.append(line).append(lf);
        OutputStream out = new FileOutputStream(loaded.file);
        try
        {
            out.write(text.toString().getBytes(StandardCharsets.ISO_8859_1));
        }
        finally
        {
            out.close();
        }
        loaded.modified = false;
        logMessage("Property file", "Saved " + loaded.file.getPath());
    }

    private static boolean isContinued(List<String> lines, int index)
    {
        if (index == 0)
            return false;
        String previous = lines.get(index - 1);
        return !previous.trim().startsWith("#") && !previous.trim().startsWith("!") && endsWithContinuation(previous);
    }

    private static boolean endsWithContinuation(String line)
    {
        int slashes = 0;
        for (int i = line.length() - 1; i >= 0 && line.charAt(i) == '\\'; i--)
            slashes++;
        return slashes % 2 == 1;
    }

    private static String escapeKey(String key)
    {
        StringBuilder out = new StringBuilder();
        for (char c : key.toCharArray())
        {
            if (c == '=' || c == ':' || c == ' ' || c == '\\')
                out.append('\\');
            out.append(c);
        }
        return out.toString();
    }

    private static String escapeValue(String value)
    {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            if (c == '\\')
                out.append("\\\\");
            else if (c == '\n')
                out.append("\\n");
            else if (c == '\r')
                out.append("\\r");
            else if (c == ' ' && i == 0)
                out.append("\\ ");
            else if (c > 0xff)
                out.append(String.format("\\u%04x", (int) c));
            else
                out.append(c);
        }
        return out.toString();
    }

    //
    //   Network
    //
    /** Outcome of an HTTP request: the status code (-1 when no answer came) and the message. */
    public static class HttpResponse
    {
        private final int code;
        private final String response;

        public HttpResponse(int code, String response)
        {
            this.code = code;
            this.response = response;
        }

        public int getCode()
        {
            return code;
        }

        public String getResponse()
        {
            return response;
        }
    }

    public static String createURLString(String protocol, String host, int port)
    {
        return protocol + "://" + host + (port < 0 ? "" : ":" + port);
    }

    public static String createURLString(String protocol, String host, String port)
    {
        return protocol + "://" + host + (port == null || port.trim().length() == 0 ? "" : ":" + port.trim());
    }

    public static HttpResponse checkURL(String url, ServerProxyData proxy)
    {
        return checkURL(url, proxy, null, null);
    }

    /**
     * Sends a GET to url, through the proxy (with its credentials) when given, with basic
     * authentication when a user is given.
     */
    public static HttpResponse checkURL(String url, ServerProxyData proxy, String user, String password)
    {
        HttpURLConnection connection = null;
        try
        {
            URL target = new URL(url);
            if (proxy != null && proxy.getServerName() != null && proxy.getServerName().length() > 0)
            {
                Proxy httpProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.getServerName(), proxy.getPort()));
                connection = (HttpURLConnection) target.openConnection(httpProxy);
                if (proxy.getUsername() != null && proxy.getUsername().length() > 0)
                    connection.setRequestProperty("Proxy-Authorization", basicAuthorization(proxy.getUsername(), proxy.getPassword()));
            }
            else
            {
                connection = (HttpURLConnection) target.openConnection();
            }
            if (user != null)
                connection.setRequestProperty("Authorization", basicAuthorization(user, password));
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(false);
            int code = connection.getResponseCode();
            String message = connection.getResponseMessage();
            return new HttpResponse(code, message == null ? "" : message);
        }
        catch (Exception e)
        {
            return new HttpResponse(-1, e.toString());
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }

    private static String basicAuthorization(String user, String password)
    {
        String pair = user + ":" + (password == null ? "" : password);
        return "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Checks that the server answers at protocol://host:port path; returns null when it does,
     * otherwise the error.
     */
    public static String checkServerConnection(String host, int port, String protocol, ServerProxyData proxy, String path)
    {
        HttpResponse response = checkURL(createURLString(protocol, host, port) + path, proxy);
        if (response.getCode() == -1)
            return response.getResponse();
        if (response.getCode() >= 500)
            return response.getCode() + ": " + response.getResponse();
        return null;
    }

    /**
     * Makes HTTPS connections of this process trust the given certificates besides the JRE's
     * trusted ones.
     */
    public static void trustCertificates(X509Certificate[] certs) throws Exception
    {
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        TrustManagerFactory jreFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        jreFactory.init((KeyStore) null);
        int n = 0;
        for (javax.net.ssl.TrustManager manager : jreFactory.getTrustManagers())
        {
            if (manager instanceof javax.net.ssl.X509TrustManager)
            {
                for (X509Certificate issuer : ((javax.net.ssl.X509TrustManager) manager).getAcceptedIssuers())
                    trusted.setCertificateEntry("jre" + (n++), issuer);
            }
        }
        for (int i = 0; i < certs.length; i++)
            trusted.setCertificateEntry("server" + i, certs[i]);
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, factory.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    /**
     * The agent's documentation folder, docs beside lib.
     */
    public static String getDocumentationMainUrl()
    {
        String jar = getLaunchJarFileName(SetupUtilities.class);
        if (jar == null)
            return new File("docs").getAbsoluteFile().toURI().toString();
        return new File(new File(jar).getParentFile().getParentFile(), "docs").toURI().toString();
    }

    //
    //   Operating system and files
    //
    public static boolean isWindows()
    {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    public static boolean isWin64Arch()
    {
        return System.getProperty("os.arch", "").contains("64") || System.getenv("PROCESSOR_ARCHITEW6432") != null;
    }

    public static String createFilePath(String[] parts)
    {
        StringBuilder path = new StringBuilder();
        for (int i = 0; i < parts.length; i++)
        {
            if (i > 0 && !(path.length() > 0 && path.charAt(path.length() - 1) == File.separatorChar))
                path.append(File.separator);
            path.append(parts[i]);
        }
        return path.toString();
    }

    public static String makeNativePath(String path)
    {
        return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
    }

    /** Replaces every occurrence of find (as plain text). */
    public static String replaceString(String text, String find, String replacement)
    {
        return text.replace(find, replacement);
    }

    public static int indexOfNoCase(String text, String find)
    {
        return text.toLowerCase().indexOf(find.toLowerCase());
    }

    public static String readFromFile(String fileName) throws IOException
    {
        InputStream in = new FileInputStream(fileName);
        try
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        finally
        {
            in.close();
        }
    }

    public static void writeToFile(String fileName, String text) throws IOException
    {
        OutputStream out = new FileOutputStream(fileName);
        try
        {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        finally
        {
            out.close();
        }
    }

    public static void copyFile(String from, String to) throws IOException
    {
        InputStream in = new FileInputStream(from);
        try
        {
            OutputStream out = new FileOutputStream(to);
            try
            {
                in.transferTo(out);
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Runs a command (in workingDir when given); with wait, waits for it and reports whether it
     * exited with 0, otherwise whether it started.
     */
    public static boolean launchProcess(String command, boolean wait, File workingDir)
    {
        try
        {
            Process process = Runtime.getRuntime().exec(command, null, workingDir);
            if (!wait)
                return true;
            process.getOutputStream().close();
            Thread errorDrain = new Thread(() ->
            {
                try
                {
                    process.getErrorStream().transferTo(OutputStream.nullOutputStream());
                }
                catch (IOException e)
                {
                }
            });
            errorDrain.setDaemon(true);
            errorDrain.start();
            process.getInputStream().transferTo(OutputStream.nullOutputStream());
            return process.waitFor() == 0;
        }
        catch (Exception e)
        {
            logMessage("Launch process", command + ": " + e);
            return false;
        }
    }

    /**
     * Writes a desktop entry name.desktop on the user's desktop from the template file, whose
     * @NAME@, @EXEC@, @PATH@ and @ICON@ are replaced.
     */
    public static void createUnixShortcut(String name, String templateFile, String target, String targetDir, String icon) throws IOException
    {
        String template = readFromFile(templateFile);
        String entry = template.replace("@NAME@", name)
                               .replace("@EXEC@", targetDir + File.separator + target)
                               .replace("@PATH@", targetDir)
                               .replace("@ICON@", icon);
        File desktop = new File(System.getProperty("user.home"), "Desktop");
        desktop.mkdirs();
        File shortcut = new File(desktop, name + ".desktop");
        writeToFile(shortcut.getPath(), entry);
        shortcut.setExecutable(true);
    }

    public static void removeUnixShortcut(String name)
    {
        new File(new File(System.getProperty("user.home"), "Desktop"), name + ".desktop").delete();
    }

    private static File windowsProgramsDir()
    {
        String appData = System.getenv("APPDATA");
        if (appData == null)
            appData = System.getProperty("user.home") + File.separator + "AppData" + File.separator + "Roaming";
        return new File(appData, "Microsoft" + File.separator + "Windows" + File.separator + "Start Menu" + File.separator + "Programs");
    }

    /**
     * Makes the start-menu shortcut dir/link open its program minimized (the ShowCommand of the
     * shell link header).
     */
    public static void minimizeWindowsShortcut(String dir, String link) throws IOException
    {
        File shortcut = new File(new File(windowsProgramsDir(), dir), link);
        RandomAccessFile file = new RandomAccessFile(shortcut, "rw");
        try
        {
            if (file.length() < 0x4C || Integer.reverseBytes(file.readInt()) != 0x4C)
                throw new IOException("Not a shell link: " + shortcut);
            file.seek(0x3C);
            file.writeInt(Integer.reverseBytes(7));     // SW_SHOWMINNOACTIVE
        }
        finally
        {
            file.close();
        }
    }

    public static void removeWindowsShortcutDir(String dir)
    {
        deleteTree(new File(windowsProgramsDir(), dir));
    }

    private static void deleteTree(File file)
    {
        File[] children = file.listFiles();
        if (children != null)
        {
            for (File child : children)
                deleteTree(child);
        }
        file.delete();
    }

    //
    //   Class loading
    //
    /**
     * Jar (or class folder) the object's class was loaded from; the object may be a Class.
     */
    public static String getLaunchJarFileName(Object instance)
    {
        try
        {
            Class<?> type = (instance instanceof Class) ? (Class<?>) instance : instance.getClass();
            URL location = type.getProtectionDomain().getCodeSource().getLocation();
            return URLDecoder.decode(location.getFile(), "UTF-8");
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static void executeLaunchClass(boolean isConsoleService, String className, String methodName, Class[] types, Object[] args) throws Exception
    {
        executeLaunchClassThrowsExceptionReturnVal(isConsoleService, className, methodName, types, args);
    }

    /**
     * Loads the class through the context class loader (which sees jars added by
     * loadClassPath/loadJarsFromPath) and calls the method: a static one directly, otherwise on
     * a new instance. Returns its result; its exception is thrown as is.
     */
    public static Object executeLaunchClassThrowsExceptionReturnVal(boolean isConsoleService, String className, String methodName, Class[] types, Object[] args) throws Exception
    {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null)
            loader = SetupUtilities.class.getClassLoader();
        Class<?> type = Class.forName(className, true, loader);
        Method method = type.getMethod(methodName, types);
        Object target = Modifier.isStatic(method.getModifiers()) ? null : type.getDeclaredConstructor().newInstance();
        try
        {
            return method.invoke(target, args);
        }
        catch (InvocationTargetException e)
        {
            Throwable cause = e.getCause();
            if (cause instanceof Exception)
                throw (Exception) cause;
            if (cause instanceof Error)
                throw (Error) cause;
            throw e;
        }
    }

    /**
     * Adds a jar or folder to a URLClassLoader (its protected addURL).
     */
    public static void addFileToCP(String file, URLClassLoader loader) throws Exception
    {
        Method addURL = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
        addURL.setAccessible(true);
        addURL.invoke(loader, new File(file).toURI().toURL());
    }

    /**
     * Makes the folders and jars visible to classes loaded afterwards: they go into a class loader
     * that becomes this thread's context class loader.
     */
    public static void loadClassPath(String[] classPath) throws Exception
    {
        URL[] urls = new URL[classPath.length];
        for (int i = 0; i < classPath.length; i++)
        {
            urls[i] = new File(classPath[i].trim()).toURI().toURL();
            logMessage("Class path", "Added " + urls[i]);
        }
        addToContextClassLoader(urls);
    }

    /**
     * Like loadClassPath for the named jars, each looked up in the folders of jarPath (or taken as
     * given when jarPath is null).
     */
    public static void loadJarsFromPath(String[] jarList, String[] jarPath) throws Exception
    {
        List<URL> urls = new ArrayList<URL>();
        for (String jar : jarList)
        {
            if (jarPath == null)
            {
                urls.add(new File(jar.trim()).toURI().toURL());
                continue;
            }
            for (String dir : jarPath)
            {
                File candidate = new File(dir.trim(), jar.trim());
                if (candidate.exists())
                {
                    urls.add(candidate.toURI().toURL());
                    break;
                }
            }
        }
        for (URL url : urls)
            logMessage("Class path", "Added " + url);
        addToContextClassLoader(urls.toArray(new URL[urls.size()]));
    }

    private static void addToContextClassLoader(URL[] urls)
    {
        ClassLoader parent = Thread.currentThread().getContextClassLoader();
        if (parent == null)
            parent = SetupUtilities.class.getClassLoader();
        Thread.currentThread().setContextClassLoader(new URLClassLoader(urls, parent));
    }

    //
    //   Arguments, strings and collections
    //
    /**
     * Splits raw (white space separated, double quotes group) and adds the words to the list.
     */
    public static void processRawArguments(List<String> argList, String raw)
    {
        Matcher words = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(raw);
        while (words.find())
            argList.add(words.group(1) != null ? words.group(1) : words.group(2));
    }

    public static String makeDelimitString(String[] values, String delimiter)
    {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < values.length; i++)
        {
            if (i > 0)
                out.append(delimiter);
            out.append(values[i]);
        }
        return out.toString();
    }

    public static String[] convertToString(Object[] values)
    {
        String[] out = new String[values.length];
        for (int i = 0; i < values.length; i++)
            out[i] = String.valueOf(values[i]);
        return out;
    }

    /** Whether text matches the regular expression as a whole. */
    public static boolean doesMatch(String text, String regex)
    {
        return text != null && text.matches(regex);
    }

    /** Whether text matches any of the regular expressions; no filters match everything. */
    public static boolean doesMatch(String text, String[] regexes)
    {
        if (regexes == null)
            return true;
        for (String regex : regexes)
        {
            if (doesMatch(text, regex))
                return true;
        }
        return false;
    }

    /**
     * Counts one more occurrence of key and returns its count.
     */
    public static int incrementMap(Map map, Object key)
    {
        Integer count = (Integer) map.get(key);
        int next = (count == null ? 0 : count.intValue()) + 1;
        map.put(key, Integer.valueOf(next));
        return next;
    }

    /**
     * Sorts rows (Object[]) on a column: numbers by value, other cells as text.
     */
    public static void doSort(final boolean ascending, List rows, final int column)
    {
        Collections.sort(rows, new Comparator()
        {
            public int compare(Object a, Object b)
            {
                Object left = ((Object[]) a)[column];
                Object right = ((Object[]) b)[column];
                int result;
                try
                {
                    result = Double.compare(Double.parseDouble(String.valueOf(left)), Double.parseDouble(String.valueOf(right)));
                }
                catch (NumberFormatException e)
                {
                    result = String.valueOf(left).compareTo(String.valueOf(right));
                }
                return ascending ? result : -result;
            }
        });
    }
}
