/*
 * Robolectric tests of MainActivity's pad, where each test first calls start to launch the
 * activity from the launcher intent and take the shadow of its sound pool. The tests then tap
 * views with touch events and check sounds, drawables, padding, the banner and the activity
 * lifecycle. touch idles the main looper only for tasks already due, so the drum pulse test steps
 * time forward itself.
 */
package gsg.satnhue.musical.tabla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private ShadowSoundPool pool;

	private void start ()
	{
		// Gives every media source a 1000 ms duration and no preparation delay, so the shadow
		// player can open the activity's sources.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Checks that the launcher entry is this activity, so the tests start the app as a phone
		// would.
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		activity = controller.get();
		pool = shadowOf((SoundPool) ReflectionHelpers.getField(activity, "soundPool"));
		// Completes the load of raw/tab1 through the shadow, as the real pool would report it to
		// its load listener.
		pool.notifyResourceLoaded(R.raw.tab1, true);
	}

	private static void touch (View view, int action, float x, float y)
	{
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		// idle runs only tasks that are already due, so delayed ones, such as the drum's return to
		// padding 5, stay queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ImageView tap (int id, int action)
	{
		ImageView view = activity.findViewById(id);
		// Touches the view's centre in its own coordinates.
		touch(view, action, view.getWidth() / 2f, view.getHeight() / 2f);
		return view;
	}

	private static int shown (ImageView view)
	{
		// Returns the resource id the current drawable was built from, for comparison with
		// R.drawable ids.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	private String banner ()
	{
		// adLayout's child 0 is the ad view, and its child 0 is the banner text.
		return ((TextView) ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.adLayout)).getChildAt(0)).getChildAt(0)).getText().toString();
	}

	@Test
	public void theBannerTakesTheStoredAdUnitIdUnscrambledOrElseTheDefault ()
	{
		start();
		assertEquals("Ad: " + MainActivity.DEF_NILSUB1, banner());
		RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE)
			.edit().putString("nilsub1", "PADDab12XYZWqrPADD").commit();
		// A second start builds a new activity, which reads the stored nilsub1 in place of
		// DEF_NILSUB1.
		start();
		assertEquals("Ad: qrabXYZW12", banner());
	}

	@Test
	public void aStrokePlaysItsZonesSoundAtTheMusicVolumeAndPulsesItsDrum ()
	{
		start();
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		// The playback volume is the music stream's level over its maximum; with a maximum of 15,
		// for example, it is 5 / 15 ≈ 0.333.
		float volume = 5f / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int[] zones = {R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4, R.id.tab5, R.id.tab6};
		// Sounds pair with zones by index and run backwards within each drum: tab1 plays tab3 and
		// tab4 plays tab6.
		int[] sounds = {R.raw.tab3, R.raw.tab2, R.raw.tab1, R.raw.tab6, R.raw.tab5, R.raw.tab4};
		for (int i = 0; i < zones.length; i++)
		{
			// The first three zones lie in relativeLayout1 and the rest in relativeLayout2. The
			// tapped zone's drum drops to padding 0 at once and is back at 5 after 80 ms.
			View drum = activity.findViewById(i < 3 ? R.id.relativeLayout1 : R.id.relativeLayout2);
			pool.clearPlayed();
			tap(zones[i], MotionEvent.ACTION_DOWN);
			assertEquals(volume, pool.getResourcePlaybacks(sounds[i]).get(0).leftVolume, 0.001f);
			assertEquals(0, drum.getPaddingLeft());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(80));
			assertEquals(5, drum.getPaddingLeft());
		}
	}

	@Test
	public void aTouchOnTheTopZonesTransparentCornerReachesTheZoneBeneath ()
	{
		start();
		View centre = activity.findViewById(R.id.tab1);
		// The touch goes to relativeLayout1 at 3 px inside tab1's top left corner, in the parent's
		// coordinates; tab1's sound must not play there, and tab2's must.
		touch(activity.findViewById(R.id.relativeLayout1), MotionEvent.ACTION_DOWN, centre.getLeft() + 3, centre.getTop() + 3);
		assertFalse(pool.wasResourcePlayed(R.raw.tab3));
		assertTrue(pool.wasResourcePlayed(R.raw.tab2));
	}

	@Test
	public void tanpuraTogglesALoopingDroneAndLeavingReleasesIt ()
	{
		start();
		tap(R.id.btTanpura, MotionEvent.ACTION_DOWN);
		// The first press needs both down and up before the drone plays, while the second is
		// checked after its down alone.
		ImageView button = tap(R.id.btTanpura, MotionEvent.ACTION_UP);
		assertTrue(activity.mediaPlayer.isPlaying() && activity.mediaPlayer.isLooping());
		assertEquals(R.drawable.tanpura_active, shown(button));
		tap(R.id.btTanpura, MotionEvent.ACTION_DOWN);
		assertFalse(activity.mediaPlayer.isPlaying());
		assertEquals(R.drawable.tanpura_normal, shown(button));
		// Taking the activity through pause, stop and destroy must release both the media player,
		// which ends in END, and the sound pool, whose mState field is read by reflection.
		controller.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(activity.mediaPlayer).getState());
		assertEquals(AudioPlaybackConfiguration.PLAYER_STATE_RELEASED, (int) ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "soundPool"), "mState"));
	}

	@Test
	public void effectsPlayTheirSoundAndLightWhilePressed ()
	{
		start();
		int[] buttons = {R.id.btFx1, R.id.btFx2, R.id.btFx3, R.id.btFx4};
		int[] sounds = {R.raw.fxchm, R.raw.fxfl, R.raw.fxgng, R.raw.fxgnr};
		for (int i = 0; i < buttons.length; i++)
		{
			pool.clearPlayed();
			// The active image shows while the button is held and the normal one after the lift,
			// and each button plays its own effect sound.
			assertEquals(R.drawable.fx_active, shown(tap(buttons[i], MotionEvent.ACTION_DOWN)));
			assertTrue(pool.wasResourcePlayed(sounds[i]));
			assertEquals(R.drawable.fx_normal, shown(tap(buttons[i], MotionEvent.ACTION_UP)));
		}
	}

	@Test
	public void backOpensTheMoreAppsScreenAndLeavesThePad ()
	{
		start();
		// Back starts InfoActivity and finishes this activity, so the pad does not stay beneath
		// the list.
		activity.onBackPressed();
		assertEquals(InfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
