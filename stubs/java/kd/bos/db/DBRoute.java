// Stand-in for the platform (see README): the route to a database; the stand-in has one.
package kd.bos.db;

public class DBRoute {
    public DBRoute(String routeKey) {
    }
}
