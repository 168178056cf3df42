/*
 * Shows a list of entries read from the locally cached XML feed, with a smart banner ad added to
 * adLayout2. onCreate starts ProcessingTheData, which reads the "feedxml" file from the app's
 * files directory, copies each param key/value pair into the shared preferences, and turns each
 * app element into a map of id, title, description, thumb_url and url. When the task finishes on
 * the UI thread, those maps are bound to a LazyAdapter, and tapping a row opens the row's url with
 * an ACTION_VIEW intent. The ad unit id comes from the "nilsub2" preference, and onCreate reads it
 * without waiting for the task that may rewrite it.
 */
package gsg.satnhue.musical.tabla;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class InfoActivity extends Activity
{
	LazyAdapter adapter;
	/**
	 * Replaced at the start of each background run and handed to the adapter only after the run
	 * finishes; if the feed file is missing it stays empty and the list shows no rows.
	 */
	public ArrayList<HashMap<String, String>> appList;
	private AdView adView;
	ListView list;
	static final String KEY_APP = "app";
	static final String KEY_ID = "id";
	static final String KEY_TITLE = "title";
	static final String KEY_DESCRIPTION = "description";
	static final String KEY_THUMB_URL = "thumb_url";
	static final String KEY_URL = "url";
	static final String PRM_PARAM = "param";
	static final String PRM_KEY = "key";
	static final String PRM_VALUE = "value";
	/**
	 * MainActivity declares the same name, so both activities share one preferences file.
	 */
	public static final String PREFS_NAME = "gsg.satnhue.musical.tabla";
	/**
	 * Used as the ad unit id whenever no "nilsub2" preference is stored.
	 */
	public static final String DEF_NILSUB2 = "YOUR_AD_UNIT_ID";

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
		new ProcessingTheData().execute();
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		String ref = settings.getString("nilsub2", null);
		// The stored ad unit id is scrambled; strip the padding and reorder its pieces
		if (ref != null && ref.length() >= 3)
		{
			// Example with the trimmed value ABCDEFGH: zero is GH, one is AB, two is EF and three
			// is CD, so the id becomes GHABEFCD.
			ref = ref.substring(4, ref.length() - 4);
			String zero = ref.substring(ref.length() - 2, ref.length());
			String one = ref.substring(0, 2);
			String two = ref.substring(4, ref.length() - 2);
			String three = ref.substring(2, 4);
			ref = zero + one + two + three;
		}
		else
		{
			ref = DEF_NILSUB2;
		}
		adView = new AdView(this, AdSize.SMART_BANNER, ref);
		LinearLayout layout = findViewById(R.id.adLayout2);
		layout.addView(adView);

		AdRequest adRequest = new AdRequest();
		// Requests made from the emulator are marked as test requests.
		adRequest.addTestDevice(AdRequest.TEST_EMULATOR);

		adView.loadAd(adRequest);
	}

	public class ProcessingTheData extends AsyncTask<String,Void,String>
	{
		@Override
		protected void onPreExecute ()
		{
		}

		@Override
		protected String doInBackground (String... params)
		{
			appList = new ArrayList<HashMap<String, String>>();
			XMLParser parser = new XMLParser();
			// Written by MainActivity's GettingTheData after a successful download.
			File file = new File(getApplicationContext().getFilesDir(),"feedxml");
			String xml = "";
			try
			{
				FileInputStream fin = new FileInputStream(file);
				xml = convertStreamToString(fin);
				// Make sure you close all streams.
				fin.close();
			}
			catch (Exception e)
			{
				// On any read failure xml stays empty, so the parsing below is skipped.
				e.printStackTrace();
			}
			if (!xml.isEmpty())
			{
				Document doc = parser.getDomElement(xml);
				NodeList pm = doc.getElementsByTagName(PRM_PARAM);
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				int i;
				for (i = 0; i < pm.getLength(); i++)
				{
					Element e = (Element) pm.item(i);
					// An empty value removes the key, so the feed can clear a preference as well
					// as set one.
					if (parser.getValue(e, PRM_VALUE).isEmpty())
						editor.remove(parser.getValue(e, PRM_KEY));
					else
						editor.putString(parser.getValue(e, PRM_KEY), parser.getValue(e, PRM_VALUE));
				}
				// commit writes synchronously, which is acceptable here because this runs off the
				// UI thread.
				if (pm.getLength() > 0)
					editor.commit();     
				NodeList nl = doc.getElementsByTagName(KEY_APP);
				for (i = 0; i < nl.getLength(); i++)
				{
					// creating new HashMap
					HashMap<String, String> map = new HashMap<String, String>();
					Element e = (Element) nl.item(i);
					map.put(KEY_ID, parser.getValue(e, KEY_ID));
					map.put(KEY_TITLE, parser.getValue(e, KEY_TITLE));
					map.put(KEY_DESCRIPTION, parser.getValue(e, KEY_DESCRIPTION));
					map.put(KEY_THUMB_URL, parser.getValue(e, KEY_THUMB_URL));
					map.put(KEY_URL, parser.getValue(e, KEY_URL));	
					appList.add(map);
				}	   
			}
			// onPostExecute ignores this result.
			return ("Executed");
		}

		@Override
		protected void onPostExecute (String result)
		{
			// Runs on the UI thread after doInBackground, so appList is complete here.
			list = findViewById(R.id.listApps);
			adapter = new LazyAdapter(InfoActivity.this, appList);
			list.setAdapter(adapter);
			// Click event for single list row
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{

				@Override
				public void onItemClick (AdapterView<?> parent, View view, int position, long id)
				{
					HashMap<String, String> data = adapter.getItem(position);
					// The url comes straight from the feed row.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.get(KEY_URL)));  
					startActivity(intent);
				}
			});
		}

		/**
		 * readLine drops line endings and each line is followed by "\n", so a last line without a
		 * newline gains one.
		 */
		public String convertStreamToString(InputStream is) throws Exception
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null)
			{
				sb.append(line).append("\n");
			}
			return sb.toString();
		}

		@Override
		protected void onProgressUpdate (Void... values)
		{
		}
	}


	@Override
	public void onDestroy ()
	{
		list = null;
		adapter = null;
		if (adView != null)
		{
			adView.removeAllViews();
			adView.destroy();
		}
		super.onDestroy();
	}
}
