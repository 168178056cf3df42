/*
 * Plays tabla sounds: six drum-region images and four effect buttons trigger short SoundPool
 * samples, and a tanpura button toggles a looping MediaPlayer drone. A touch stores the touched
 * view in currentTab and posts mPlayback to the main-thread handler, which picks the sample by
 * comparing currentTab with each view and, for drum regions, briefly removes the padding of that
 * region's layout as a press effect. onCreate also loads a banner ad whose unit id comes from the
 * "nilsub1" preference, and it starts a background download of the XML feed into the "feedxml"
 * file that InfoActivity reads. Pressing back opens InfoActivity.
 */
package gsg.satnhue.musical.tabla;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;

public class MainActivity extends Activity implements View.OnTouchListener
{
	private SoundPool soundPool;
	/**
	 * Indices 0 to 5 line up with tabs[] and indices 6 to 9 with btFx1 to btFx4. mPlayback relies
	 * on this order.
	 */
	private int[] soundID = new int[10];
	private ImageView[] tabs = new ImageView[6];
	private ImageView btTanpura, btFx1, btFx2, btFx3, btFx4, currentTab;
	/**
	 * Set on the first load completion of any sample, so other samples may still be loading when
	 * it turns true.
	 */
	boolean loaded = false;
	private RelativeLayout rLayout1, rLayout2, currentLayout;
	private AdView adView;
	MediaPlayer mediaPlayer;
	/**
	 * 0 means the drone is stopped or paused, 1 means it is playing.
	 */
	int tanpuraState = 0;
	/**
	 * The package name is appended as a src query parameter when fetching.
	 */
	static final String URL = "http://appfeed.example/";
	public static final String PREFS_NAME = "gsg.satnhue.musical.tabla";
	public static final String DEF_NILSUB1 = "YOUR_AD_UNIT_ID";

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		rLayout1 = findViewById(R.id.relativeLayout1);
		rLayout2 = findViewById(R.id.relativeLayout2);
		btTanpura = findViewById(R.id.btTanpura);
		btFx1 = findViewById(R.id.btFx1);
		btFx2 = findViewById(R.id.btFx2);
		btFx3 = findViewById(R.id.btFx3);
		btFx4 = findViewById(R.id.btFx4);
		// Created once; pause keeps the playback position, so the next start resumes from where it
		// stopped.
		mediaPlayer = MediaPlayer.create(this, R.raw.tanpura);
		btTanpura.setOnTouchListener(this);
		btFx1.setOnTouchListener(this);
		btFx2.setOnTouchListener(this);
		btFx3.setOnTouchListener(this);
		btFx4.setOnTouchListener(this);
		tabs[0] = findViewById(R.id.tab1);
		tabs[1] = findViewById(R.id.tab2);
		tabs[2] = findViewById(R.id.tab3);
		tabs[3] = findViewById(R.id.tab4);
		tabs[4] = findViewById(R.id.tab5);
		tabs[5] = findViewById(R.id.tab6);
		tabs[0].setOnTouchListener(this);
		// The drawing cache lets onTouch read the image's pixels.
		tabs[0].setDrawingCacheEnabled(true);
		tabs[1].setOnTouchListener(this);
		tabs[1].setDrawingCacheEnabled(true);
		tabs[2].setOnTouchListener(this);
		tabs[2].setDrawingCacheEnabled(true);
		tabs[3].setOnTouchListener(this);
		tabs[3].setDrawingCacheEnabled(true);
		tabs[4].setOnTouchListener(this);
		tabs[4].setDrawingCacheEnabled(true);
		tabs[5].setOnTouchListener(this);
		tabs[5].setDrawingCacheEnabled(true);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Allows up to ten simultaneous streams, one for each loaded sample.
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
		{
			@Override
			public void onLoadComplete (SoundPool soundPool, int sampleId,int status)
			{
				loaded = true;
			}
		});
		// The raw files are assigned in reverse within each group of three, so tabs[0] plays tab3
		// and tabs[3] plays tab6.
		soundID[0] = soundPool.load(this, R.raw.tab3, 1);
		soundID[1] = soundPool.load(this, R.raw.tab2, 1);
		soundID[2] = soundPool.load(this, R.raw.tab1, 1);
		soundID[3] = soundPool.load(this, R.raw.tab6, 1);
		soundID[4] = soundPool.load(this, R.raw.tab5, 1);
		soundID[5] = soundPool.load(this, R.raw.tab4, 1);
		soundID[6] = soundPool.load(this, R.raw.fxchm, 1);
		soundID[7] = soundPool.load(this, R.raw.fxfl, 1);
		soundID[8] = soundPool.load(this, R.raw.fxgng, 1);
		soundID[9] = soundPool.load(this, R.raw.fxgnr, 1);
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		String ref = settings.getString("nilsub1", null);
		// The stored ad unit id is scrambled; strip the padding and reorder its pieces
		if (ref != null && ref.length() >= 3)
		{
			// Same reordering as in InfoActivity: a trimmed value ABCDEFGH becomes GHABEFCD.
			ref = ref.substring(4, ref.length() - 4);
			String zero = ref.substring(ref.length() - 2, ref.length());
			String one = ref.substring(0, 2);
			String two = ref.substring(4, ref.length() - 2);
			String three = ref.substring(2, 4);
			ref = zero + one + two + three;
		}
		else
		{
			ref = DEF_NILSUB1;
		}
		adView = new AdView(this, AdSize.SMART_BANNER,  ref);
		LinearLayout layout = findViewById(R.id.adLayout);
		layout.addView(adView);
		AdRequest adRequest = new AdRequest();
		adRequest.addTestDevice(AdRequest.TEST_EMULATOR);
		adView.loadAd(adRequest);
		new GettingTheData().execute();
	}
 
	/**
	 * Drops the layout's padding to zero now, and rDinchak sets it back to 5 on every side 80 ms
	 * later. Only the most recently passed layout is stored in currentLayout, so rDinchak restores
	 * that one.
	 */
	protected void dinChak (RelativeLayout rLayout)
	{
		rLayout.setPadding(0, 0, 0, 0);
		currentLayout = rLayout;
		mHandler.postDelayed(rDinchak, 80);
	}
	final Runnable rDinchak = new Runnable()
		{
			@Override
			public void run ()
			{
				currentLayout.setPadding(5, 5, 5, 5);
			}
		};

	@Override
	public boolean onTouch (View v, MotionEvent event)
	{
		if (v == btTanpura)
		{
			// The drone toggles only on ACTION_DOWN. Returning true consumes the gesture, so the
			// later move and up events come here without toggling again.
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				if (tanpuraState == 0)
				{
					tanpuraState = 1;
					btTanpura.setImageResource(R.drawable.tanpura_active);
					mediaPlayer.setLooping(true);
					mediaPlayer.start();
				}
				else
				{
					tanpuraState = 0;
					mediaPlayer.pause();
					btTanpura.setImageResource(R.drawable.tanpura_normal);
				}
			}
			return true;
		}
		else if (v == btFx1 || v == btFx2 || v == btFx3 || v == btFx4)
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				currentTab = (ImageView) v;
				currentTab.setImageResource(R.drawable.fx_active);
				mHandler.post(mPlayback);
			}	
			else
			{
				// Any non-down event, such as a move or an up, restores the normal image on the
				// button set by the preceding down.
				currentTab.setImageResource(R.drawable.fx_normal);
			}	
			return true;
		}
		else
		{
			// Copies the cached image on every touch event so its pixels can be tested.
			Bitmap bmp = Bitmap.createBitmap(v.getDrawingCache());
			int x = (int) event.getX();
			int y = (int) event.getY();

			// Ignore touches on transparent pixels of the drum image
			if (x > 0 && y > 0 && x < bmp.getWidth() && y < bmp.getHeight())
			{
				// A pixel value of 0 is fully transparent. Returning false leaves the touch to the
				// views beneath. Points on the left or top edge, or outside the bitmap, skip this
				// test and are accepted.
				if (bmp.getPixel(x, y) == 0)
				{
					return false;
				}
			}	

			// Only the down event plays a sound; the other events are consumed silently.
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				currentTab = (ImageView) v;
				mHandler.post(mPlayback);
			}	
			return true;
		}
	}

	/**
	 * Created on the main thread when the activity is constructed, so posted runnables run on the
	 * UI thread.
	 */
	final Handler mHandler = new Handler();
	final Runnable mPlayback = new Runnable()
		{
			@Override
			public void run ()
			{
				AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
				float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				// Scales the sample to the music stream's current volume; for example, 7 of 15
				// gives about 0.47 on both channels.
				float volume = actualVolume / maxVolume;
				// A tap made before any sample has finished loading is dropped without a sound.
				if (loaded)
				{
					if (currentTab == tabs[0])
					{
						dinChak(rLayout1);	
						// The arguments are priority 1, loop 0 (play once) and rate 1.0.
						soundPool.play(soundID[0], volume, volume, 1, 0, 1.0f);
					}	
					else if (currentTab == tabs[1])
					{
						dinChak(rLayout1);	
						soundPool.play(soundID[1], volume, volume, 1, 0, 1.0f);
					}	
					else if (currentTab == tabs[2])
					{
						dinChak(rLayout1);	
						soundPool.play(soundID[2], volume, volume, 1, 0, 1.0f);
					}	
					else if (currentTab == tabs[3])
					{
						dinChak(rLayout2);	
						soundPool.play(soundID[3], volume, volume, 1, 0, 1.0f);
					}
					else if (currentTab == tabs[4])
					{
						dinChak(rLayout2);	
						soundPool.play(soundID[4], volume, volume, 1, 0, 1.0f);
					}
					else if (currentTab == tabs[5])
					{
						dinChak(rLayout2);	
						soundPool.play(soundID[5], volume, volume, 1, 0, 1.0f);
					}
					else if (currentTab == btFx1)
					{
						soundPool.play(soundID[6], volume, volume, 1, 0, 1.0f);
					}
					else if (currentTab == btFx2)
					{
						soundPool.play(soundID[7], volume, volume, 1, 0, 1.0f);
					}
					else if (currentTab == btFx3)
					{
						soundPool.play(soundID[8], volume, volume, 1, 0, 1.0f);
					}
					else if (currentTab == btFx4)
					{
						soundPool.play(soundID[9], volume, volume, 1, 0, 1.0f);
					}
				}
			}
		};	

	@Override
	public void onBackPressed ()
	{
		// Starts InfoActivity before super finishes this activity.
		Intent myIntent = new Intent(MainActivity.this, InfoActivity.class);
		MainActivity.this.startActivity(myIntent);
		super.onBackPressed();
	}

	@Override
	public void onDestroy ()
	{
		if (mediaPlayer != null)
		{
			if (mediaPlayer.isPlaying())
				mediaPlayer.stop();
			mediaPlayer.release();
		}
		// Frees every sample loaded into the pool.
		soundPool.release();
		if (adView != null)
		{
			adView.removeAllViews();
			adView.destroy();
		}
		super.onDestroy();
	}

	public class GettingTheData extends AsyncTask<String,Void,String>
	{
		@Override
		@SuppressLint("CommitPrefEdits") 
		protected String doInBackground (String... params)
		{
			XMLParser parser = new XMLParser();
			String xml = parser.getXmlFromUrl(URL + "?src=" + getApplicationContext().getPackageName());
			// Only a non-empty response overwrites the cache, so a failed download keeps the
			// previous file.
			if (xml != null && !xml.isEmpty())
			{
				File file = new File(getApplicationContext().getFilesDir(),"feedxml");
				try
				{
					FileOutputStream outputStream = new FileOutputStream(file);
					// getBytes uses the platform default charset, the same one InfoActivity's
					// InputStreamReader uses to read the file back.
					outputStream.write(xml.getBytes());
					outputStream.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			// The result is not used, because no onPostExecute is defined.
			return "executed";
		}	
	}
}
