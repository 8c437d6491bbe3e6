// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/** Keeps the toasts shown; a toast that asks to hide is dropped on the next update. */
public class ToastManager {
    private final List<Toast> shown = new ArrayList<>();
    private double displayTimeMultiplier = 1.0;

    public void addToast(Toast toast) {
        shown.add(toast);
    }

    @Nullable
    public <T extends Toast> T getToast(Class<? extends T> type, Object token) {
        for (Toast toast : shown) {
            if (type.isAssignableFrom(toast.getClass()) && toast.getToken().equals(token)) {
                return type.cast(toast);
            }
        }
        return null;
    }

    public double getNotificationDisplayTimeMultiplier() {
        return displayTimeMultiplier;
    }

    /** Updates every toast at {@code time} (ms) and drops those that ask to hide. */
    public void update(long time) {
        for (Toast toast : List.copyOf(shown)) {
            toast.update(this, time);
        }
        shown.removeIf(toast -> toast.getWantedVisibility() == Toast.Visibility.HIDE);
    }
}
