// Stands in for the host platform: a log that writes to stderr; "{}" marks take the arguments in turn.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String format, Object... args) {
        write("INFO", format, args);
    }

    public void error(String format, Object... args) {
        write("ERROR", format, args);
    }

    public void error(String message, Throwable error) {
        write("ERROR", message);
        error.printStackTrace();
    }

    private void write(String level, String format, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(format, from, at).append(arg);
            from = at + 2;
        }
        System.err.println(level + " " + name + " - " + sb.append(format.substring(from)));
    }
}
