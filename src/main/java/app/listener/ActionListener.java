/*
 * Listener contract that accepts a non-null Callback and receives readiness notifications.
 */
package app.listener;

import androidx.annotation.NonNull;

public interface ActionListener {
    void setCallback(@NonNull Callback callback);
    void notifyReady();
}
