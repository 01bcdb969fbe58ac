package app.relay;

/** An item the worker thread ticks every few seconds. */
public interface Ticker {
    void tick();
}
