/*
 * When the media-unmounted broadcast arrives, shows a short toast and ends the whole process with
 * System.exit(0). Any other action does nothing.
 */
package cn.valvolia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class MyReceiver extends BroadcastReceiver
{
    final static String action_unmount = "android.intent.action.MEDIA_UNMOUNTED";

    @Override
 public void onReceive(Context context, Intent intent)
    {
        if ( intent.getAction().equals(action_unmount) )
        {
            Toast toast = Toast.makeText(context, "存储卡被拔出，创通票暂不可用", Toast.LENGTH_SHORT);
            toast.show();
            System.exit(0);
        }
    }
}
