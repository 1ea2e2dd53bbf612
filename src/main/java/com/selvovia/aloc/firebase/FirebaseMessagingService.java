/*
 * Turns each incoming data message into a notification that opens an app screen when tapped.
 * onMessageReceived pulls the message, calledBy and passInteger strings from the data payload and
 * hands them to showNotification. showNotification picks the screen to open from calledBy, wraps
 * that intent in a PendingIntent and posts it under notification id 0, so a newer notification
 * replaces one still showing.
 */
package com.selvovia.aloc.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.selvovia.aloc.R;
import com.selvovia.aloc.bragrite.student.BragActivity;
import com.selvovia.aloc.directmessage.DirectMessage;
import com.selvovia.aloc.friendfinder.FriendFinder;
import com.selvovia.aloc.mchats.Chats;
import com.selvovia.aloc.talkzone.TalkZone;

/**
 * Service that shows a notification for each incoming Firebase message.
 */

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String message = remoteMessage.getData().get("message");
        String calledBy = remoteMessage.getData().get("calledBy");
        // passInteger is parsed as a decimal int, and only the mchatResponse branch uses it, as
        // the postID extra.
        int passInteger = Integer.parseInt(remoteMessage.getData().get("passInteger"));
        showNotification(message, calledBy, passInteger);

    }

    private void showNotification(String message, String calledBy, int passInteger) {
        Intent i;
        // These are exact, case-sensitive matches. Both accept and directmessage open
        // DirectMessage without extras, and any unmatched value opens TalkZone just like
        // talkZoneResponse.
        if (calledBy.equals("request")) {
            i = new Intent(this, FriendFinder.class);
            i.putExtra("request_type", "request");
        } else if (calledBy.equals("accept")) {
            i = new Intent(this, DirectMessage.class);
        } else if (calledBy.equals("directmessage")) {
            i = new Intent(this, DirectMessage.class);
        }
        else if (calledBy.equals("mchatResponse")) {
            i = new Intent(this, Chats.class);
            i.putExtra("postID",passInteger);
        }
        else if (calledBy.equals("bragChallenge")) {
            i = new Intent(this, BragActivity.class);
            i.putExtra("Tagged",true);
        }
        else if (calledBy.equals("bragResult")) {
            i = new Intent(this, BragActivity.class);
            i.putExtra("BragResult",true);
        }
        else if (calledBy.equals("talkZoneResponse")) {
            i = new Intent(this, TalkZone.class);
          }
        else {
            i = new Intent(this, TalkZone.class);
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means an existing pending intent for the same
        // activity gets its extras replaced by this one's.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setAutoCancel(true)
                .setContentTitle("ALOC")
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_aloc_notification)
                .setVibrate(new long[]{200L, 400L, 600L, 800L, 1000})
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(0, builder.build());
    }

}
