/*
 * Lets the user search for tracks and start one playing. search() sends the query to a remote
 * endpoint on a background task and parses a JSON array of objects with name, trackname, url and
 * image. The results are appended to four parallel lists that the inner adapter shows by index.
 * Tapping a row copies the list and the chosen index into PlayerService's static fields, then
 * either calls playAt on the running service or starts the service, and opens Player. The four
 * lists must stay the same length, since they are all read by the same position.
 */
package com.obdania.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Search extends Activity {
	/**
	 * Parallel result lists: the same index describes the same track, and the adapter's row count
	 * comes from name.
	 */
	protected ArrayList<String> name = new ArrayList<String>();
	protected ArrayList<String> url = new ArrayList<String>();
	protected ArrayList<String> pic = new ArrayList<String>();
	protected ArrayList<String> trackname = new ArrayList<String>();
	EditText searchEdit;
	ListView listView;
	private adapter adapter;
	ImageLoader imageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
                requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search);
		AdView adView = new AdView(this);
                adView.setAdUnitId(getString(R.string.adid));
                adView.setAdSize(AdSize.BANNER);
                LinearLayout layout=(LinearLayout)findViewById(R.id.addlayout);
                layout.addView(adView);
                AdRequest adRequest = new AdRequest.Builder()
                // Add a test device to show Test Ads
               .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .build();
        adView.loadAd(adRequest);
		imageLoader=new ImageLoader(this);
		searchEdit=(EditText)findViewById(R.id.editText1);
		listView=(ListView)findViewById(R.id.listView1);
		adapter=new adapter();
		listView.setAdapter(adapter);
		
		
	((Button)findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// Blank or whitespace-only queries are ignored.
			if(!searchEdit.getText().toString().trim().equals(""))
				search();
			
		}
	});
	
	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
                // This assigns a reference, not a copy, so a later search that clears url also
                // empties the list the service reads.
                PlayerService.url =url;
                PlayerService.startPosition = position;
                PlayerService.name = name.get(position);
                PlayerService.trackname = trackname.get(position);
                PlayerService.picurl = pic.get(position);
                
                // A running service plays the row at once; otherwise startService triggers
                // onStartCommand, which plays startPosition.
                if(PlayerService.instance!=null){
                	try {
                		PlayerService.instance.playAt(position);
                	} catch (IllegalArgumentException e) {
                		e.printStackTrace();
                	} catch (IllegalStateException e) {
                		e.printStackTrace();
                	}
                	
                }
                else{
                	startService(new Intent(Search.this, PlayerService.class));
                	
                }
                startActivity(new Intent(Search.this, Player.class));
		}
	});
		
	}
	void search(){
		
		// Old results are cleared and the list redrawn before the request, so a failed search
		// leaves the list empty.
		name.clear();
		trackname.clear();
		pic.clear();
		url.clear();
		adapter.notifyDataSetChanged();
		
		AsyncTask<Void, Void, Void> updateTask = new AsyncTask<Void, Void, Void>() {

			ProgressDialog dialog = new ProgressDialog(Search.this);
			// filled off the UI thread, handed to the adapter's lists in onPostExecute
			ArrayList<String> name = new ArrayList<String>(), trackname = new ArrayList<String>(),
					url = new ArrayList<String>(), pic = new ArrayList<String>();
			boolean failed = false;

			@Override
			protected void onPreExecute() {
				dialog.setMessage("Working... ");
				dialog.setIndeterminate(true);
				dialog.show();
			}

			@Override
			protected Void doInBackground(Void... params) {
				
				// The query is URI-encoded and appended as a path segment, e.g. "a b" becomes
				// "a%20b".
				String searchUrl = "http://music-search.example/pushnotification/Applications/itune/"+Uri.encode(searchEdit.getText().toString());
				String response = "";
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(searchUrl);
				try {
					HttpResponse httpResponse = httpclient.execute(httppost);

					response = EntityUtils.toString(httpResponse.getEntity());
					Log.i("fhgfhj", response);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					failed = true;
				} catch (IOException e) {
					e.printStackTrace();
					failed = true;
				 
				}
				// After a network failure the response is still "", which JSONArray rejects with a
				// JSONException, so no rows are added.
				try {
					JSONArray results = new JSONArray(response);
					
					for(int i=0;i<results.length();i++){
						// getString throws when a key is missing, which stops parsing at that
						// object; rows parsed before it remain.
						JSONObject result=results.getJSONObject(i);
						name.add(result.getString("name"));
						trackname.add(result.getString("trackname"));
						url.add(result.getString("url"));
						pic.add(result.getString("image"));
						
					}
					
				} catch (JSONException f) {
					f.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// onPostExecute runs on the UI thread, so the adapter's lists are changed only
				// there.
				Search.this.name.addAll(name);
				Search.this.trackname.addAll(trackname);
				Search.this.url.addAll(url);
				Search.this.pic.addAll(pic);
				adapter.notifyDataSetChanged();
				if(name.size()==0)
				{
					final AlertDialog alertDialog = new AlertDialog.Builder(
							Search.this)
							.create();

					alertDialog.setTitle("Search");

					// failed tells a network error apart from a successful search with no matches.
					alertDialog.setMessage(failed ? "Search failed" : "No match found");
					alertDialog.setIcon(R.drawable.logo);
					alertDialog.setButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									alertDialog.cancel();

								}
							});
					alertDialog.show();
				
				}
				dialog.dismiss();
			}

		};
		// Without a connection the task never runs, and the list stays cleared with no message.
		if (DetectNetwork.hasConnection(getApplicationContext())) {

			updateTask.execute((Void[]) null);

		}
		
	}
	
	public class adapter extends BaseAdapter
	{ private LayoutInflater layoutInflater;
  

    public adapter() {
        layoutInflater = LayoutInflater.from(Search.this);
        
    }

	@Override
	public int getCount() {
		return name.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the index itself; callers use it as the key into the parallel lists.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.i("ddddddddd", "ddddddddd");
		if (convertView == null) {
			convertView = new View(Search.this);
		}

		// A new row is inflated on every call, so any supplied convertView is replaced rather than
		// reused.
		convertView = layoutInflater.inflate(R.layout.listitem, null);
			((TextView) convertView.findViewById(R.id.singer)).setText(name.get(position));
			((TextView) convertView.findViewById(R.id.songname)).setText(trackname.get(position));
			imageLoader.DisplayImage(pic.get(position), ((ImageView) convertView.findViewById(R.id.songpic)));
		
		
		
		return convertView;
	}
	
                
		}
	
	
}
