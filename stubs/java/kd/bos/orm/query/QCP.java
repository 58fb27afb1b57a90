// Stand-in for the platform (see README): comparison operators of filters.
package kd.bos.orm.query;

public class QCP {
    public static final String equals = "=";
}
