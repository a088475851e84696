/*
 * Writes an XML document as UTF-8 text to an output stream, starting with the XML declaration.
 * Callers queue attributes with addAttribute or setAttribute, and the next emitStart writes and
 * then discards them, so attributes must be added before the start tag they belong to. emitStart
 * and emitEnd raise and lower level, which sets the indentation, so each emitStart with newline
 * true needs an emitEnd with newline true. The emit overloads write one whole element on a single
 * line, with a type attribute and escaped text.
 */
package com.melsaro.diagnostics.common.util;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class XmlOutput {
    protected static final int DEFAULT_INDENT = 2;
    protected PrintStream ps;
    protected boolean prettyPrinting;
    protected int indentSize;
    /**
     * Current nesting depth, raised by emitStart and lowered by emitEnd.
     */
    protected int level;
    /**
     * Attributes waiting for the next start tag; attribCount tracks how many are pending.
     */
    protected ArrayList<Attribute> attribs;
    protected int attribCount;
    
    public static class Attribute {
        String name;
        String value;
        public Attribute(String aName, String aValue) {
            name = aName;
            value = aValue;
        }
    }

    public XmlOutput(OutputStream anOs) {
        prettyPrinting = true;
        
        indentSize = DEFAULT_INDENT;
        level = 0;
        // Autoflush is off, so output can stay buffered until close; checkError reports write
        // failures that the PrintStream does not throw.
        ps = new PrintStream(anOs, false, StandardCharsets.UTF_8);
        attribCount = 0;
        // The header declares UTF-8, and the stream encodes with UTF-8 to match.
        ps.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        doNewline();
    }
    
    public String normalize(String s) {
        boolean canonical = true;
        StringBuilder str = new StringBuilder();

        // A null input is treated as empty and yields "". Example: a<b & "c" becomes a&lt;b &amp;
        // &quot;c&quot;.
        int len = (s != null) ? s.length() : 0;
        for (int i = 0; i < len; i++) {
            char ch = s.charAt(i);
            switch (ch) {
            case '<': {
                str.append("&lt;");
                break;
            }
            case '>': {
                str.append("&gt;");
                break;
            }
            case '&': {
                str.append("&amp;");
                break;
            }
            case '"': {
                str.append("&quot;");
                break;
            }
            case '\r':
            // CR and LF become character references so they survive attribute-value normalization;
            // "\n" becomes "&#10;".
            case '\n': {
                // A carriage return gives "&#13;" the same way.
                str.append("&#");
                str.append(Integer.toString(ch));
                str.append(';');
                break;
            }
            default: {
                str.append(ch);
            }
            }
        }

        return str.toString();
    }
    
    public boolean checkError() {
        return ps.checkError();
    }
    
    public void close() {
    	ps.close();
    }
    
    public void setPrettyPrinting(boolean b) {
        // pretty printing is always on; the argument is ignored
        prettyPrinting = true;
    }

    public boolean getPrettyPrinting() {
    	return prettyPrinting;
    }
    
    public int getLevel() {
        return level;
    }

    public void setLevel(int aLevel) {
        level = aLevel;
    }

    protected void doIndent() {
        if (prettyPrinting) {
            // With level 3 and the default indent of 2 this prints 6 spaces; a negative level
            // prints none.
            for (int i = 0; i < level * indentSize; i++) {
                ps.print(' ');
            }
        }
    }

    protected void doNewline() {
        if (prettyPrinting) {
        	ps.println();
        }
    }
        
    private String getTypeAttribute(Object ob) {
        if (ob != null) {
            String className = ob.getClass().getName();
            // Any class under java.lang, sub-packages included, keeps just its simple name
            // (java.lang.Integer gives Integer); other classes keep the full name, and null gives
            // "unknown".
            if (className.startsWith("java.lang.")) {
                int index = className.lastIndexOf(".");
                className = className.substring(index+1);
            }
            return className;
        }
        return "unknown";
    }
    
    public void addAttribute(String name, String value) {
        if (attribs == null) {
            attribs = new ArrayList<Attribute>();
        }
        
        attribCount++;
        
        // The list grows only when it holds fewer entries than are pending; otherwise the slot at
        // attribCount - 1 is overwritten.
        if (attribs.size() < attribCount) {
            Attribute attrib = new Attribute(name, value);
            attribs.add(attrib);
        } else {
            Attribute attrib = attribs.get(attribCount-1);
            attrib.name = name;
            attrib.value = value;
        }
    }
    
    public void setAttribute(int index, String name, String value) {
        // With no list or an index past its end the attribute is appended; an index below
        // attribCount inserts it there, shifting the others right, which lets emit put type first.
        if ((attribs == null) || (index > attribs.size()-1)) {
            addAttribute(name, value);
        } else if (index < attribCount) {
            Attribute attrib = new Attribute(name, value);
            attribs.add(index, attrib);
            attribCount++;
        } else {
            Attribute attrib = attribs.get(attribCount);
            attrib.name = name;
            attrib.value = value;
            attribCount++;
        }
    }
    
    private void emitAttribute(String name, String value)
    {
        ps.print(" ");
        ps.print(name);
        ps.print("=\"");
        ps.print(normalize(value));
        ps.print("\"");
    }
    
    public void emitStart(String tag) {
        emitStart(tag, true, false);
    }

    public void emitStart(String tag, boolean newline) {
        emitStart(tag.toCharArray(), newline, false);
    }
    
    public void emitStart(String tag, boolean newline, boolean includeEnd) {
        emitStart(tag.toCharArray(), newline, includeEnd);
    }
    
    public void emitStart(char [] tag, boolean newline, boolean includeEnd) {
        doIndent();
        if (newline) {
        	level++;
        }
        ps.print('<');
        ps.print(tag);

        if (attribCount > 0) {
            for (Attribute attrib : attribs) {
                emitAttribute(attrib.name, attrib.value);
            }
            
            attribCount = 0;
            attribs.clear();
        }

        // includeEnd writes a self-closing tag such as <a x="1" /> and takes back one level.
        if (includeEnd) {
            ps.print(" /");
            level--;
        }
        
        ps.print('>');
        if (newline) {
            doNewline();
        }
    }

    public void emitEnd(String tag) {
        emitEnd(tag.toCharArray(), true);
    }
    
    public void emitEnd(char [] tag, boolean newline) {
        if (newline) {
            // Lowering level before indenting lines the closing tag up with its start tag.
            level--;
            doIndent();
        }
        ps.print("</");
        ps.print(tag);
        ps.print('>');
        doNewline();
    }
    
    public void emit(String tag, int value) {
        String valueStr = Integer.toString(value);
        emit(tag, valueStr, "Integer");
    }
    
    public void emit(String tag, long value) {
        String valueStr = Long.toString(value);
        emit(tag, valueStr, "Long");
    }
    
    public void emit(String tag, double value) {
        String valueStr = Double.toString(value);
        emit(tag, valueStr, "Double");
    }
    
    public void emit(String tag, boolean value) {
    	if (value) {
    		emit(tag, "true", "Boolean");
    	} else {
    		emit(tag, "false", "Boolean");
    	}
    }
    
    public void emit(String tag, String value) {
        emit(tag, value, "String");
    }
    
    public void emit(String tag, Object value) {
        emit(tag, value, getTypeAttribute(value));
    }
    
    /**
     * Example: after addAttribute("unit", "ms"), emit("t", 5) writes <t type="Integer"
     * unit="ms">5</t> at the current indent, since type is inserted at index 0 and the single-line
     * start and end tags leave level unchanged.
     */
    public void emit(String tag, Object value, String typeAttribute) {
        char [] tagChars = tag.toCharArray();
        boolean nullValue = false;

        // A null value is written as the text "null" and gets a type attribute only if one was
        // passed in.
        if (value == null) {
            value = "null";
            nullValue = true;
        }
        
        if (!nullValue && (typeAttribute == null)) {
            typeAttribute = getTypeAttribute(value);
        }
        
        if (typeAttribute != null) {
            setAttribute(0, "type", typeAttribute);
        }
        
        emitStart(tagChars, false, false);
        
        ps.print(normalize(value.toString()));
        
        emitEnd(tagChars, false);
    }
}
