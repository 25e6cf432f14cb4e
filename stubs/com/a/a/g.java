/*
 * Stand-in for an obfuscated JSON library's array type; hands on to Gson.
 */
package com.a.a;

import com.google.gson.JsonArray;

public class g {
    final JsonArray array;

    g(JsonArray array) {
        this.array = array;
    }

    /** size */
    public int a() {
        return array.size();
    }

    public j a(int index) {
        return new j(array.get(index));
    }
}
