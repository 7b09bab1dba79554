package com.ixremex.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// Social posts. A post opened as the timeline (BravivexClass.launchPostActivity) opens it: PostActivity
// with post_ID and userid; with the device's location PostDetail asks the server (here on 127.0.0.1) for the
// post (actif_functions id=12), shows it in its header, then asks for its comments (id=13) and lists them.
// The likers of a post, opened as BravivexClass.launchLikeActivity opens LikeActivity, are listed by Liker.
@RunWith(RobolectricTestRunner.class)
public class SocialPostsTest extends LocalServerTest {


	private static JSONObject comment(int id, String nickname, String content, int lapse) throws Exception {
		return new JSONObject().put("comment_ID", id).put("user_id", "9").put("nickname", nickname)
				.put("comment_content", content).put("lapse", String.valueOf(lapse)).put("profile_url", "");
	}

	@Test
	public void postActivityShowsThePostThenItsComments() throws Exception {
		answers.add(new JSONArray().put(new JSONObject().put("id", 501).put("post_ID", 501).put("userid", "9")
				.put("nickname", "Aminah").put("user_login", "aminah").put("profile_url", "").put("url_link", "")
				.put("post_title", "Kuliah Maghrib").put("post_content", "Tonight at Masjid Jamek").put("lapse", "150")
				.put("likes", "7").put("islike", false).put("count", "2").put("target_id", "").put("cafe", 0)).toString());
		answers.add(new JSONArray().put(comment(31, "Ali", "InsyaAllah", 7200)).put(comment(30, "Siti", "Jom", 90000)).toString());

		Intent intent = new Intent();
		intent.putExtra("post_ID", 501);
		intent.putExtra("userid", "42");
		PostActivity activity = start(PostActivity.class, intent);
		// the device's place, as the fused location client delivers it
		Location location = new Location("fused");
		location.setLatitude(3.139);
		location.setLongitude(101.6869);
		activity.onLocationChanged(location);
		final LinearLayout rl = (LinearLayout) activity.findViewById(R.id.big_frame);
		waitFor(() -> requests.size() == 2 && rl.getChildCount() == 4);

		assertEquals("/actif_functions.php?id=12&userid=42&post_ID=501&lat=3.139&lng=101.6869", requests.get(0));
		assertEquals("/actif_functions.php?id=13&userid=42&post_ID=501&mode=0&comment_ID=0", requests.get(1));
		// the header: the post as the server answered it; 150 s is shown as 3 minutes
		View header = rl.getChildAt(0);
		assertEquals("Aminah", text(header, R.id.profile_name));
		assertEquals("@aminah", text(header, R.id.user_login));
		assertEquals("Kuliah Maghrib", text(header, R.id.caption_id));
		assertEquals("Tonight at Masjid Jamek", text(header, R.id.content_txt));
		assertEquals(View.VISIBLE, header.findViewById(R.id.content_id).getVisibility());
		assertEquals("3m", text(header, R.id.lapse_id));
		assertEquals("7 likes", text(header, R.id.count_like));
		// the comments in the server's order: 7200 s = 2 h, 90000 s = 1500 min = 25 h -> 2 days
		assertEquals("Ali", text(rl.getChildAt(1), R.id.tv_displayname));
		assertEquals("InsyaAllah", text(rl.getChildAt(1), R.id.tv_news));
		assertEquals("2h", text(rl.getChildAt(1), R.id.lapse_id));
		assertEquals("Siti", text(rl.getChildAt(2), R.id.tv_displayname));
		assertEquals("2d", text(rl.getChildAt(2), R.id.lapse_id));
		assertEquals(View.GONE, rl.getChildAt(3).getVisibility());
	}

	@Test
	public void likeActivityListsTheLikersOfThePost() throws Exception {
		answers.add(new JSONArray()
				.put(new JSONObject().put("id", 12).put("user_id", "9").put("nickname", "Aminah").put("user_login", "aminah")
						.put("user_motto", "Istiqamah").put("profile_url", "").put("isfollowing", true))
				.put(new JSONObject().put("id", 11).put("user_id", "42").put("nickname", "Me").put("user_login", "me")
						.put("user_motto", "").put("profile_url", "").put("isfollowing", false)).toString());
		Intent intent = new Intent();
		intent.putExtra("userid", "42");
		intent.putExtra("post_ID", 501);
		LikeActivity activity = start(LikeActivity.class, intent);
		final LinearLayout rl = (LinearLayout) activity.findViewById(R.id.big_frame);
		waitFor(() -> requests.size() == 1 && rl.getChildCount() == 4);

		assertEquals("/apps/sc_functions.php?function_id=3&userid=42&post_id=501&mode=0&id=0", requests.get(0));
		View aminah = rl.getChildAt(1);
		assertEquals("Aminah", text(aminah, R.id.tv_displayname));
		assertEquals("@aminah", text(aminah, R.id.user_login));
		assertEquals("Istiqamah", text(aminah, R.id.user_motto));
		assertEquals("FOLLOWING", text(aminah, R.id.follow_id));
		// the user's own line has no follow button
		View me = rl.getChildAt(2);
		assertEquals("@me", text(me, R.id.user_login));
		assertEquals(View.GONE, me.findViewById(R.id.follow_id).getVisibility());
	}

	// ViewImageFull as CafeActivity opens it with the picture it saved: its share hands the picture on as content the other app can read
	@Test
	public void aSharedPictureIsHandedOnAsReadableContent() throws Exception {
		File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "timeline_share.png");
		Files.write(picture.toPath(), new byte[] { 1, 2, 3 });
		Intent intent = new Intent().putExtra("url_link", picture.getAbsolutePath()).putExtra("whatsapp_only", false)
				.putExtra("userid", "42");
		ActivityController<ViewImageFull> c = Robolectric.buildActivity(ViewImageFull.class, intent);
		controller = c;
		ViewImageFull activity = c.setup().get();
		shadowOf(activity).clickMenuItem(R.id.action_share);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", stream.getScheme());
		assertArrayEquals(new byte[] { 1, 2, 3 }, activity.getContentResolver().openInputStream(stream).readAllBytes());
	}
}
