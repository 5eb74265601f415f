package cn.valvolia.main;

import android.app.Activity;

/**
 * Base of Login: a plain Activity, without a tabhost.
 */
public class MainTabActivity extends Activity
{
}
