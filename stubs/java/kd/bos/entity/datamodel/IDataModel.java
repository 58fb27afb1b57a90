// Stand-in for the platform (see README): the data model of a form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    Object getValue(String name);

    Object getValue(String name, int row);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int row);

    DynamicObjectCollection getEntryEntity(String entry);

    DynamicObject getEntryRowEntity(String entry, int row);

    int getEntryCurrentRowIndex(String entry);

    int createNewEntryRow(String entry);

    void batchCreateNewEntryRow(String entry, int count);

    void deleteEntryData(String entry);

    void updateEntryCache(DynamicObjectCollection entry);

    void beginInit();

    void endInit();

    MainEntityType getDataEntityType();

    DynamicObject getDataEntity();
}
