// Stand-in for the platform (see README): new ids and queries of business objects.
package kd.bos.orm;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long[] genLongIds(DynamicObjectType type, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            // The type is ignored; the ids of every entity come from Store.nextId.
            ids[i] = Store.nextId();
        }
        return ids;
    }

    public DynamicObjectCollection query(String entity, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(Store.type(entity));
        rows.addAll(Arrays.asList(Store.select(entity, filters, null, 0)));
        return rows;
    }

    public DynamicObjectCollection getByFilter(String entity, QFilter[] filters) {
        return query(entity, filters);
    }
}
