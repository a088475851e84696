/*
 * Swing file-chooser filter that accepts only directories, so a chooser using it offers folders
 * rather than files; it keeps a reference to the owning panel.
 */
package com.melsaro.opal.javaprobe.jreInstrumenter;

import java.io.File;

import javax.swing.filechooser.FileFilter;

class JREInstrumenterPanelClosure7 extends javax.swing.filechooser.FileFilter {

    private final JREInstrumenterPanel owner;
    
    //Accept all directories.
    public boolean accept(java.io.File f) {
        return f.isDirectory();
    }

    //The description of this filter
    public String getDescription() {
        return null;
    }

    JREInstrumenterPanelClosure7(JREInstrumenterPanel owner) {
        this.owner = owner;
        initialize(owner);
    }

    private final void initialize(JREInstrumenterPanel owner) {
    }

}
