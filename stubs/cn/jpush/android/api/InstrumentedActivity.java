package cn.jpush.android.api;

import android.app.Activity;

/**
 * Stand-in for JPush's InstrumentedActivity, a base Activity through which JPush counts app
 * starts; the stand-in counts nothing.
 */
public class InstrumentedActivity extends Activity {
}
