// Stand-in for the platform (see README): a log, written to standard error.
package kd.bos.logging;

public class Log {
    private final String name;

    public Log(String name) {
        this.name = name;
    }

    public void error(String message) {
        System.err.println("ERROR " + name + " " + message);
    }

    public void error(Throwable error) {
        System.err.println("ERROR " + name + " " + error);
    }
}
