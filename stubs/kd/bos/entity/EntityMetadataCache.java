package kd.bos.entity;

/** Stand-in for the platform's metadata cache: the type of an entity by name. */
public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String name) {
        return new MainEntityType(name);
    }
}
