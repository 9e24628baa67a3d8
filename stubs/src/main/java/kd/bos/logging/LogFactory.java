// Stand-in of the platform's logger factory: writes to standard error, warnings and errors only.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        return new Log() {
            @Override
            public void info(String message) {
            }

            @Override
            public void info(String message, Throwable t) {
            }

            @Override
            public void error(String message) {
                System.err.println("[" + name + "] ERROR " + message);
            }

            @Override
            public void error(String message, Throwable t) {
                System.err.println("[" + name + "] ERROR " + message + ": " + t);
            }

            @Override
            public void error(Throwable t) {
                System.err.println("[" + name + "] ERROR " + t);
            }

            @Override
            public void warn(String message) {
                System.err.println("[" + name + "] WARN " + message);
            }
        };
    }
}
