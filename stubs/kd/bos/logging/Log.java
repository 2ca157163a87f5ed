// Stand-in for the host platform's kd.bos.logging.Log: a logger taking "{}" placeholders.
package kd.bos.logging;

public interface Log {
    void info(String message, Object... args);

    void error(String message, Object... args);
}
