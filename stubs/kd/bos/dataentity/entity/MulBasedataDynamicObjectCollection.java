package kd.bos.dataentity.entity;

/**
 * Stand-in for the platform's multi-basedata value: a list of rows, each holding the referenced
 * object under "fbasedataid".
 */
public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
}
