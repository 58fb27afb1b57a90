// Stand-in for the platform (see README): flat queries of the store; each row holds the selected
// fields, a reference as its id.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;
import kd.bos.standin.Store;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = new DynamicObjectCollection(Store.type(entity));
        for (DynamicObject found : Store.select(entity, filters, orderBy, 0)) {
            DynamicObject row = rows.addNew();
            for (String field : fields.split(",")) {
                Object value = Query.value(found, field.trim());
                row.set(field.trim(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        return rows;
    }
}
