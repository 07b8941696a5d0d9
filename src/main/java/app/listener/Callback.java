package app.listener;

/**
 * Handed to an ActionListener through setCallback.
 */
public interface Callback {
}
