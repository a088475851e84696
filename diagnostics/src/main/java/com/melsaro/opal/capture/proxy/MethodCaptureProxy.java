/*
 * Forwards method entry and exit, discovery, exception and log events to an IMethodCapture agent,
 * which getModuleObject supplies once when the class initializes. Each forwarding method first
 * checks the agent; without one it does nothing, returns null, or returns true for
 * applicationDiscovered. The afterInvocation overloads accept every return type, and any primitive
 * value reaches the agent as null. Two helpers render a throwable, or its saved lines, as text.
 */
package com.melsaro.opal.capture.proxy;

import com.melsaro.opal.capture.JavaProbe;
import com.melsaro.opal.capture.api.IMethodSignature;
import com.melsaro.opal.capture.api.ISnippetFields;

import java.io.PrintWriter;
import java.io.StringWriter;

public class MethodCaptureProxy extends AnyProxy {

    static {
        // Acquire the method capture implementation as soon as this class is initialized.
        acquireImplementation();
    }
    
    /**
     * Looks the agent up under the keys capture and methodCapture and clears captureAgentChanged
     * on success. A failed lookup or a wrong type is logged and leaves agent null. The method is
     * private and called only from the static initializer, so it never retries.
     */
    private synchronized static void acquireImplementation() {
        try {
            agent = (IMethodCapture) getModuleObject("capture","methodCapture");
            // reset flag
            captureAgentChanged = false;
        }
        catch (Throwable t) {
			JavaProbe.getLog("capture.proxy").severe("Error acquiring proxy implementation",t);
        }
    }
    
    /**
     * Has no initializer, so the value the earlier static block stores is kept; an initializer
     * here would run after that block and overwrite it.
     */
    private static IMethodCapture agent;
    /**
     * Its initializer runs after the static block, so the flag is false once the class is
     * initialized.
     */
    public static boolean captureAgentChanged = false; // used as flag

    /**
     * The agent receives signature, callee, argument, location, an order that differs from this
     * method's parameters. The result is null when no agent is set.
     */
    public static Object beforeInvocation(String argument,IMethodSignature args, Object callee, Location location) {
        if(agent == null) return null;
        return agent.beforeInvocation(args,callee,argument,location);
    }

    /**
     * Same as above, but it also hands over the thread-local context through the agent's
     * five-argument overload.
     */
    public static Object beforeInvocation(String argument,IMethodSignature args, Object callee, Location location, IThreadLocalContext threadLocalContext) {
        if(agent == null) return null;
        return agent.beforeInvocation(args,callee,argument,location,threadLocalContext);
    }

    /**
     * Each of these fills an omitted argument, signature or callee with null and calls the
     * four-argument form; for example, beforeInvocation(loc) becomes beforeInvocation(null, null,
     * null, loc).
     */
    public static Object beforeInvocation(IMethodSignature args, Object callee, Location location) {return beforeInvocation(null,args,callee,location);}
    public static Object beforeInvocation(String arg,IMethodSignature args, Location location) {return beforeInvocation(arg,args,null,location);}
    public static Object beforeInvocation(IMethodSignature args, Location location) {return beforeInvocation(null,args,null,location);}
    public static Object beforeInvocation(String argument,Object callee, Location location) {return beforeInvocation(argument,null,callee,location);}
    public static Object beforeInvocation(Object callee, Location location) {return beforeInvocation(null,null,callee,location);}
    public static Object beforeInvocation(String argument,Location location) {return beforeInvocation(argument,null,null,location);}
    public static Object beforeInvocation(Location location) {return beforeInvocation(null,null,null,location);}

    public static void afterInvocation(ISnippetFields fields, Object ret, Object entry, Throwable t) {
        if(agent == null) return;
        agent.afterInvocation(fields,ret,entry,t);
    }

    /**
     * The primitive-return overloads, double through char, discard the value and pass null as the
     * return.
     */
    public static void afterInvocation(ISnippetFields fields, double ret, Object entry, Throwable t) {
        if(agent == null) return;
        agent.afterInvocation(fields,null,entry,t);
    }
    public static void afterInvocation(ISnippetFields fields, float ret, Object entry, Throwable t) {
        if(agent == null) return;
        agent.afterInvocation(fields,null,entry,t);
    }
    public static void afterInvocation(ISnippetFields fields, long ret, Object entry, Throwable t) {
        if(agent == null) return;
        agent.afterInvocation(fields,null,entry,t);
    }
    public static void afterInvocation(ISnippetFields fields, int ret, Object entry, Throwable t) {
        if(agent == null) return;
        agent.afterInvocation(fields,null,entry,t);
    }
    public static void afterInvocation(ISnippetFields fields, short ret, Object entry, Throwable t) {
        if(agent == null) return;
        agent.afterInvocation(fields,null,entry,t);
    }
    public static void afterInvocation(ISnippetFields fields, byte ret, Object entry, Throwable t) {
        if(agent == null) return;
        agent.afterInvocation(fields,null,entry,t);
    }
    public static void afterInvocation(ISnippetFields fields, boolean ret, Object entry, Throwable t) {
        if(agent == null) return;
        agent.afterInvocation(fields,null,entry,t);
    }
    public static void afterInvocation(ISnippetFields fields, char ret, Object entry, Throwable t) {
        if(agent == null) return;
        agent.afterInvocation(fields,null,entry,t);
    }

    /**
     * These pass null fields and keep the throwable.
     */
    public static void afterInvocation(Object ret, Object entry, Throwable t) {afterInvocation(null,ret,entry,t);}
    public static void afterInvocation(double ret, Object entry, Throwable t) {afterInvocation(null,null,entry,t);}
    public static void afterInvocation(float ret, Object entry, Throwable t) {afterInvocation(null,null,entry,t);}
    public static void afterInvocation(long ret, Object entry, Throwable t) {afterInvocation(null,null,entry,t);}
    public static void afterInvocation(int ret, Object entry, Throwable t) {afterInvocation(null,null,entry,t);}
    public static void afterInvocation(short ret, Object entry, Throwable t) {afterInvocation(null,null,entry,t);}
    public static void afterInvocation(byte ret, Object entry, Throwable t) {afterInvocation(null,null,entry,t);}
    public static void afterInvocation(boolean ret, Object entry, Throwable t) {afterInvocation(null,null,entry,t);}
    public static void afterInvocation(char ret, Object entry, Throwable t) {afterInvocation(null,null,entry,t);}

    /**
     * These pass null for the throwable.
     */
    public static void afterInvocation(ISnippetFields fields, Object ret, Object entry) {afterInvocation(fields,ret,entry,null);}
    public static void afterInvocation(ISnippetFields fields, double ret, Object entry) {afterInvocation(fields,null,entry,null);}
    public static void afterInvocation(ISnippetFields fields, float ret, Object entry) {afterInvocation(fields,null,entry,null);}
    public static void afterInvocation(ISnippetFields fields, long ret, Object entry) {afterInvocation(fields,null,entry,null);}
    public static void afterInvocation(ISnippetFields fields, int ret, Object entry) {afterInvocation(fields,null,entry,null);}
    public static void afterInvocation(ISnippetFields fields, short ret, Object entry) {afterInvocation(fields,null,entry,null);}
    public static void afterInvocation(ISnippetFields fields, byte ret, Object entry) {afterInvocation(fields,null,entry,null);}
    public static void afterInvocation(ISnippetFields fields, boolean ret, Object entry) {afterInvocation(fields,null,entry,null);}
    public static void afterInvocation(ISnippetFields fields, char ret, Object entry) {afterInvocation(fields,null,entry,null);}

    /**
     * These pass null for both fields and throwable.
     */
    public static void afterInvocation(Object ret, Object entry) {afterInvocation(null,ret,entry,null);}
    public static void afterInvocation(double ret, Object entry) {afterInvocation(null,null,entry,null);}
    public static void afterInvocation(float ret, Object entry) {afterInvocation(null,null,entry,null);}
    public static void afterInvocation(long ret, Object entry) {afterInvocation(null,null,entry,null);}
    public static void afterInvocation(int ret, Object entry) {afterInvocation(null,null,entry,null);}
    public static void afterInvocation(short ret, Object entry) {afterInvocation(null,null,entry,null);}
    public static void afterInvocation(byte ret, Object entry) {afterInvocation(null,null,entry,null);}
    public static void afterInvocation(boolean ret, Object entry) {afterInvocation(null,null,entry,null);}
    public static void afterInvocation(char ret, Object entry) {afterInvocation(null,null,entry,null);}

    /**
     * The throwable comes first here; the return value and fields are null.
     */
    public static void afterInvocation(Throwable t, Object entry) {afterInvocation(null,null,entry,t);}

    /**
     * Renders the stack trace, as printStackTrace writes it, into a String; a null throwable
     * yields null.
     */
    public static String getThrowableString(Throwable throwable) {
        if (throwable == null)
            return null;
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * Appends a newline after each line, so {"a","b"} gives "a\nb\n"; a null array yields an empty
     * string, and a null entry appears as the text null.
     */
    public static String getThrowableString(String[] throwableRep) {
        if (throwableRep == null)
            return "";
        StringBuffer result = new StringBuffer();
        for (String line : throwableRep) {
            result.append(line).append("\n");
        }
        return result.toString();
    }

    public static boolean applicationDiscovered() {
        if(agent == null) return true;
        return agent.applicationDiscovered();
    }

    /**
     * Skipped when the agent or the path is null.
     */
    public static void discover(String path, Location location) {
        if(agent == null || path == null) return;
        agent.discover(path,location);
    }
    
    /**
     * Skipped when the agent or the application name is null; a null version is passed on. The
     * agent's overload takes location first.
     */
    public static void discover(String appName, String appVersion,Location location) {
        if(agent == null || appName == null) return;
        agent.discover(location, appName,appVersion);
    }

    public static void exception(Location location, String code, String description, String details) {
        if(agent == null) return;
        agent.exception(location,code,description,details);
    }

    /**
     * All seven values are passed on in the same order.
     */
    public static void log(IThreadLocalContext threadLocalContext, Location location, String loggerName, String level,String message, Throwable exception, String stack) {
        if(agent == null) return;
        agent.log(threadLocalContext,location,loggerName,level,message,exception,stack);
    }
}
