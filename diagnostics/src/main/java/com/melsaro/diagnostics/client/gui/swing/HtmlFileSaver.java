package com.melsaro.diagnostics.client.gui.swing;

import com.melsaro.diagnostics.client.resources.ColorsAndBorders;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.rc.retroweaver.runtime.ClassLiteral;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.io.File;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;

/**
 * A class for displaying the JFileChooser save file dialog.
 * Include commenting elements.
 * 
 */
public class HtmlFileSaver
{
    /**
     * Shared single instance; it is created lazily with no synchronization, so it is meant to be
     * used from one thread.
     */
    private static HtmlFileSaver htmlFileSaver = null;
    private JFileChooser fileChooser = null;
    private JTextArea comments = null;
    private JCheckBox viewHTML = null;
    private static IResourceManager resourceManager = ResourceManager.getResourceManager(ClassLiteral.getClass("com/melsaro/diagnostics/client/resources/ResourceManagerKey"));
	
    /**
     * viewHTMLSelected only takes effect on the first call. Later calls reuse the existing
     * checkbox state but always reset the comments and update the default name.
     */
    public static HtmlFileSaver getInstance(String defaultFileName, boolean viewHTMLSelected)
    {
        if (htmlFileSaver == null) {
                htmlFileSaver = new HtmlFileSaver(viewHTMLSelected);
        }
        htmlFileSaver.setDefaultFileName(defaultFileName);
        htmlFileSaver.clearComments();
        return htmlFileSaver;
    }
	
    private HtmlFileSaver(boolean  viewHTMLSelected)
    {
        // fileChooser is always null at this point in a new instance, so this block always runs.
        if (fileChooser == null) {
                // Instantiate a JFileChooser
                fileChooser = new JFileChooser();
                fileChooser.setDialogTitle(resourceManager.getString("reports.save_html"));
                fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);           
                fileChooser.setFileFilter(new HTMLFilter());
                
                // When saving HTML files, supply some comments option.
                // Also offer a "view HTML" checkbox.
                // add comments panel to standard JFileChooser
                JPanel commentsPanel = new JPanel();
                commentsPanel.setBorder(new TitledBorder(resourceManager.getString("reports.comments")));
                commentsPanel.setLayout(new BorderLayout());
                comments = new JTextArea();
                comments.setFont( ColorsAndBorders.LABEL_FONT);
                comments.setLineWrap(true);
                JScrollPane scrollPane = new JScrollPane(comments);
                scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
                scrollPane.setPreferredSize(new Dimension(200,200));
                commentsPanel.add(scrollPane, BorderLayout.CENTER);
                
                
                viewHTML = new JCheckBox(resourceManager.getString("reports.view_html"));
                viewHTML.setSelected(viewHTMLSelected);

                Box accessoryBox = Box.createVerticalBox();
                accessoryBox.add(commentsPanel);
                accessoryBox.add(viewHTML);

                fileChooser.setAccessory(accessoryBox);                                        			
                
    			// The dialog starts in the temp directory when that property is set and non-empty.
    			String tempDirPath = System.getProperty("java.io.tmpdir");
    			if ((tempDirPath != null) && (tempDirPath.length() > 0))
    			{			
    				File tempDir = new File(tempDirPath);
    				fileChooser.setCurrentDirectory(tempDir);
    			}
        }
    }
	
    public void setDefaultFileName(String defaultFileName)
    {
        // A null or empty name keeps whatever selection the chooser already had.
        if(null != defaultFileName && defaultFileName.length() > 0) {
                fileChooser.setSelectedFile(new File(defaultFileName));
        }
    }
	
    /**
     * Prompt user for file to save. This method will show its own modal GUI dialog window.
     * Make sure to call this method in the Swing Thread. A trailing .htm or .html
     * extension is removed from the chosen file name.
     * 
     * @return The selected File to save or returns null if the user
     * did not select a file.
     */
    public File getFileToSave(Component c)
    {
        File file = null;

        // Any result other than approve, such as cancel or error, leaves file null.
        int returnVal = fileChooser.showSaveDialog(c);
        if(returnVal == JFileChooser.APPROVE_OPTION) {
                file = fileChooser.getSelectedFile();
        }
        
        String htmExtension = new String(".htm");
        String htmlExtension = new String(".html");

        if (file != null)
        {
            // we need to report on the file without the extensions so that the graphic indexing is correct
            // so we remove the extensions if present
            String newName = null;
            String name = file.getName();
            
            // The suffix check is case-sensitive, so ".HTML" is kept. Checking ".htm" first is
            // safe because a name ending in ".html" does not end in ".htm". For example,
            // "report.html" becomes "report".
            if (name.endsWith(htmExtension))
                newName = name.substring(0, name.length() - htmExtension.length());
            
            else if (name.endsWith(htmlExtension))
                newName = name.substring(0, name.length() - htmlExtension.length());
            
            // The name is rebuilt only when a suffix was stripped, otherwise the chosen File
            // object is returned unchanged.
            if (newName != null)    
                file = new File(file.getParent(), newName);  	     
        }    
        
        return file;
    }

    private void clearComments()
    {
        if(comments != null) {
                comments.setText("");
        }
    }
	
    /**
     * Returns an empty string rather than null if the comments area was never built.
     */
    public String getComments()
    {
        if(comments != null) {
                return comments.getText();
        } else {
                return new String("");
        }
    }
	
    public boolean getViewHTML()
    {
        if(viewHTML != null) {
                return viewHTML.isSelected();
        } else {
                return false;
        }
    }
	
    /**
     * Filter accepting directories and HTML files.
     *
     */
    public class HTMLFilter extends FileFilter
    {
        /**
         * Directories are accepted so the user can navigate into them.
         */
        public boolean accept(File f)
        {
            if (f.isDirectory()) {
                return true;
            }

            String extension = getExtension(f);
            // Works because getExtension never returns null.
            if (extension.equals("html") || extension.equals("htm")) {
                return true;
            } else {
                return false;
            }
        }

        public String getDescription()
        {
            return "HTML (.html)";
        }

        /**
         * Returns the lower-cased extension of the file name, or an empty string if there is none.
         */
        private String getExtension(File f)
        {
            String ext = null;
            String s = f.getName();
            int i = s.lastIndexOf('.');

            // A leading dot such as ".htm", or a trailing dot, counts as no extension. For
            // example, "a.HTM" gives "htm".
            if (i > 0 &&  i < s.length() - 1) {
                ext = s.substring(i+1).toLowerCase();
            }
            return (ext != null ? ext : "");
        }
    }
}
