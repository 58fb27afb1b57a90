// Stand-in for the platform (see README): loads business objects of the store. Every object is
// loaded whole, as a copy; a load by id that finds nothing gives null.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class BusinessDataServiceHelper {
    /**
     * The fields argument is ignored, so whole objects load, while the platform loads only the
     * listed properties.
     */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return Store.select(entity, filters, null, 0);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        return Store.select(entity, filters, orderBy, 0);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return Store.select(entity, filters, orderBy, top);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject found = Store.find(entity, pk);
        return found == null ? null : Store.copy(found);
    }

    public static DynamicObject loadSingle(Object pk, MainEntityType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject[] found = Store.select(entity, filters, null, 1);
        return found.length > 0 ? found[0] : null;
    }

    /**
     * No cache is read; this is the same load as loadSingle.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, "", filters);
    }
}
