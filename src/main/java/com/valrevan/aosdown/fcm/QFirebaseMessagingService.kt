package com.valrevan.aosdown.fcm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import app.support.AppUtils
import com.valrevan.aosdown.MainActivity
import com.valrevan.aosdown.R
import androidx.core.app.NotificationCompat

class QFirebaseMessagingService : FirebaseMessagingService()
{
	// 새로운 토큰이 생성될 때마다 해당 콜백이 호출된다.
	override fun onNewToken(token : String)
	{
		Log.d("push", "Refreshed token: $token")
	}

	// push 서버로부터 메시지가 전달되었을 때 해당 콜백이 호출된다.
	// 설정에서 push 를 허용한 경우 notification 을 출력하고, 이를 누르면 MainActivity로 이동함
	override fun onMessageReceived(remoteMessage: RemoteMessage)
	{
		// Messages without a notification payload are ignored here.
		if (remoteMessage.notification != null)
        {
	        Log.d("push", "Message Notification Body: ${remoteMessage.notification!!.body}")
	
	        // The running app's usepush setting decides; without the app, the saved one (missing counts
	        // as off).
	        if ( false == (AppUtils.instance?.usePush ?: getSharedPreferences( "setting", Context.MODE_PRIVATE ).getBoolean( "usepush", false )) )
	        {
				return
	        }
	        
	        val notiIntent = Intent(this, MainActivity::class.java)
            // If MainActivity is already in the task, the activities above it are closed instead
            // of a new copy being stacked.
            notiIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
			// Recent Android releases require a mutability flag on every PendingIntent.
			val mPendingIntent : PendingIntent = PendingIntent.getActivity (this, 0, notiIntent, PendingIntent.FLAG_IMMUTABLE)
            
            val channelId = getString(R.string.default_notification_channel_id)
            // default notification 소리 가져오기
            val soundUri : Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            
			val notificationBuilder = NotificationCompat.Builder(this, channelId)

            notificationBuilder.setContentTitle( "토토디스크" )
			notificationBuilder.setContentText( remoteMessage.notification!!.body )
			notificationBuilder.setAutoCancel(true)
            // the default stream, with notification sound attributes
            notificationBuilder.setSound(soundUri)
	        
	        notificationBuilder.setSmallIcon(R.drawable.push_icon)
			notificationBuilder.setContentIntent(mPendingIntent)
            
            val notificationManager=getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Notification channels are required from Android 8. Re-creating an existing channel
            // id keeps the settings the user chose for it.
            notificationManager.createNotificationChannel(NotificationChannel(channelId, "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT))
            // A fixed id of 0 means each new message replaces the previous notification.
            notificationManager.notify(0, notificationBuilder.build())
		}
	}
}
