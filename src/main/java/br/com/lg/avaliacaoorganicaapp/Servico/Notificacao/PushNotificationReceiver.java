package br.com.lg.avaliacaoorganicaapp.Servico.Notificacao;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.App;
import br.com.lg.avaliacaoorganicaapp.R;
import br.com.lg.avaliacaoorganicaapp.Tela.TelaInicialActivity;

import java.util.Random;

/**
 * Recebe notificações push e mostra a notificação.
 */
public class PushNotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent playload) {
		// Only the "default" extra is shown; when it is absent, the broadcast ends without posting
		// anything.
		String message = extractMessage(playload);
		if(message == null) {
			return;
		}
		
		// Mostra a notificação na tela
		showNotification(context, new Random().nextInt(), message);
	}

	private static String extractMessage(Intent playload) {
		Bundle extras = playload.getExtras();
		return extras.getString("default");
	}	

	/**
	 * id is the notification id; onReceive passes a random one, so each push gets its own entry
	 * and does not replace an earlier one.
	 */
	private static void showNotification(Context context, int id, String message) {
		// Cria o builder padrão
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.mipmap.ic_stat_feedbacknotification);
		builder.setContentTitle(context.getString(R.string.app_name));
		builder.setContentText(message);
		// Pattern: wait 500 ms, then vibrate for 1000 ms.
		builder.setVibrate(new long[] {500, 1000});
		// Red light, on for 300 ms and off for 300 ms.
		builder.setLights(Color.RED, 300, 300);
		
		// Permite quebrar linha no caso da mensagem ser grande
		NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
		style.bigText(message);
		builder.setStyle(style);
		
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent activityIntent = new Intent(context, TelaInicialActivity.class);
		activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		// Request code 0 with FLAG_UPDATE_CURRENT: every notification shares this one
		// PendingIntent, and tapping any of them opens TelaInicialActivity, reusing a running one.
		PendingIntent mensagemPendingIntent = PendingIntent.getActivity(App.getInstance().getApplicationContext(), 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(mensagemPendingIntent);
		
		// Para aparecer a notificação no Android O
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The id passed to setChannelId must equal this id. Creating an existing channel again
			// on each push keeps it, so its importance stays as first set.
			NotificationChannel channel = new NotificationChannel("Feedback Gente", "App Channel", NotificationManager.IMPORTANCE_HIGH);
			notificationManager.createNotificationChannel(channel);
			builder.setChannelId("Feedback Gente");
		}
		
		// Notifica o sistema
		notificationManager.notify(id, builder.build());
	}
}
