/*
 * Stand-in for python-for-android's PythonActivity, the host activity that runs the app's Python
 * code and can't run here: it only keeps the running instance in mActivity, as the real one does.
 */
package org.kivy.android;

import android.app.Activity;
import android.os.Bundle;

public class PythonActivity extends Activity {

    public static PythonActivity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
    }
}
