// Stand-in for Qt for Android's QtActivity (host): not Qt's code. It only loads the app's native
// library, as Qt does before the app's Java classes are used; here that library is the Qt core
// stand-in built from stubs/native.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity
{
    static
    {
        // Loads at class initialization; Qt's QtActivity instead loads its libraries during
        // onCreate.
        System.loadLibrary("shaftalignmentexe");
    }
}
