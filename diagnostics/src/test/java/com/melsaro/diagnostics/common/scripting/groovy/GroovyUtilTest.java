package com.melsaro.diagnostics.common.scripting.groovy;

import static org.junit.Assert.assertEquals;

import groovy.lang.GroovyShell;

import org.junit.Test;

public class GroovyUtilTest {

    @Test
    public void escapedTextReadsBackUnchangedInsideAGroovyString() {
        String text = "say \"hi\" to ${user} \\ $x\nnext\tline";
        Object value = new GroovyShell().evaluate("\"" + GroovyUtil.escapeForScriptBinding(text) + "\"");
        assertEquals(text, value.toString());
    }
}
