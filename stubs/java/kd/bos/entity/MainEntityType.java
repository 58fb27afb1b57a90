// Stand-in for the platform (see README): the type of an entity, with the route of its database.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    /** The route key is the entity's app prefix; the stand-in keeps every table in one database. */
    public String getDBRouteKey() {
        return getName().substring(0, Math.max(0, getName().indexOf('_')));
    }
}
