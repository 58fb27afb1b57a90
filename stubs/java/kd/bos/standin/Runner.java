// Stand-in for the platform (see README): the runner. It loads a data file, opens a form as the
// platform does, plays the user's actions and prints the form's state as JSON after each.
//
//   Runner FORMID DATAFILE [param:NAME=VALUE ...] [ACTION ...]
package kd.bos.standin;

import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

public class Runner {
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: Runner FORMID DATAFILE [param:NAME=VALUE ...] [ACTION ...]");
            System.exit(2);
        }
        // POI logs through log4j; without a provider it would print a warning among the states.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        Store.load(Paths.get(args[1]));
        Map<String, Object> params = new LinkedHashMap<>();
        int next = 2;
        for (; next < args.length && args[next].startsWith("param:"); next++) {
            String[] param = args[next].substring("param:".length()).split("=", 2);
            params.put(param[0], param.length > 1 ? param[1] : "");
        }
        FormView view = FormView.open(args[0], params);
        System.out.println("== open " + args[0]);
        System.out.println(view.stateJson());
        for (; next < args.length; next++) {
            view.play(args[next]);
            System.out.println("== " + args[next]);
            System.out.println(view.stateJson());
        }
    }
}
