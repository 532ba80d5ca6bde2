package kd.bos.entity.datamodel.events;

import java.util.EventObject;

/** Stand-in for the platform's field-changed event: the field (getProperty().getName()) and its changes. */
public class PropertyChangedArgs extends EventObject {
    private final Property property;
    private final ChangeData[] changeSet;

    public PropertyChangedArgs(Object source, String propertyName, ChangeData[] changeSet) {
        super(source);
        this.property = new Property(propertyName);
        this.changeSet = changeSet;
    }

    public Property getProperty() {
        return property;
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }

    /** The changed field. */
    public static class Property {
        private final String name;

        Property(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
