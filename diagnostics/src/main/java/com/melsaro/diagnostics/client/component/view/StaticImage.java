/*
 * Shows a single icon, loaded through Icons by the name set with setImageName, as a label inside
 * the panel. It has no title, and its listener methods do nothing.
 */
package com.melsaro.diagnostics.client.component.view;

import com.melsaro.diagnostics.client.resources.Icons;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class StaticImage extends JPanel implements DiagnosticsView {

    private String imageName;

    public void build() {
        // setImageName must be called before build. Each call to build adds one more label.
        Icon icon = Icons.loadFromResource(imageName);
        add(new JLabel(icon));
    }

    public String getTitle() {
        return null;
    }

    public void createEventListenable() {
    }

    public void addListener(com.melsaro.diagnostics.client.component.view.DiagnosticsView.Listener listener) {
    }

    public void removeListener(com.melsaro.diagnostics.client.component.view.DiagnosticsView.Listener listener) {
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String toXML() {
        return ViewXmlHelper.toXML("StaticImage");
    }
}
