// Replacement for androidx.core's WindowCompat: not AndroidX's code. Hands on to the platform's
// Window (API 30 and above).
package androidx.core.view;

import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

public final class WindowCompat
{
    private WindowCompat()
    {
    }

    public static void setDecorFitsSystemWindows(Window window, boolean decorFitsSystemWindows)
    {
        window.setDecorFitsSystemWindows(decorFitsSystemWindows);
    }

    /** Null when the window has no insets controller. */
    public static WindowInsetsControllerCompat getInsetsController(Window window, View view)
    {
        WindowInsetsController controller = window.getInsetsController();
        return controller == null ? null : new WindowInsetsControllerCompat(controller);
    }
}
