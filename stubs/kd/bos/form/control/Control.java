package kd.bos.form.control;

/** Stand-in for the platform's form control (the form finds it by its key). */
public class Control {
}
