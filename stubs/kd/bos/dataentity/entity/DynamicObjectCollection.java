package kd.bos.dataentity.entity;

import java.util.ArrayList;

/** Stand-in for the platform's DynamicObjectCollection: a list of rows (an entry collection, or query rows). */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
