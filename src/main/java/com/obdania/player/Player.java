/*
 * Runs the now-playing screen, which shows and controls playback owned by PlayerService. The
 * screen reads that service's static fields (mPlayer, instance, url, picurl, trackname,
 * bufferedPercent) and does not bind to the service. A Handler loop refreshes the cover, title,
 * timers and seek bar once a second. The play, next, previous and seek controls call straight into
 * the shared player or into playAt. Only one Player is kept alive through the static
 * activeInstance field, which PlayerService also uses to close this screen when one of its own
 * operations fails.
 */
package com.obdania.player;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class Player extends Activity {
	private Runnable updateRunnable;
	ImageLoader imageLoader;
	Handler handler=new Handler();
	/**
	 * Most recent Player screen; onCreate finishes any earlier one, and onDestroy clears the field
	 * only if it still points here, so an older screen being destroyed late cannot wipe a newer
	 * screen's reference.
	 */
	static Player activeInstance;
ImageView albumImage;
     SeekBar seekBar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
            
            // Window features have to be requested before setContentView installs the layout.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
                 if (activeInstance != null) {
            activeInstance.finish();
        }
        activeInstance= this;
		setContentView(R.layout.player);
		// The banner ad is built in code and added to the addlayout container; emulator runs
		// request test ads.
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
        final Button prev=(Button)findViewById(R.id.button1);
        final Button next=(Button)findViewById(R.id.button2);
		final Button play=(Button)findViewById(R.id.imageView2);
	
		play.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                            try{
                                // The button shows the action a tap will perform: the play
                                // drawable while paused and the pause drawable while playing. If
                                // mPlayer is null or in a bad state, the exception is printed and
                                // the tap has no effect.
                                if(PlayerService.mPlayer.isPlaying()){
				play.setBackgroundDrawable(getResources().getDrawable(R.drawable.play));
				PlayerService.mPlayer.pause();
		
                                }
                                else{
                                   
                                      play.setBackgroundDrawable(getResources().getDrawable(R.drawable.pause));
			 PlayerService.mPlayer.start();
				}
                            }
                            catch(Exception e){
                               e.printStackTrace();
                            }
                             
			}
		});
                seekBar=(SeekBar)findViewById(R.id.seekBar1);	
		final TextView trackText=(TextView)findViewById(R.id.textView1);
		final TextView currentText=(TextView)findViewById(R.id.current);
		final TextView totalText=(TextView)findViewById(R.id.total);
		imageLoader=new ImageLoader(this);
		albumImage=(ImageView)findViewById(R.id.imageView1);
		// Refreshes the track info, timers and seek bar once a second
		updateRunnable = new Runnable() {
		    public void run() {
                        imageLoader.DisplayImage(PlayerService.picurl, albumImage, 1);
                        trackText.setText(PlayerService.trackname);
				try{	
					// Timers and seek bar change only while audio plays; when paused, only the
					// button drawable is reset, so the bar keeps its last values.
					if(PlayerService.mPlayer.isPlaying()&& PlayerService.instance!=null){
						play.setBackgroundDrawable(getResources().getDrawable(R.drawable.pause));
						currentText.setText(Utilities.milliSecondsToTimer(PlayerService.instance.getPosition()));
						totalText.setText(Utilities.milliSecondsToTimer(PlayerService.instance.getDuration()));
                                                seekBar.setMax(PlayerService.instance.getDuration());
                                                seekBar.setProgress(PlayerService.instance.getPosition());
                                                // Scales the buffered percentage into milliseconds
                                                // on the same scale as the bar's max, e.g. 40% of a
                                                // 200000 ms track gives 80000; multiplying before
                                                // dividing keeps integer precision.
                                                seekBar.setSecondaryProgress(PlayerService.bufferedPercent*PlayerService.instance.getDuration()/100);
					
						
					}
					else  {
						play.setBackgroundDrawable(getResources().getDrawable(R.drawable.play));
		
                }
                                }
                                catch(Exception e){
                                    e.printStackTrace();
                                }
					// Reposted outside the try block so that a failed refresh never ends the
					// once-a-second loop.
					handler.postDelayed(updateRunnable, 1000);
		    }
		};
		// onCreate already runs on the UI thread, so the first refresh runs at once and later ones
		// come from the handler.
		runOnUiThread(updateRunnable);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
                            try{
				// Only user drags seek; the refresh loop's own setProgress calls arrive with
				// fromUser false and so do not seek the player back. Drags made while paused are
				// ignored.
				if(fromUser)
				if(PlayerService.mPlayer.isPlaying())
                                    PlayerService.instance.setProgress(progress);
                            }
                            catch(Exception e){
                                e.printStackTrace();
                            }
				
			}
		});
		next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                            try{
				if(PlayerService.instance!=null){
					// Advances only while a later index exists, e.g. with 5 URLs (indices 0 to 4)
					// a tap at index 4 does nothing.
					if(PlayerService.instance.position<PlayerService.url.size()-1)
					PlayerService.instance.playAt(PlayerService.instance.position+1);	
				
				}
                            }
                            catch(Exception e){
                                e.printStackTrace();
                            }
			}
		});
		prev.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                           try{
				if(PlayerService.instance!=null){
					// Steps back only above index 0; at the first track the tap does nothing.
					if(PlayerService.instance.position>0)
					PlayerService.instance.playAt(PlayerService.instance.position-1);	
				
				}
                           }
                           catch(Exception e){
                               e.printStackTrace();
                           }
			}
		});
		
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the refresh loop so it no longer runs and touches views after the screen is gone.
		handler.removeCallbacks(updateRunnable);
		if (activeInstance == this)
			activeInstance = null;
	}
	
}
