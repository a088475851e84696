package com.melsaro.diagnostics.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class JsonHelper {

    /**
     * This static method parses an input string according to simplified
     * JSON parsing rules.
     *
     * @param source String to be parsed.
     * @return parse tree representation of String, where objects are represented
     *         by java Maps, arrays by java object arrays, etc.
     */
    public static Object parse(String source) {
        SimpleJsonParser parser = new SimpleJsonParser(source);
        return parser.parse();
    }

    /**
     * This method will locate the required component within a parsed JSON structure.
     *
     * @param jsonValue Input parsed JSON structure
     * @param path      Path of requested component, with levels separated by colons,
     *                  e.g. "path:to:component" will locate jsonValue[path][to][component]
     * @return String representation of located component
     */

    public static Object extractComponentByPath(Object jsonValue, String path) {
        // The path is split at the first colon. "a:b:c" becomes head "a" with tail "b:c", which is
        // handled by recursion.
        String tail = null;
        int pos = path.indexOf(':');
        if (pos > -1) {
            tail = path.substring(pos + 1);
            path = path.substring(0, pos);
        }
        if (jsonValue instanceof Map) {
            Object extractedValue = ((Map) jsonValue).get(path);
            // A missing key and a key mapped to null both throw.
            if (extractedValue == null)
                throw new RuntimeException("Could not locate '" + path + "'");
            else if (tail != null)
                return extractComponentByPath(extractedValue, tail);
            else
                return extractedValue.toString();
        } else
            throw new RuntimeException("Cannot locate '" + path + "' in " + jsonValue.getClass().getName());
    }

    /**
     * This implementation of JSON parser parses JSON representation
     * of an input string and returns the result as an Object
     * using the following rules:
     * object:
     * "{" is represented by java.util.Map
     * array:
     * "[" is represented by Object[]
     * strings and names
     * are represented by String
     * integers
     * are represented by java.Long
     * true/false
     * are represented by java.Boolean;
     * blanks between tokens are skipped.
     */

    protected static class SimpleJsonParser {

        /**
         * Only the space character counts as blank, so tabs and newlines make parsing fail.
         */
        private static boolean isWhiteSpace(char c) {
            return c == ' ';
        }

        /**
         * Throws StringIndexOutOfBoundsException at end of input rather than a parse error.
         */
        private char nextChar() {
            while (true) {
                char c = source.charAt(++position);
                if (!isWhiteSpace(c)) return c;
            }
        }

        /**
         * This does not skip blanks, so spaces inside strings are kept.
         */
        private char nextCharOrBlank() {
            return source.charAt(++position);
        }

        /**
         * This advances position past blanks but not past the returned character. A space is
         * returned at end of input.
         */
        private char peekChar() {
            while (position < source.length() - 1) {
                char c = source.charAt(position + 1);
                if (!isWhiteSpace(c)) return c;
                ++position;
            }
            return ' ';
        }

        final String source;
        int position;

        SimpleJsonParser(String argument) {
            this.source = argument;
        }

        public Object parse() {
            if (source == null || source.length() == 0) return null;
            // The parser starts at -1 because every read pre-increments.
            position = -1;
            Object result = parseAny();
            while (position < source.length() - 1) {
                if (!isWhiteSpace(source.charAt(++position)))
                    throw new IllegalArgumentException("Partial parsing of only "
                            + position + " characters for a " + source.length() + "-character string");
            }
            return result;
        }

        private Object parseAny() {
            char c = nextChar();
            if (c == '"') {
                return parseString();
            } else if (c == '{') {
                return parseMap();
            } else if (c == '[') {
                return parseArray();
            } else if (c == 'f' || c == 't') {
                return parseBoolean(c);
            } else if (c == '-' || c >= '0' && c <= '9') {
                return parseNumber(c);
            } else
                throw new IllegalArgumentException("Invalid character '" + c + "' at [" + position + ']');
        }


        /**
         * Escapes are not handled; a backslash is kept literally, and the first quote ends the
         * string.
         */
        private String parseString() {
            StringBuilder builder = new StringBuilder();
            while (true) {
                char c = nextCharOrBlank();
                if (c == '"') break;
                builder.append(c);
            }
            return builder.toString();
        }


        /**
         * "{}" parses to an empty map. Keys may be any value, not only strings.
         */
        private Map parseMap() {
            Map result = new HashMap();
            char c = peekChar();
            while (true) {
                if (c == '}') break;
                Object key = parseAny();
                c = nextChar();
                if (c != ':') throw new IllegalArgumentException("Expected ':' at [" + position + ']');
                Object value = parseAny();
                result.put(key, value);
                c = peekChar();
                // This continues to the top of the loop, where '}' breaks out. The nextChar()
                // after the loop then consumes the brace.
                if (c == '}') continue;
                if (c != ',')
                    throw new IllegalArgumentException("Invalid character '" + c + "' at [" + position + ']');
                nextChar();
            }
            nextChar();
            return result;
        }

        private Object[] parseArray() {
            ArrayList list = new ArrayList();
            char c = peekChar();
            while (true) {
                if (c == ']') break;
                Object value = parseAny();
                list.add(value);
                c = peekChar();
                if (c == ']') continue;
                if (c != ',')
                    throw new IllegalArgumentException("Invalid character '" + c + "' at [" + position + ']');
                nextChar();
            }
            nextChar();
            return list.toArray();
        }

        /**
         * The value is accumulated as a negative number so that Long.MIN_VALUE can be parsed. For
         * example "42" goes through -4, then -42, and is then negated to 42. Fractions and
         * exponents are not read, so "1.5" stops at ".".
         */
        private Long parseNumber(char c) {
            long value = 0;
            boolean positive;
            if (c == '-')
                positive = false;
            else {
                positive = true;
                value = -(c - '0');
            }
            while (true) {
                c = peekChar();
                if (c < '0' || c > '9') break;
                value = 10 * value - (c - '0');
                nextChar();
            }
            if (positive) value = -value;
            return new Long(value);
        }

        private Boolean parseBoolean(char c) {
            // Any mismatch falls through to the exception, as does a bare 'f' that is followed by
            // true.
            if (c == 'f' && nextChar() == 'a' && nextChar() == 'l' && nextChar() == 's' && nextChar() == 'e')
                return Boolean.FALSE;
            if (c == 't' && nextChar() == 'r' && nextChar() == 'u' && nextChar() == 'e')
                return Boolean.TRUE;
            else
                throw new IllegalArgumentException("Invalid literal starting with '" + c + "'");
        }


    }

}
