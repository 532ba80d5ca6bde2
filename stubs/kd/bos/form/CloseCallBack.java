package kd.bos.form;

/** Stand-in for the platform's close callback: the plug-in (by class name) told when a shown form closes. */
public class CloseCallBack {
    private final String controllerClassName;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.controllerClassName = plugin.getClass().getName();
        this.actionId = actionId;
    }

    public String getControllerClassName() {
        return controllerClassName;
    }

    public String getActionId() {
        return actionId;
    }
}
