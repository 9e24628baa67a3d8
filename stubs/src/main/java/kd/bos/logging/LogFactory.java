// Stand-in of the platform's logger factory: writes errors to standard error.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        return new Log() {
            // This stub discards info messages, whereas the platform's logger writes them.
            @Override
            public void info(String message) {
            }

            @Override
            public void error(String message) {
                System.err.println("[" + name + "] ERROR " + message);
            }

            @Override
            public void error(String message, Throwable t) {
                System.err.println("[" + name + "] ERROR " + message + ": " + t);
            }
        };
    }
}
