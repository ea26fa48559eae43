/* Stand-in for the host platform's logger: lines on stderr. */
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message) {
        write("INFO", message, null);
    }

    public void info(String format, Object... args) {
        String message = format;
        for (Object arg : args) {
            message = message.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
        }
        write("INFO", message, null);
    }

    public void error(String message) {
        write("ERROR", message, null);
    }

    public void error(Throwable error) {
        write("ERROR", String.valueOf(error), null);
    }

    public void error(String message, Throwable error) {
        write("ERROR", message, error);
    }

    private void write(String level, String message, Throwable error) {
        System.err.println(level + " " + name + " " + message + (error == null ? "" : " " + error));
    }
}
