package cn.valvolia;

import android.app.Activity;

/**
 * Common base of the app's screens. It adds nothing to Activity, so the screens that run as tabs
 * of MainActivity keep the default embedded behaviour: Back and finish are left to each screen.
 */
public class BaseActivity extends Activity
{
}
