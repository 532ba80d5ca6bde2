package kd.bos.entity.datamodel;

import kd.bos.entity.MainEntityType;

/** Stand-in for the platform's form data model: the field values of the form. */
public interface IDataModel {
    Object getValue(String key);

    void setValue(String key, Object value);

    MainEntityType getDataEntityType();
}
