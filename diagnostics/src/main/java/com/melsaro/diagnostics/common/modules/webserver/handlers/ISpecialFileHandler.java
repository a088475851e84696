/*
 * Lists specific files and maps a given file to a Resource.
 */
package com.melsaro.diagnostics.common.modules.webserver.handlers;

import java.io.File;

import org.eclipse.jetty.util.resource.Resource;

public interface ISpecialFileHandler {
    
    File[] getSpecialFiles();
    
    Resource getResource(final File file);
}
