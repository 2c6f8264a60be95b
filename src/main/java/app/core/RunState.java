package app.core;

/** Where a chained step stands: not run yet, cancelled before it ran, or started. */
public enum RunState {
    NOT_RUN,
    CANCELLED,
    STARTED
}
