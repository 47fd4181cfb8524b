/*
 * A special user, holding just a name that can be changed.
 */
package com.telsanix.config;

public class SpecialUser {
    public String name;

    public SpecialUser(String name) {
        this.name = name;
    }
}
