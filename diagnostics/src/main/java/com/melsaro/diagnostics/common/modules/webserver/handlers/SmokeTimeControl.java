/*
 * Serves the "smoketime" component, which lets a request without authentication switch the process
 * clock between system time and a controllable smoke-time hook, adjust that hook, and read the
 * resulting time back as plain text. Its one handler, registered at "/", reads the "action" and
 * "value" parameters, acts on the hook installed in CurrentTimeMillisBridge, and replies with a
 * millisecond value.
 */
package com.melsaro.diagnostics.common.modules.webserver.handlers;

import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.common.util.CurrentTimeMillisBridge;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * Module that provides tools to control the clock time used by the system.
 * 
 * example:
 * http://localhost:8024/smoketime.command?action=set_increment&value=36000000
 */
public class SmokeTimeControl extends AbstractWebServerModule {

    public static final String COMPONENT = "smoketime";

    @Override
    public void initialize(IModule module) {
        super.initialize(module);
    }

    @Override
    public String getComponentName() {
        return COMPONENT;
    }

    @Override
    protected Map getHandlers() {
        // A single handler at "/" serves every path of this module.
        HashMap handlers = new HashMap();
        handlers.put("/", new SmokeTimeControlHandler());
        return handlers;
    }

    @Override
    protected int requiredPrivileges() {
        return SessionData.NO_PRIV;
    }

    @Override
    protected boolean requiresAuthentication() {
        return false;
    }

    private class SmokeTimeControlHandler extends AbstractHandler {
        public SmokeTimeControlHandler() {
        }

        @Override
        public void handle(String pathInContext, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
            CurrentTimeMillisBridge.SystemTimeHook timeHook = CurrentTimeMillisBridge.getSystemTimeHook();
            String actionArg = request.getParameter("action");
            String valueArg = request.getParameter("value");
            // A missing or non-numeric value leaves 0, so "set" with a bad value sets the clock to
            // 0 ms.
            long value = 0;
            if (valueArg != null) {
                try {
                    value = Long.parseLong(valueArg);
                } catch (NumberFormatException nfe) {
                }
            }

            CurrentTimeMillisBridge.SmokeTimeHook smokeTimeHook = null;
            // A hook of any other type, or no hook at all, leaves smokeTimeHook null, and only
            // "on" can then act.
            if (timeHook instanceof CurrentTimeMillisBridge.SmokeTimeHook) {
                smokeTimeHook = (CurrentTimeMillisBridge.SmokeTimeHook) timeHook;
            }

            // "on" always installs a fresh hook, discarding any existing one and its settings; the
            // same request then goes on to report the new hook's time.
            if ("on".equals(actionArg)) {
                smokeTimeHook = new CurrentTimeMillisBridge.SmokeTimeHook();
                CurrentTimeMillisBridge.setSystemTimeHook(smokeTimeHook);
            }

            // currentTime stays null after actions that change the hook (set, set_increment, add,
            // reset) and after unknown or absent actions; those report the hook's current time at
            // the end.
            Long currentTime = null;
            if (smokeTimeHook != null) {
                if ("off".equals(actionArg)) {
                    // "off" removes the hook, so system time is both reported now and used
                    // afterwards.
                    CurrentTimeMillisBridge.setSystemTimeHook(null);
                    currentTime = new Long(System.currentTimeMillis());
                } else if ("set".equals(actionArg)) {
                    smokeTimeHook.setCurrentTimeMillis(value);
                } else if ("set_increment".equals(actionArg)) {
                    smokeTimeHook.setIncrement(value);
                } else if ("add".equals(actionArg)) {
                    smokeTimeHook.add(value);
                } else if ("reset".equals(actionArg)) {
                    smokeTimeHook.reset();
                } else if ("getNoIncrement".equals(actionArg)) {
                    currentTime = new Long(smokeTimeHook.currentTimeMillis());
                } else if ("get".equals(actionArg)) {
                    currentTime = new Long(smokeTimeHook.getCurrentTimeMillisAndIncrement());
                } else if (actionArg != null) {
                    Loggers.WEBSERVER.severe("Unknown command to SmokeTimeControl: " + actionArg);
                }
            } else {
                // With no smoke hook installed, every action other than "on" is ignored and system
                // time is returned.
                currentTime = new Long(System.currentTimeMillis());
            }

            // currentTime is null here only when a hook exists, so smokeTimeHook is non-null on
            // this line.
            if (currentTime == null) {
                currentTime = new Long(smokeTimeHook.currentTimeMillis());
            }
            AbstractWebServerModule.sendTextResponse(String.valueOf(currentTime.longValue()), baseRequest, response);
        }
    }

}
