package com.facebook.crypto;

/**
 * Replacement (stubs/) for Conceal's Entity: the name bound into each encrypted stream.
 */
public class Entity {

    final String name;

    public Entity(String name) {
        this.name = name;
    }
}
