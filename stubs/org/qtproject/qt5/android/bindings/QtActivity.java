// Stand-in for Qt's Android binding (Qt 5's QtActivity), which no registry serves: on a device it loads
// the app's C++ side; here it is a plain Activity so that MainActivity runs under Robolectric.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
