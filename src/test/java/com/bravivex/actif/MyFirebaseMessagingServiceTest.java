package com.bravivex.actif;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.BravivexApplication;
import com.google.firebase.messaging.RemoteMessage;
import com.ixremex.lib.NotificationActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// a push message as Firebase hands it to MyFirebaseMessagingService. A queue message (id 5000) stores
// its notifyid as the badge count, broadcasts it to the launcher and the open screens, and posts a
// notification with the message's name that opens NotificationActivity for the signed-in user.
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

	private Application app;
	private DatabaseHandler db;
	private String savedUser;

	// the signed-in user as LoginProcedure stores it; the one found is put back afterwards (the database is shared)
	@Before
	public void signIn() {
		app = RuntimeEnvironment.getApplication();
		db = BravivexApplication.getHelper(app);
		savedUser = db.get_meta_data("profile", "user_id");
		db.save_meta_data("profile", "user_id", "t3-user-88");
	}

	@After
	public void signOut() {
		if (savedUser.length() > 0)
			db.save_meta_data("profile", "user_id", savedUser);
		else
			db.delete_meta_data_entry("profile", "user_id");
	}

	private static void receive(RemoteMessage message) {
		Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(message);
	}

	private Intent broadcast(String action) {
		Intent found = null;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (action.equals(i.getAction()))
				found = i;
		return found;
	}

	// the one notification posted, checked to open NotificationActivity for the signed-in user
	private Notification posted() {
		List<Notification> all = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
		assertEquals(1, all.size());
		Notification n = all.get(0);
		assertEquals("Actif", n.extras.getString(Notification.EXTRA_TITLE));
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(NotificationActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("t3-user-88", open.getStringExtra("userid"));
		return n;
	}

	@Test
	public void aQueueMessageSetsTheBadgeAndPostsANotification() {
		receive(new RemoteMessage.Builder("111@fcm.googleapis.com").setMessageId("m1")
				.addData("id", "5000").addData("notifyid", "7").addData("name", "Your number A012 is called").build());

		assertEquals(7, PreferenceManager.getDefaultSharedPreferences(app).getInt("BADGE", 0));
		assertEquals(7, broadcast("UPDATE_BADGE").getIntExtra("COUNT", 0));
		Intent badge = broadcast("android.intent.action.BADGE_COUNT_UPDATE");
		assertEquals(7, badge.getIntExtra("badge_count", 0));
		assertEquals(MainActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));

		Notification n = posted();
		assertEquals("Your number A012 is called", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("actif_channel", n.getChannelId());
	}

	@Test
	public void aQueueStatusMessageIsToldFromItsSerializedDetails() throws Exception {
		// meta_data as the PHP server serializes it: an array holding the queue entry
		String meta = "a:1:{i:0;a:4:{s:12:\"queue_status\";s:6:\"CALLED\";s:8:\"queue_no\";s:4:\"B007\";"
				+ "s:4:\"date\";s:10:\"2024-03-15\";s:4:\"time\";s:5:\"10:30\";}}";
		receive(new RemoteMessage.Builder("111@fcm.googleapis.com").setMessageId("m2")
				.addData("id", "6000").addData("notifyid", "3").addData("name", "Queue").addData("meta_data", meta).build());

		assertEquals("CALLED B007 2024-03-15 10:30", posted().extras.getString(Notification.EXTRA_TEXT));
		Intent update = broadcast("UPDATE_BADGE");
		assertEquals(3, update.getIntExtra("COUNT", 0));
		assertEquals(meta, new JSONObject(update.getStringExtra("NEWQUEUE")).getString("meta_data"));
	}
}
