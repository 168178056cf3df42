/*
 * Binds a list of string maps to rows of title, description and thumbnail, and loads each
 * thumbnail from its URL once in the background. The thumbs cache, keyed by URL, is shared by
 * getView and the download tasks. getView starts a LoadingTheThumb only for a URL that has no key
 * yet. The task's onPostExecute stores the bitmap and asks the list to rebind, so the next getView
 * finds it.
 */
package gsg.satnhue.musical.tabla;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class LazyAdapter extends BaseAdapter
{
	private Activity activity;
	private ArrayList<HashMap<String, String>> data;
	// null while loading or when not to be had
	private HashMap<String, Bitmap> thumbs = new HashMap<String, Bitmap>();

	public LazyAdapter (Activity a, ArrayList<HashMap<String, String>> d)
	{
		activity = a;
		data = d;
	}

	@Override
	public int getCount ()
	{
		return data.size();
	}

	@Override
	public HashMap<String, String> getItem (int position)
	{
		return data.get(position);
	}

	@Override
	public long getItemId (int position)
	{
		// The position doubles as the id, so ids follow the list order.
		return position;
	}

	@Override
	public View getView (int position, View convertView, ViewGroup parent)
	{
		View vi = convertView;
		// A recycled row keeps its old thumbnail, so both branches below set the image.
		if (vi == null)
		{
			vi = activity.getLayoutInflater().inflate(R.layout.list_row, parent, false);
		}
		TextView title = vi.findViewById(R.id.title);
		TextView description = vi.findViewById(R.id.description);
		ImageView thumb = vi.findViewById(R.id.list_image);
		HashMap<String, String> app = data.get(position);
		title.setText(app.get(InfoActivity.KEY_TITLE));
		description.setText(app.get(InfoActivity.KEY_DESCRIPTION));
		String url = app.get(InfoActivity.KEY_THUMB_URL);
		Bitmap bmp = thumbs.get(url);
		if (bmp != null)
		{
			thumb.setImageBitmap(bmp);
		}
		else
		{
			thumb.setImageResource(R.drawable.ic_launcher);
			// No key means the URL was never requested, and the null put marks it as in flight, so
			// later rebinds start no second download. A failed download leaves that null in place,
			// so its rows keep the placeholder.
			if (!thumbs.containsKey(url))
			{
				thumbs.put(url, null);
				new LoadingTheThumb(url).execute();
			}
		}
		return vi;
	}

	public class LoadingTheThumb extends AsyncTask<Void,Void,Bitmap>
	{
		private String url;

		LoadingTheThumb (String url)
		{
			this.url = url;
		}

		@Override
		protected Bitmap doInBackground (Void... params)
		{
			try
			{
				InputStream in = new URL(url).openStream();
				Bitmap bmp = BitmapFactory.decodeStream(in);
				in.close();
				return bmp;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute (Bitmap bmp)
		{
			if (bmp != null)
			{
				// Runs on the main thread, so the cache update and the rebind happen where getView
				// reads the cache.
				thumbs.put(url, bmp);
				notifyDataSetChanged();
			}
		}
	}
}
