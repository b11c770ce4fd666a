/*
 * Turns ini text into a key-to-value map, one key=value pair per line. Each line first has its
 * comment removed by removeCommentsFromLine, which walks quote and semicolon positions through
 * findFirstCommentOrQuote so that a ';' inside double quotes is kept. The Reader overload turns
 * any throwable into an empty map, and the File overload falls back to an empty map, so neither
 * returns null.
 */
package com.torrazo.infrastructure.common;

import com.torrazo.utilities.AltFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

class QuartusIniParser {

    static Map<String, String> read(File iniFile) {
        Map<String, String> map = null;
        String iniFileContent = null;
        if (iniFile != null) {
            iniFileContent = AltFile.readFile(iniFile);
        }
        if (iniFileContent != null) {
            map = read(iniFileContent);
        }
        if (map == null) {
            map = new HashMap<String, String>();
        }
        return map;
    }

    static Map<String, String> read(String iniContentAsString) {
        return read(new StringReader(iniContentAsString));
    }

    static Map<String, String> read(Reader reader) {
        Map<String, String> map = new HashMap<String, String>();
        try {
            if (reader != null) {
                BufferedReader bufferedReader = new BufferedReader(reader);
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // Lines shorter than three characters are skipped; three is the shortest
                    // possible pair, such as a=1.
                    if (line.length() >= 3) {
                        line = removeCommentsFromLine(line);
                        // The split is on the first '=', so a value may itself contain '=': a=b=c
                        // gives key a and value b=c.
                        Integer index = line.indexOf("=");
                        if (index.intValue() != -1) {
                            String key = line.substring(0, index.intValue());
                            String value = line.substring(index.intValue() + 1);
                            key = key.trim();
                            value = value.trim();
                            // Pairs with a blank key or a blank value are dropped, and a later
                            // line with the same key overwrites an earlier one.
                            if ((!key.isEmpty()) && (!value.isEmpty())) {
                                map.put(key, value);
                            }
                        }
                    }
                }
            }
        } catch (Throwable th) {
            // A failure partway through discards the pairs already parsed instead of returning a
            // partial map.
            map = new HashMap<String, String>();
        }
        return map;
    }

    static String removeCommentsFromLine(String line) {
        Boolean qStart = false;
        Boolean done = false;
        // For x="a;b";c the scan finds the quote at 2 and opens a quoted span, skips the ';' at 4
        // while inside it, closes the span at 6, then stops at the ';' at 7 and cuts the line to
        // x="a;b".
        Integer currPos = findFirstCommentOrQuote(line);
        while ((!done.booleanValue()) && (currPos.intValue() != -1)) {
            if (line.charAt(currPos.intValue()) == '"') {
                qStart = qStart == false;
                currPos = findFirstCommentOrQuote(line, currPos + 1);
            } else if (qStart.booleanValue()) {
                currPos = findFirstCommentOrQuote(line, currPos + 1);
            } else {
                done = true;
            }
        }
        if (done.booleanValue()) {
            line = line.substring(0, currPos.intValue());
        }
        // A '//' before the first '=' truncates the line there, so that line loses its '=' and is
        // ignored; a '//' after the '=' stays in the value.
        Integer eq_index = line.indexOf('=');
        Integer comment_index = line.indexOf("//");
        if ((comment_index.intValue() != -1) && (comment_index.intValue() < eq_index.intValue())) {
            line = line.substring(0, comment_index.intValue());
        }
        return line;
    }

    static Integer findFirstCommentOrQuote(String s) {
        return findFirstCommentOrQuote(s, 0);
    }

    /**
     * Returns the earlier of the next '"' or ';' at or after fromIndex, or -1 when neither occurs.
     */
    static Integer findFirstCommentOrQuote(String s, Integer fromIndex) {
        Integer quote_index = s.indexOf('"', fromIndex);
        Integer semi_index = s.indexOf(';', fromIndex);

        if (quote_index.intValue() == -1) {
            if (semi_index.intValue() == -1) {
                return -1;
            } else {
                return semi_index;
            }
        } else if (semi_index.intValue() == -1) {
            return quote_index;
        } else {
            if (quote_index.intValue() < semi_index.intValue()) {
                return quote_index;
            } else {
                return semi_index;
            }
        }
    }
}
