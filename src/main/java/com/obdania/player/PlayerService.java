/*
 * Streams a list of track URLs through one shared static MediaPlayer as a started, unbound
 * service. Search fills the static url, startPosition, trackname and picurl fields before the
 * service starts, and onStartCommand plays startPosition. playAt records the index and starts a
 * worker thread that calls play, which resets the player, sets the source and prepares it. The
 * prepared listener then starts playback, and onCompletion advances to the next index until the
 * list ends. A phone-state receiver pauses playback during calls and resumes it when the line goes
 * idle. Most failures finish the active Player screen.
 */
package com.obdania.player;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

public class PlayerService extends Service implements MediaPlayer.OnErrorListener,
		MediaPlayer.OnCompletionListener {

	private IntentFilter filter;
	private Handler handler;
	NotificationManager mNotificationManager;
	/**
	 * Index into url of the current track; volatile because playAt writes it on the caller's
	 * thread while the worker thread reads it.
	 */
	public volatile int position;
	NotificationCompat.Builder mBuilder;
	int notifyID = 1;
	int numMessages = 0;
	int compCount = 0;
	/**
	 * Last buffering percentage (0 to 100) reported by the player; Player scales it by the track
	 * duration.
	 */
	static int bufferedPercent = 0;
	public Boolean playThreadDone = false;
	Boolean isNext = false;
	Boolean isPrev = false;
	Boolean isComplete = false;
	public Boolean isPause = false;
	int currentPos = 0;
	static int current = 0;
	int repeatcount = 0;
	Boolean isRepeat = false;
	Boolean isPrepare = false;
	Boolean isShuffel = false;
	/**
	 * Static track fields written by Search before playAt or startService, so they must be set
	 * before playback begins.
	 */
	protected static int startPosition;
	protected static String name;
	static String picurl;
	protected static String trackname;
	static ArrayList<String> url;
	Utilities utilities;
	/**
	 * Single player shared with Player; stopMusic and onDestroy set it to null, after which calls
	 * made through it fail and are caught by the callers.
	 */
	static MediaPlayer mPlayer;
	private SharedPreferences prefs;
	SharedPreferences pref;
	/**
	 * Set in onCreate and cleared in onDestroy; Search uses it to choose between calling playAt
	 * directly and starting the service.
	 */
	static PlayerService instance;
	call_reciver call;
        
	PlayerService service;

	@Override
	public IBinder onBind(Intent intent) {
		// Started-only service: ServiceBinder is never handed out because binding returns null.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

		if (call == null) {
			call = new call_reciver();
			registerReceiver(call, filter);
		}
		prefs = getSharedPreferences(Player.class.getSimpleName(),
				Context.MODE_PRIVATE);
		pref = getSharedPreferences("pref", Context.MODE_PRIVATE);
		// Repeat and shuffle flags are read from the "pref" preferences here; repeat() and
		// shuffel() later flip only the in-memory copies.
		isRepeat = pref.getBoolean("repeat", false);
		isShuffel = pref.getBoolean("shuffel", false);
		service = new PlayerService();

		handler = new Handler();
		playThreadDone = false;
		mPlayer = new MediaPlayer();
		mPlayer.setOnErrorListener(this);
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				mPlayer.start();
				isPrepare = true;
			}
		});
		mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {

				// Only stores the percentage; Player polls it once a second.
				bufferedPercent = percent;

			}
		});

	}

	public class ServiceBinder extends Binder {
		PlayerService getService() {
			return PlayerService.this;
		}
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("juhh", "hhmhjkhkj");
		// Each start request plays startPosition, so the row picked in Search plays when the
		// service is first started; START_NOT_STICKY keeps the system from recreating the service
		// after it is killed.
		playAt(startPosition);

		return START_NOT_STICKY;
	}

	public void playAt(final int index) {
		try {
			// The index is stored before the thread starts, and the thread reads position only
			// once it holds the lock, so taps in quick succession resolve to the latest index.
			position = index;
			new Thread(new Runnable() {
				public void run() {
					try {
						// one thread at a time on the shared player, each playing the last pick
						synchronized (PlayerService.class) {
							play(url.get(position));
						}
						
						
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					// Set once the worker finishes, whether or not play succeeded.
					playThreadDone = true;
				}
			}).start();
			Log.i("flow1", "6");
			// Each call rebuilds the notification; tapping it reopens the Player through CLEAR_TOP
			// and SINGLE_TOP, and FLAG_CANCEL_CURRENT replaces the previous pending intent.
			mBuilder = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.logo).setContentTitle("SongPlayer")
					.setContentText("");
			Intent resultIntent = new Intent(this, Player.class);
			resultIntent
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent resultPendingIntent = PendingIntent.getActivity(
					getApplicationContext(), 1, resultIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);

			mBuilder.setContentIntent(resultPendingIntent);
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// The badge number counts the track changes made since the service started.
			mBuilder.setContentText("").setNumber(++numMessages);
			mNotificationManager.notify(notifyID, mBuilder.build());
		} catch (Exception e) {
                    if (Player.activeInstance != null)
        {
            Player.activeInstance.finish();
        }
		}
	}

	public void repeat() {
		try {
		
		if (isRepeat.equals(false)) {
			isRepeat = true;
		} else {
			isRepeat = false;
		}
                }
                catch(Exception e)
                {
                     if (Player.activeInstance != null)
        {
            Player.activeInstance.finish();
        }
                }

	}

	public int getPosition() {
		return mPlayer.getCurrentPosition();
	}

	public int getDuration() {
		return mPlayer.getDuration();
	}

	/**
	 * Resets the shared player for a new source: stop is wrapped on its own because it throws
	 * IllegalStateException in the idle or error states, and reset returns the player to idle so
	 * setDataSource is accepted. prepare blocks until the stream is ready, which is why playAt
	 * runs this method off the main thread. Any exception inside is caught here and finishes the
	 * Player screen.
	 */
	public void play(String source) throws IllegalArgumentException,
			IllegalStateException, IOException {
		Log.i("juhh", "hhmhjkhkj");
		try {

			isPrepare = false;

			// isNext and isPrev simply flag indices 1 and 0.
			if (position == 1) {
				isNext = true;
			} else {
				isNext = false;
			}
			if (position == 0) {
				isPrev = true;
			} else {
				isPrev = false;
			}
			try
			{
			mPlayer.stop();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			
			  if (mPlayer != null)
	            {
	                mPlayer.reset();
	            }
		
			mPlayer.setDataSource(source);

			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

				mPlayer.prepare();

		
		} catch (Exception e) {
			e.printStackTrace();
			 if (Player.activeInstance != null)
		        {
		            Player.activeInstance.finish();
		        }
		}
	}

	public void next() throws IllegalArgumentException, IllegalStateException,
			IOException {
	try
	{
			if (position < 1) {
				mPlayer.reset();
				position = position + 1;
				play("");
				
				mBuilder.setContentText("").setNumber(++numMessages);
				mNotificationManager.notify(notifyID, mBuilder.build());
			}
		}
		catch(Exception e)
		{
			 if (Player.activeInstance != null)
		        {
		            Player.activeInstance.finish();
		        }
		}
	}

	public void back() throws IllegalArgumentException, IllegalStateException,
			IOException {
           try
            {
			if (position > 0) {
				mPlayer.reset();
				position = position - 1;
				play("");
				mBuilder.setContentText("").setNumber(++numMessages);
				mNotificationManager.notify(notifyID, mBuilder.build());
			}
            }
            catch(Exception e)
            {
            	 if (Player.activeInstance != null)
			        {
			            Player.activeInstance.finish();
			        }
            }
		
			

	}

	public void resumeMusic() {
            try
            {
		Log.i("flow1", "8");
		if (mPlayer.isPlaying() == false) {
			mPlayer.start();
		}
            }
            catch(Exception e)
            {
                 if (Player.activeInstance != null)
        {
            Player.activeInstance.finish();
        }
            }
	}

	/**
	 * Releases the player and sets it to null; only a new onCreate creates another one.
	 */
	public void stopMusic() {
                    try
                    {
		mPlayer.stop();
		mPlayer.release();
		mPlayer = null;
                    }
                    catch(Exception e)
                    {
                         if (Player.activeInstance != null)
        {
            Player.activeInstance.finish();
        }
                    }

	}

	/**
	 * Takes milliseconds; Player passes seek bar progress, which is in milliseconds because the
	 * bar's max is set to the duration.
	 */
	public void setProgress(int msec) {
		mPlayer.seekTo(msec);
	}

	@Override
	public void onDestroy() {
		System.out.println("problem1");
		super.onDestroy();

		try {
			System.out.println("problem2");
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			notificationManager.cancel(notifyID);
			System.out.println("problem3");

			try
			{
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; that case is ignored.
			if(call!=null)
			 unregisterReceiver(call);
			}
			catch(IllegalArgumentException arg)
			{
		
			}
			// Cleared before the player is released so that a later Search tap starts a fresh
			// service instead of calling into this one.
			instance = null;

			stopForeground(true);
			if (mPlayer != null) {
				// If stop throws, release is skipped, but the finally block still sets the field
				// to null before the outer catch runs.
				try {
					mPlayer.stop();
					mPlayer.release();
				} finally {
					mPlayer = null;
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			 if (Player.activeInstance != null)
			 Player.activeInstance.finish();
		} catch (Exception e) {
			 if (Player.activeInstance != null)
			 Player.activeInstance.finish();
		}

	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {

		try
		{
		Toast.makeText(this, "music player failed", Toast.LENGTH_SHORT).show();
		if (mPlayer != null) {
			// reset, not release: the shared player stays usable for the next track
			mPlayer.reset();
		}
		}
		catch(Exception e)
		{
			 if (Player.activeInstance != null)
		        {
		            Player.activeInstance.finish();
		        }
		}

		// Returning false tells MediaPlayer the error was not handled, so onCompletion follows and
		// moves on to the next track.
		return false;
	}

	public void shuffel() {
            try
            {
		if (isShuffel.equals(false)) {
			isShuffel = true;
		} else
			isShuffel = false;
            }
            catch(Exception e)
            {
                if (Player.activeInstance != null)
        {
            Player.activeInstance.finish();
        }
            }
	}

	// Pauses playback while a call rings or is active and resumes it afterwards
	public class call_reciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try
			{
			String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			Bundle extras = intent.getExtras();

			if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
				extras.getString("incoming_number");
				Log.e("incoming_number", "incoming_number");

				// Pauses only when audio is actually playing and records that with isPause, for
				// both ringing and off-hook states.
				if (mPlayer.isPlaying()) {
					mPlayer.pause();
					isPause = true;
				}
			} else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
				Log.e("incoming_numberfff", "incoming_number");

				if (mPlayer.isPlaying()) {
					mPlayer.pause();
					isPause = true;
				}
			} else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
				Log.e("incoming_numberfffffffff", "incoming_number");

				// Resumes only what this receiver paused, so playback the user paused is not
				// restarted when a call ends.
				if (isPause.equals(true)) {
					mPlayer.start();
					isPause = false;
				}
			}
			}
			catch(Exception e)
			{
				 if (Player.activeInstance != null)
			        {
			            Player.activeInstance.finish();
			        }
			}

		}

	}

	@Override
	public void onCompletion(MediaPlayer mp) {
           try
            {
		isPrepare=false;
		isComplete = true;
		mPlayer.reset();
	
		// After the last index, playback simply stops; e.g. with 3 URLs, finishing index 2 plays
		// nothing more.
		if(position<url.size()-1)
		playAt(position+1);
	
		
	
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

	}

}
