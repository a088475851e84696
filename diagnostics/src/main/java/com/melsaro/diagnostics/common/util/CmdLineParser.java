package com.melsaro.diagnostics.common.util;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Used to parse a command line string into a list of arguments.  It also returns
 * the list of arguments as an array of Strings, in case that is more useful.
 * 
 * Though it doesn't strictly mimic how plain text is processed in most JVMs, it 
 * comes close enough for our use and allows discrete parsing of commands for different
 * usages.
 * 
 * Java Runtime only accepts a single String for process creation in some
 * overloads instead of a String[]; this class splits such a String into arguments.
 */
public class CmdLineParser {

    /**
     * Delimiters are returned as tokens, so whitespace, quotes and backslashes can be handled one
     * character at a time.
     */
    private static final String _argDelims = " \t\n\r\f\\\"\'";
    private StringTokenizer _st = null;
    private ArrayList<String> _args = new ArrayList<String>();
    private StringBuffer _currentArg = new StringBuffer();
    private String _token = null;
    private String[] _argStrings = new String[]{};

    private void grabQuotedString(String quote) {
        boolean inQuotes = true;
        while (inQuotes && _st.hasMoreTokens()) {
            _token = _st.nextToken(quote);
            if (_token.equals(quote)) {
                // A closing quote preceded by a backslash stays inside the string; the backslash
                // itself is kept in the argument.
                inQuotes = (_currentArg.length() > 0 && _currentArg.charAt(_currentArg.length() - 1) == '\\');
            }
            if (inQuotes) {
                _currentArg.append(_token);
            }
        }
        // A quoted section always ends the current argument, even if it is empty or unterminated.
        _args.add(_currentArg.toString());
        _currentArg.setLength(0);
    }

    public String[] parse(String cmdStr) {
        _st = new StringTokenizer(cmdStr, _argDelims, true);
        _currentArg.setLength(0);
        _args.clear();
        boolean sawEscape = false;
        while (_st.hasMoreTokens()) {
            // The delimiter set is passed again because grabQuotedString switched the tokenizer to
            // the quote character alone.
            _token = _st.nextToken(_argDelims);
            if (sawEscape) {
                _currentArg.append(_token);
                sawEscape = false;
            } else {
                switch (_token.charAt(0)) {
                    case ' ':
                    case '\t':
                    case '\n':
                    case '\r':
                    case '\f':
                        if (_currentArg.length() > 0) {
                            _args.add(_currentArg.toString());
                            _currentArg.setLength(0);
                        }
                        break;
                    case '"':
                    case '\'':
                        if (_currentArg.length() > 0) {
                            _args.add(_currentArg.toString());
                            _currentArg.setLength(0);
                        }
                        grabQuotedString(_token);
                        break;
                    case '\\':
                        // The backslash is kept, and the next token is appended verbatim whatever
                        // it is, including whitespace or a quote.
                        _currentArg.append(_token);
                        sawEscape = true;
                        break;
                    default:
                        _currentArg.append(_token);
                        break;
                }
            }
        }
        if (_currentArg.length() > 0) {
            _args.add(_currentArg.toString());
            _currentArg.setLength(0);
        }
        // Passing the zero-length array makes toArray allocate a correctly sized result. Not
        // thread-safe: parser state lives in instance fields.
        return _args.toArray(_argStrings);
    }

    public void print() {
        for (int i = 0; i < _args.size(); i++) {
            System.out.println("_args[" + i + "] = " + _args.get(i));
        }
    }

    public static void main(String[] args) {
        CmdLineParser clp = new CmdLineParser();
        if (args.length > 0) {
            StringBuilder cmdStr = new StringBuilder(args[0]);
            // rebuild a command string in case this program was run as an application.
            for (int i = 1; i < args.length; i++) {
                cmdStr.append(" " + args[i]);
            }
            System.out.println(cmdStr.toString());
            clp.parse(cmdStr.toString());
            clp.print();
        } else {
            String testStr = "this string \"has an embedded double-quote string\" in it";
            System.out.println("Test string = " + testStr);
            String[] cmdArray = clp.parse(testStr);
            clp.print();
            testStr = "this string 'has an embedded single-quote string' in it";
            System.out.println("Test string = " + testStr);
            cmdArray = clp.parse(testStr);
            clp.print();
            testStr = "this string has an embedded escape char \\ in it";
            System.out.println("Test string = " + testStr);
            cmdArray = clp.parse(testStr);
            clp.print();
            testStr = "this string has an embedded single-quote \\' in it";
            System.out.println("Test string = " + testStr);
            cmdArray = clp.parse(testStr);
            clp.print();
            testStr = "this string has an embedded single-quote \\\" in it";
            System.out.println("Test string = " + testStr);
            cmdArray = clp.parse(testStr);
            clp.print();
            testStr = "this string has an embedded newline \\nin it";
            System.out.println("Test string = " + testStr);
            cmdArray = clp.parse(testStr);
            clp.print();
        }
    }
}
