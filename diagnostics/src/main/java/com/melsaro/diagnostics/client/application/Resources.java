package com.melsaro.diagnostics.client.application;

import com.melsaro.diagnostics.client.resources.ResourceManagerKey;
import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;

import java.util.Enumeration;
import java.util.Locale;

import javax.swing.ImageIcon;

/**
 * The client's resources (<code>client/resources/Resource.properties</code>) as an application
 * component.
 */
public class Resources implements IResourceManager, ApplicationElement, SolutionElement {

    private final IResourceManager resources = ResourceManager.getResourceManager(ResourceManagerKey.class);

    public String getFormattedString(String key, String[] parameters) {
        return resources.getFormattedString(key, parameters);
    }

    public ImageIcon getIcon(String iconName) {
        return resources.getIcon(iconName);
    }

    public String getResourceFormattedString(String key, String[] parameterResources) {
        return resources.getResourceFormattedString(key, parameterResources);
    }

    public String getString(String key) {
        return resources.getString(key);
    }

    public void registerChildManager(IResourceManager manager) {
        resources.registerChildManager(manager);
    }

    public void unregisterChildManager(IResourceManager manager) {
        resources.unregisterChildManager(manager);
    }

    public Locale getLocale() {
        return resources.getLocale();
    }

    public Enumeration getAllKeys() {
        return resources.getAllKeys();
    }
}
