/*
 * Describes a JVM that always reports ready and whose only launch argument attaches probeagent.jar
 * from the lib folder under the given probe location.
 */
package com.melsaro.opal.javaprobe.jreInstrumenter;

import java.io.File;
import java.util.ArrayList;

class JDK50
    extends JVM
{

	static final long serialVersionUID = 3906745382850440911L;

	public boolean isReady()
    {
        return true;
    }

  

    public ArrayList getCommandLineArguments(File probeLocation)
    {
        ArrayList arguments = new ArrayList();

        // The quotes are part of the string, so a location of /opt/p on Unix yields
        // "-javaagent:/opt/p/lib/probeagent.jar" with the quotes kept.
        arguments.add("\"-javaagent:" + probeLocation + File.separator
            + "lib" + File.separator
            + "probeagent.jar\"");
  
        return arguments;
    }
    
}
