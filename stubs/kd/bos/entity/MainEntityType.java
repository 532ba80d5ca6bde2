package kd.bos.entity;

import java.io.Serializable;

/** Stand-in for the platform's entity type: its name. */
public class MainEntityType implements Serializable {
    private final String name;

    public MainEntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
