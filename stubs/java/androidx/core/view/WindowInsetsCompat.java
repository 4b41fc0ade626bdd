// Replacement for androidx.core's WindowInsetsCompat: not AndroidX's code. Its Type hands on to
// the platform's WindowInsets.Type.
package androidx.core.view;

import android.view.WindowInsets;

public final class WindowInsetsCompat
{
    private WindowInsetsCompat()
    {
    }

    public static final class Type
    {
        private Type()
        {
        }

        public static int statusBars()
        {
            return WindowInsets.Type.statusBars();
        }

        public static int navigationBars()
        {
            return WindowInsets.Type.navigationBars();
        }

        public static int systemGestures()
        {
            return WindowInsets.Type.systemGestures();
        }
    }
}
