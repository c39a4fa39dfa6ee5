/*
 * Helpers for showing incoming messages: one pulls plain text out of an XML paragraph, one posts a
 * system notification that opens MainActivity, and one reads the stored "yhid" value. They share
 * no state.
 */
package com.dorriza.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.dorriza.MainActivity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.nndx.R;

public class MessageUtils {

    public static String extractMessage(String content) {
        String msg = null;
        // Dropping every "av:" prefix lets prefixed tags parse and match the unprefixed XPath
        // below.
        content = content.replaceAll("av:", "");
        try {
            /** 解析生成Document实例 */
            Document doc = DocumentHelper.parseText(content);
            XPath runPath = doc.createXPath("/Paragraph/Run");
            // Only the first Run under the root Paragraph is read; the result stays null when
            // there is none or the text is not well-formed XML.
            Node selectSingleNode = runPath.selectSingleNode(doc);
            if (selectSingleNode != null) {
                msg = selectSingleNode.getText();
            }
        } catch (DocumentException e) {
            e.printStackTrace();
        }
        return msg;
    }

    public static void sendNotification(Context context,int id ,String title, String content,String ticker,Date date) {

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder( context );

        mBuilder.setContentText( content ); //设置通知内容
        mBuilder.setContentTitle(title);
        // A null date shows the current time.
        mBuilder.setWhen( date!=null ? date.getTime() : System.currentTimeMillis() );
        mBuilder.setTicker(ticker);
        mBuilder.setPriority( Notification.PRIORITY_LOW );
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
        mBuilder.setSmallIcon( R.mipmap.ic_launcher );  //设置通知小ICON

        mBuilder.setDefaults(Notification.DEFAULT_LIGHTS|Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSound(alarmSound);

        Intent resultIntent = new Intent(context, MainActivity.class);
        // Using id as the request code with FLAG_UPDATE_CURRENT gives each id its own
        // PendingIntent and refreshes it on reuse; notify with the same id then replaces the
        // earlier notification.
        PendingIntent mPendingIntent = PendingIntent.getActivity(context, id, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(mPendingIntent);
        Notification mNotification  = mBuilder.build();
        // Auto-cancel removes the notification once it is tapped.
        mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(id, mNotification);
    }

    public Map<String, Object> getAccountInfo(Context context){
        // Falls back to -1 when no "yhid" is stored; unlike the other helpers, this one needs an
        // instance.
        SharedPreferences accountInfo = context.getSharedPreferences("ACCOUNT_INFO", Context.MODE_PRIVATE);
        Long yhid = accountInfo.getLong("yhid", -1L);
        Map<String, Object> info = new HashMap<>();
        info.put("yhid", yhid);
        return info;
    }
}
