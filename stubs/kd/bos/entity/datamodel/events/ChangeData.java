package kd.bos.entity.datamodel.events;

/** Stand-in for the platform's change of one field value: its new value. */
public class ChangeData {
    private final Object newValue;

    public ChangeData(Object newValue) {
        this.newValue = newValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
