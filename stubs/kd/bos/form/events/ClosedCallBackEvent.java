package kd.bos.form.events;

import java.util.EventObject;

/** Stand-in for the platform's event sent to a plug-in when a form it showed closes. */
public class ClosedCallBackEvent extends EventObject {
    public ClosedCallBackEvent(Object source) {
        super(source);
    }
}
