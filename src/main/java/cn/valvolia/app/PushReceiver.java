/*
 * Handles push broadcasts with action code 10001. It reads the byte payload as text, pulls a
 * numeric newsid out of it as JSON and opens that article. If the application's m_router is set,
 * NewsViewActivity is started directly. Otherwise Welcome is started with the id, and Welcome
 * alone is started when parsing fails.
 */
package cn.valvolia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.valvolia.main.Welcome;
import cn.valvolia.news.NewsViewActivity;

import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle bundle = intent.getExtras();

        // The action is read twice from the same extras. A missing key yields 0, which falls to
        // the default branch and is ignored.
        Log.d("GetuiSdkDemo", "onReceive() action=" + bundle.getInt("action"));
        switch (bundle.getInt("action")) {
            // 透传消息
            case 10001:
                byte[] payload = bundle.getByteArray("payload");
                if (payload != null) {
                    // The payload is decoded with the platform default charset. A payload without
                    // the text newsid is dropped with no action.
                    String data = new String(payload);
                    MyApplication myapp = (MyApplication)context.getApplicationContext();


                    if(!data.contains("newsid")) {
                    } else {
                        long newsid;

                        try {
                            JSONObject json = new JSONObject(data);
                            // newsid is read as a string and then parsed, so a non-numeric value
                            // or invalid JSON throws into the catch below.
                            newsid = Long.parseLong(json.getString("newsid"));
                            if (myapp.m_router != null) {
                                Intent intent4 = new Intent(context, NewsViewActivity.class);
                                intent4.putExtra("newsid", newsid);
                                intent4.putExtra("type", "");
                                intent4.putExtra("place", "");
                                intent4.putExtra("department", "");
                                intent4.putExtra("province", "");
                                intent4.putExtra("city", "");
                                intent4.putExtra("topnews", "y");
                                // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is
                                // not an activity.
                                intent4.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent4);
                            } else {
                                Intent intent3 = new Intent(context,Welcome.class);
                                intent3.putExtra("pushnewid", newsid);
                                intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent3);
                            }
                        } catch (Exception e) {
                            if(myapp.m_router == null) {
                                Intent intent2 = new Intent(context, Welcome.class);
                                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent2);
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
}
