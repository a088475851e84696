package com.melsaro.diagnostics.common.modules.configure.base;

import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.configure.api.IReference;
import com.melsaro.diagnostics.common.util.DiagProperties;
import com.melsaro.diagnostics.common.util.ReflectionHelper;
import com.melsaro.diagnostics.common.util.exceptions.ConfigurationException;

import java.io.File;
import java.io.IOException;

/**
 * reference to entries in a Java properties file on disk
 */
public class JavaPropertyFileReference implements IReference
{
    protected String originalFileName = null;
    protected String key;
    protected String fileName;
    protected DiagProperties properties;

    /**
     * Constructor
     * @param args first parameter is filename, second parameter is key to look for
     * @throws ConfigurationException if unable to find file name or key in args
     */
    public JavaPropertyFileReference(String[] args) throws
        ConfigurationException
    {
        // Reads the file immediately, so construction fails when the file cannot be read.
        load(args);
    }

    protected void load(String[] args) throws ConfigurationException
    {
        // Extra arguments beyond the first two are ignored.
        if (args.length < 2)
        {
            String message =
                    "You must create a JavaPropertyFileReference with two args: arg1 = file name, arg2 = property key. You specified " +
                    args.length + " arguments.";
            // list the arguments that were given
            for (String arg : args)
            {
                // Appends each argument in quotes, e.g. one arg "a" gives "...You specified 1
                // arguments.'a', ".
                message += "'";
                message += arg;
                message += "', ";
            }
            throw new ConfigurationException(message);
        }
        key = args[1];
        fileName = args[0];
        queryLatestProperties();
    }

    /**
     *Set property value.
     *Saves the property file to disk.
     *Preserves any properties already loaded from the file.
     *@param value new property value
     *@throws ConfigurationException if unable to set property
     */
    public void setValue(Object value) throws ConfigurationException
    {
        // Writes into the last loaded copy without reloading first, so changes made to the file
        // since the last read are overwritten on save; a null value throws here.
        properties.setProperty(key, value.toString());
        try
        {
            saveProperties();
        }
        catch (IOException ioException)
        {
            ConfigurationException configException =
                new ConfigurationException(ioException.getMessage());
            // Keeps the IOException as the cause so the stack trace is not lost.
            configException.initCause(ioException);
            throw configException;
        }

    }

    /**
     *Get property value as an object.
     *@return property value as an object
     *@throws ConfigurationException is unable to obtain property value
     */
    public Object getValue() throws ConfigurationException
    {
        // Reloads from disk on every read so external edits to the file are seen; returns null
        // when the key is absent.
        queryLatestProperties();
        return (properties.getProperty(key, null));
    }

    private void queryLatestProperties() throws ConfigurationException
    {
        try
        {
            File file = new File(fileName);
            // A missing file is only warned about; load may still fail and then raises
            // ConfigurationException.
            properties = new DiagProperties(file);
            if (!file.exists())
            {
                LoggerManager.warning(ReflectionHelper.getPackageName(getClass()),
                                      "Property file '" + fileName +"' doesn't exist!");
            }
            properties.load();
        }
        catch (IOException ioe)
        {
            LoggerManager.severe(ReflectionHelper.getPackageName(getClass()),
                                 "Unable to load properties for " + key, ioe);
            throw new ConfigurationException("Unable to read modified property file : " + fileName);
        }

    }


    private void saveProperties() throws IOException
    {
        properties.save();
    }

    /** {@inheritDoc}  */
    public void disable() throws ConfigurationException
    {
        // Removes the key from the file and saves, without rereading the file first.
        properties.remove(key);
        try
        {
            properties.save();
        }
        catch (IOException ioException)
        {
            // Unlike setValue, the IOException is not attached as the cause.
            throw new ConfigurationException(ioException.getMessage());
        }
    }
}
