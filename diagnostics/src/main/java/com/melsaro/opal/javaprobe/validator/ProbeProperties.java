package com.melsaro.opal.javaprobe.validator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * The probe's settings (the properties files of its etc folder) and the checks of the setting
 * profiles (etc/defaults/*.settings) against them and each other. Each check adds what it finds
 * wrong to the messages, a tab before each detail line, and answers whether all is well.
 */
public class ProbeProperties
{
    private static final String PROPERTIES_EXTENSION = ".properties";
    private static final String ENABLED_SUFFIX = ".enabled";

    private final File etcDir;

    public ProbeProperties(File etcDir)
    {
        this.etcDir = etcDir;
    }

    /**
     * Every profile must set the same settings.
     */
    public boolean validateSameSettingsNamesExistence(File profileDir, String extension, List<String> messages)
    {
        File[] profiles = listFiles(profileDir, extension);
        Set<String> allNames = new TreeSet<String>();
        List<Properties> loaded = new ArrayList<Properties>();
        for (File profile : profiles)
        {
            Properties settings = load(profile, messages);
            loaded.add(settings);
            allNames.addAll(settings.stringPropertyNames());
        }
        boolean valid = true;
        for (int i = 0; i < profiles.length; i++)
        {
            for (String name : allNames)
            {
                if (!loaded.get(i).containsKey(name))
                {
                    if (valid)
                        messages.add("Settings missing from some profiles:");
                    messages.add("\t" + profiles[i].getName() + ": " + name);
                    valid = false;
                }
            }
        }
        return valid;
    }

    /**
     * The profiles, from the one that enables fewest settings (name.enabled=true) to the one that
     * enables most, must only add enabled settings: what one profile enables, every larger one
     * enables too.
     */
    public boolean validateSettingsTrend(File profileDir, String extension, List<String> messages)
    {
        File[] profiles = listFiles(profileDir, extension);
        final List<Set<String>> enabled = new ArrayList<Set<String>>();
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < profiles.length; i++)
        {
            Properties settings = load(profiles[i], messages);
            Set<String> on = new TreeSet<String>();
            for (String name : settings.stringPropertyNames())
            {
                if (name.endsWith(ENABLED_SUFFIX) && Boolean.parseBoolean(settings.getProperty(name).trim()))
                    on.add(name);
            }
            enabled.add(on);
            order.add(Integer.valueOf(i));
        }
        Collections.sort(order, new Comparator<Integer>()
        {
            public int compare(Integer a, Integer b)
            {
                return enabled.get(a.intValue()).size() - enabled.get(b.intValue()).size();
            }
        });
        boolean valid = true;
        for (int k = 1; k < order.size(); k++)
        {
            int smaller = order.get(k - 1).intValue();
            int larger = order.get(k).intValue();
            for (String name : enabled.get(smaller))
            {
                if (!enabled.get(larger).contains(name))
                {
                    if (valid)
                        messages.add("Settings enabled in a smaller profile but disabled in a larger one:");
                    messages.add("\t" + name + ": enabled in " + profiles[smaller].getName() + ", disabled in " + profiles[larger].getName());
                    valid = false;
                }
            }
        }
        return valid;
    }

    /**
     * A profile may only set settings the probe has, that is settings of its properties files.
     */
    public boolean validateExcludedSettings(File profileDir, List<String> messages)
    {
        Set<String> known = new TreeSet<String>();
        for (File file : listFiles(etcDir, PROPERTIES_EXTENSION))
            known.addAll(load(file, messages).stringPropertyNames());
        boolean valid = true;
        for (File profile : listFiles(profileDir, ".settings"))
        {
            for (String name : new TreeSet<String>(load(profile, messages).stringPropertyNames()))
            {
                if (!known.contains(name))
                {
                    if (valid)
                        messages.add("Settings not known to the probe:");
                    messages.add("\t" + profile.getName() + ": " + name);
                    valid = false;
                }
            }
        }
        return valid;
    }

    private static File[] listFiles(File dir, final String extension)
    {
        File[] files = dir.listFiles(new FileFilter()
        {
            public boolean accept(File file)
            {
                return file.isFile() && file.getName().endsWith(extension);
            }
        });
        if (files == null)
            return new File[0];
        Arrays.sort(files);
        return files;
    }

    private static Properties load(File file, List<String> messages)
    {
        Properties properties = new Properties();
        try
        {
            InputStream in = new FileInputStream(file);
            try
            {
                properties.load(in);
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            messages.add("Cannot read " + file.getName() + ": " + e.getMessage());
        }
        return properties;
    }
}
