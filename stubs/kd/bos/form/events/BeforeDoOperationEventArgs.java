package kd.bos.form.events;

import java.util.EventObject;

/** Stand-in for the platform's before-operation event; the source is the operation. */
public class BeforeDoOperationEventArgs extends EventObject {
    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }
}
