// Stand-in for the Conceal entity: a name bound into the ciphertext.
package com.facebook.crypto;

public class Entity {
    final String name;

    private Entity(String name) {
        this.name = name;
    }

    public static Entity create(String name) {
        return new Entity(name);
    }
}
