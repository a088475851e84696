package com.melsaro.diagnostics.common.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Pattern;

import org.junit.Test;

public class ExpressionListTest {

    @Test
    public void anyExpressionMustMatchTheWholeText() {
        ExpressionList list = new ExpressionList("jms/.*, !topic/[a-z]+");
        assertTrue(list.containsMatch("jms/queue1"));
        assertTrue(list.containsMatch("topic/prices"));
        assertFalse(list.containsMatch("x-jms/queue1"));
        assertFalse(list.containsMatch("topic/prices2"));
    }

    @Test
    public void badExpressionIsLeftOutAndTheRestStillMatch() {
        assertTrue(ExpressionList.testExpressionList("a[b, c+", "ccc"));
        assertFalse(ExpressionList.testExpressionList("a[b", "a[b"));
    }

    @Test
    public void madeRegexMatchesOnlyTheLiteralText() {
        String regex = Regex.makeRegex("a.b(c)");
        assertTrue(Regex.isRegex(regex));
        Pattern pattern = Regex.createPattern(regex);
        assertTrue(Regex.match("a.b(c)", pattern));
        assertFalse(Regex.match("axb(c)", pattern));
        assertTrue(Regex.makeRegex(regex).equals(regex));
    }
}
