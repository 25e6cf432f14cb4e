/*
 * Stand-in for an obfuscated JSON library's element (and object) type; hands on to Gson.
 */
package com.a.a;

import com.google.gson.JsonElement;

public class j {
    final JsonElement element;

    j(JsonElement element) {
        this.element = element;
    }

    /** as array */
    public g i() {
        return new g(element.getAsJsonArray());
    }

    /** as object */
    public j h() {
        return new j(element.getAsJsonObject());
    }

    /** member of an object */
    public j a(String name) {
        return new j(element.getAsJsonObject().get(name));
    }

    /** as string */
    public String c() {
        return element.getAsString();
    }

    /** as int */
    public int f() {
        return element.getAsInt();
    }
}
