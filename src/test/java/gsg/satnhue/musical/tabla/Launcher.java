/*
 * Drives the app like a phone under Robolectric: it opens the launch activity, replays the
 * comma-separated taps from the taps system property and saves a PNG of the last screen to
 * target/screen.png. open builds each activity, reports its sounds as loaded and describes its
 * banner and list rows. perform applies one tap and describes the images, sounds, tanpura state
 * and started activities that follow from it. The screen field holds the current activity, so each
 * tap acts on whatever the previous step opened.
 */
package gsg.satnhue.musical.tabla;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/** The start (see README): Robolectric plays the phone. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher
{
	private Application app;
	private ActivityController<? extends Activity> screen;

	@Test
	public void start () throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		// Gives every media source a 1000 ms duration and no preparation delay for the shadow
		// media player.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		System.out.println("launch: " + open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
		// With no taps property, splitting the empty string gives one empty item, so the loop
		// prints "no taps" once; "back, 1" gives "back" and " 1", and the second is trimmed below.
		for (String tap : System.getProperty("taps", "").split(","))
		{
			System.out.println(tap.isEmpty() ? "no taps" : tap + ": " + perform(tap.trim()));
		}
		View root = screen.get().getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, and the NATIVE graphics mode lets draw
		// put real pixels into it.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/screen.png"))
		{
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: target/screen.png");
	}

	private String perform (String tap) throws Exception
	{
		Activity activity = screen.get();
		// The pool is read and cleared before the tap so that only this tap's sounds are reported;
		// it is null outside MainActivity.
		ShadowSoundPool pool = pool(activity);
		if (pool != null)
		{
			pool.clearPlayed();
		}
		String said = "";
		if (tap.equals("back"))
		{
			// Both the down and the up event are sent, as a real key press would send them.
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
		else if (tap.equals("start"))
		{
			// Goes through open, so a finishing current screen is torn down first.
			return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		}
		else if (tap.matches("\\d+"))
		{
			shadowOf((ListView) activity.findViewById(R.id.listApps)).performItemClick(Integer.parseInt(tap));
		}
		else
		{
			// "tanpura" maps to btTanpura and "fx2" to btFx2; any other text is used as the view
			// id name as it stands.
			String name = tap.equals("tanpura") ? "btTanpura" : tap.replace("fx", "btFx");
			ImageView view = activity.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName()));
			touch(view, MotionEvent.ACTION_DOWN);
			// The drawable is read between down and up, which catches the pressed image before the
			// lift changes it.
			said = name + " shows " + drawable(view) + ", ";
			touch(view, MotionEvent.ACTION_UP);
			said += drawable(view) + " when lifted; ";
		}
		// Each R.raw field holds a sound resource id read by reflection, so every sound the pool
		// played during this tap is named.
		for (Field f : pool == null ? new Field[0] : R.raw.class.getFields())
		{
			said += pool.wasResourcePlayed(f.getInt(null)) ? "played raw/" + f.getName() + "; " : "";
		}
		if (tap.equals("tanpura"))
		{
			said += (((MainActivity) activity).mediaPlayer.isPlaying() ? "looping" : "paused") + " raw/tanpura; ";
		}
		// Drains every intent started during the tap: explicit ones are opened as the new screen,
		// and others are reported by action and data, such as a view intent for a link.
		for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; )
		{
			said += "started " + (started.getComponent() != null ? open(started) : started.getAction() + " " + started.getDataString() + "; ");
		}
		return said;
	}

	@SuppressWarnings("unchecked")
	private String open (Intent intent) throws Exception
	{
		// Only a finishing screen is moved on to destroyed; otherwise the old one is left as it
		// is.
		if (screen != null && screen.get().isFinishing())
		{
			screen.pause().stop().destroy();
		}
		screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
		Activity activity = screen.get();
		ShadowSoundPool pool = pool(activity);
		for (Field f : pool == null ? new Field[0] : R.raw.class.getFields())
		{
			// The phone's part: the sounds have loaded
			try
			{
				// Triggers the pool's load-complete handling for each raw resource; an
				// IllegalArgumentException from the shadow for one resource is ignored and the
				// loop goes on.
				pool.notifyResourceLoaded(f.getInt(null), true);
			}
			catch (IllegalArgumentException notLoaded)
			{
			}
		}
		// Runs the main-thread work queued during setup before the screen is described.
		shadowOf(Looper.getMainLooper()).idle();
		// MainActivity hosts its banner in adLayout and other screens host theirs in adLayout2;
		// child 0 is the ad view, and its child 0 is the banner text.
		View ad = ((ViewGroup) activity.findViewById(pool != null ? R.id.adLayout : R.id.adLayout2)).getChildAt(0);
		String said = "opened " + activity.getLocalClassName() + ", banner \"" + ((TextView) ((ViewGroup) ad).getChildAt(0)).getText() + "\"; ";
		ListView list = activity.findViewById(R.id.listApps);
		// A screen without listApps describes no rows.
		for (int i = 0; list != null && i < list.getChildCount(); i++)
		{
			View row = list.getChildAt(i);
			said += "row " + i + ": " + ((TextView) row.findViewById(R.id.title)).getText() + " - "
				+ ((TextView) row.findViewById(R.id.description)).getText() + ", " + drawable((ImageView) row.findViewById(R.id.list_image)) + "; ";
		}
		return said;
	}

	private static ShadowSoundPool pool (Activity activity)
	{
		// The soundPool field is read by name through reflection.
		return activity instanceof MainActivity ? shadowOf((SoundPool) ReflectionHelpers.getField(activity, "soundPool")) : null;
	}

	private static void touch (View view, int action)
	{
		long now = SystemClock.uptimeMillis();
		// The event lands at the view's centre in its own coordinates, and idling 100 ms then runs
		// the work the view posts within that time.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private String drawable (ImageView view)
	{
		int id = shadowOf(view.getDrawable()).getCreatedFromResId();
		// A drawable built from a resource is named by that resource; one decoded from bytes, like
		// a downloaded thumbnail, has no resource id and is given by its width, for example "image
		// 64 px".
		return id > 0 ? "drawable/" + app.getResources().getResourceEntryName(id) : "image " + view.getDrawable().getIntrinsicWidth() + " px";
	}
}
