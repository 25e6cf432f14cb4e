/*
 * Stand-in for an obfuscated JSON library's parser, as MainActivityFragment calls it; hands on to Gson.
 */
package com.a.a;

import com.google.gson.JsonParser;

public class n {
    /** parses a JSON text */
    public j a(String json) {
        return new j(JsonParser.parseString(json));
    }
}
