package app.callback;

import android.view.View;

import androidx.activity.result.ActivityResultCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * kind 23: keeps the content off the system bars; kind 24: fullscreen, the content takes the whole
 * window; kind 25: the result of the notification-permission request.
 */
public final class ValueCallback implements OnApplyWindowInsetsListener, ActivityResultCallback<Boolean> {
    public final int kind;

    public ValueCallback(int kind) {
        this.kind = kind;
    }

    @Override // androidx.core.view.OnApplyWindowInsetsListener
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        if (this.kind == 23) {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        } else {
            view.setPadding(0, 0, 0, 0);
        }
        return insets;
    }

    // Push notifications are shown or not as the user chose; nothing else depends on the answer.
    @Override // androidx.activity.result.ActivityResultCallback
    public final void onActivityResult(Boolean granted) {
    }
}
