package kd.bos.form;

import kd.bos.form.control.Control;

/** Stand-in for the platform's form view. */
public interface IFormView {
    void showTipNotification(String message);

    void showTipNotification(String message, int duration);

    void showForm(FormShowParameter parameter);

    void setVisible(Boolean visible, String... keys);

    /** The control with this key, or null. */
    <T extends Control> T getControl(String key);

    void refresh();

    String getPageId();

    FormShowParameter getFormShowParameter();
}
