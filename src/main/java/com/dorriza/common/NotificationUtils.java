/*
 * Turns a chat message into notification text according to its type and posts it. Tapping the
 * notification opens MainActivity with the raw message data attached as an extra, and each post
 * also adds one to the app badge count.
 */
package com.dorriza.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.dorriza.MainActivity;

import java.util.Date;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.nndx.R;

public class NotificationUtils {
    public static final String NEW_NOTIFICATION="NEW_NOTIFICATION";
    public static final String NOTIFICATION_DATA="NOTIFICATION_DATA";

    public static final String TYPE_IM_TALK="IM_TALK";
    public static final String TYPE_SQ="SQ";
    public static final String TYPE_DB="DB";
    public static final String NAME="NOTIFICATION_TYPE";


    public static String extractMessage(String content,int type) {
        // Type 1 is XML rich text, types 3 and 4 get fixed voice and video texts, and any other
        // type returns null.
        if(type == 1){
            String msg = null;
            // Stripping "av:" lets prefixed tags match the unprefixed paths below.
            content = content.replaceAll("av:", "");
            try {
            /** 解析生成Document实例 */
                Document doc = DocumentHelper.parseText(content);
                XPath runPath = doc.createXPath("/Paragraph/Run");
                XPath imagePath = doc.createXPath("/Paragraph/Image");
                Node selectSingleNode = runPath.selectSingleNode(doc);
                // Text from the first Run wins; a paragraph holding only an Image gets a fixed
                // image text, and unparseable XML leaves null.
                if(selectSingleNode != null){
                    msg = selectSingleNode.getText();
                }else if(imagePath.selectSingleNode(doc) != null) {
                    msg = "收到一张图片";
                }
            } catch (DocumentException e) {
                e.printStackTrace();
            }
            return msg;
        }else if(type == 3){
            return "收到一条语音";
        }else if(type == 4){
            return "收到一个视频";
        }else{
            return null;
        }

    }

    public static void sendNotification(Context context,int id ,String title, String content,String ticker,Date date,String rawData) {

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder( context );

        mBuilder.setContentText( content ); //设置通知内容
        mBuilder.setContentTitle(title);
        mBuilder.setWhen( date!=null ? date.getTime() : System.currentTimeMillis() );
        mBuilder.setTicker(ticker);
        mBuilder.setPriority( Notification.PRIORITY_LOW );
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
        // Unlike MessageUtils, the small icon is the platform chat icon, not the app icon.
        mBuilder.setSmallIcon( android.R.drawable.stat_notify_chat );  //设置通知小ICON

        mBuilder.setDefaults(Notification.DEFAULT_LIGHTS|Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSound(alarmSound);

        Intent resultIntent = new Intent(context, MainActivity.class);
        // rawData travels in the NOTIFICATION_DATA extra, so MainActivity receives the message
        // behind the notification.
        resultIntent.putExtra(NOTIFICATION_DATA, rawData);
        // Request code id plus FLAG_UPDATE_CURRENT means a repeated id replaces the earlier extra
        // rather than keeping a stale one.
        PendingIntent mPendingIntent = PendingIntent.getActivity(context, id, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(mPendingIntent);
        Notification mNotification  = mBuilder.build();
        mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The badge grows by one on every post, even when id replaces an existing notification.
        BadgeUtils.addBadgeCount(context,1);
        mNotificationManager.notify(id, mNotification);
    }
}
