package com.melsaro.diagnostics.common.logging.module;

import com.melsaro.diagnostics.common.bootstrap.ServerId;
import com.melsaro.diagnostics.common.loader.AbstractModule;
import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.logging.ILoggerModule;
import com.melsaro.diagnostics.common.logging.LogFactory;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.logging.simple.FileLogger;
import com.melsaro.diagnostics.common.util.DiagProperties;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.ReflectionHelper;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * Installs the process-wide LogFactory as soon as the module is constructed. Logging is then
 * available before initialize runs.
 */
public class LoggerModule extends AbstractModule implements ILoggerModule {
	
	private LogFactory logger;
	private final ILoggingPropertiesOverride override;

	public LoggerModule(DiagProperties properties,ModuleLoader moduleLoader) {
		this(properties,moduleLoader,null);
	}
	
	/**
	 * Create a logger module, overriding the logger properties with the properties provided.
	 * @param properties
	 * @param moduleLoader
	 * @param override - if not null, then this override will be used to override the values in the properties. 
	 */
	public LoggerModule(DiagProperties properties,ModuleLoader moduleLoader,ILoggingPropertiesOverride override) {
		this.override = override;
		// The override field must be assigned before this call, because installLogFactory reads
		// it.
		installLogFactory(properties,moduleLoader);
	}

	@Override
	public void initialize() {
		// The standard streams are redirected before super.initialize so that output from the rest
		// of startup goes through the loggers.
		LoggerManager.redirectStdStreamsToLoggers();
		super.initialize();
		
		// Make sure that the module loader logger and the singleton module logger are the same implementation.
		ModuleLoader moduleLoader = getModuleLoader();
		if (null != moduleLoader) {
			// If installation failed, logger is still null here and is passed on as null.
			moduleLoader.setLogFactory(logger);
		}
		
		setupLoggingPropertyFileWatcher();
	}

	private void setupLoggingPropertyFileWatcher() {
		// The module loader is null-checked here, as in initialize.
		ModuleLoader moduleLoader = getModuleLoader();
		File componentDir = null == moduleLoader ? null : moduleLoader.getInstallDir();
		if (null == componentDir || !componentDir.exists()) {
			return;
		}
		// For example, with server index 0 on Unix this builds "<install
		// dir>/etc0/logging.properties".
		String configFile = componentDir.getAbsolutePath() + LOGGING_PROPERTIES;
		InfrequentLogger.setupLoggingProperyWatcher(configFile);
	}
	
	public void installLogFactory() {
		installLogFactory(getModuleProperties(),getModuleLoader());
	}

	/**
	 * This is final because the constructor calls it. A subclass override would otherwise run
	 * before the subclass is fully built.
	 */
	public final void installLogFactory(DiagProperties properties,ModuleLoader moduleLoader) {
		// If the override is present, allow it to override the logger properties.
		if (null != override) {
			override.overrideProperties(LoggerModule.this,properties);
		}
		
		// Get the name of the logger handler to instantiate.
		String loggerHandlerName = properties.getProperty("handler",FileLogger.class.getName());
		if (null != loggerHandlerName && loggerHandlerName.length() > 0) {
			try {
				Class c = Class.forName(loggerHandlerName);
				// If there is a module loader, then that should indicate an install
				// root directory where certain log files are located.
				File installDir = null;
				if (null != moduleLoader) {
					installDir = moduleLoader.getInstallDir();
				}
				// Constructor arguments are matched by parameter type. installDir may be null when
				// there is no module loader.
				Map<Class,Object> arguments = new HashMap<Class, Object>();
				arguments.put(PropertiesUtil.class,properties);
				arguments.put(File.class,installDir);
				
				logger = (LogFactory)ReflectionHelper.newInstance(c,arguments);
				LoggerManager.installLogFactory(logger);
			}
			catch (InvocationTargetException ite) {
				// The wrapped cause is logged, not the reflection wrapper, so the handler's own
				// failure is visible.
				Throwable t = ite.getTargetException();
				LoggerManager.severe("logger.module",
						"Failed to instantiate the named logger : "+loggerHandlerName,t);
			}
			catch (Exception e) {
				LoggerManager.severe("logger.module",
						"Failed to instantiate the named logger : "+loggerHandlerName,e);
			}
		}
	}
	public LogFactory getLogFactory() {
		return logger;
	}
	/**
	 * This is computed once at class load, so a later change of server index is not picked up.
	 */
	private static final String LOGGING_PROPERTIES = File.separator+"etc"+ServerId.getServerIndex()+File.separator+"logging.properties";
}
