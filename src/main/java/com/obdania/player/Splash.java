/*
 * Shows the splash layout, then a background thread waits _splashTime milliseconds (4000),
 * finishes the splash and opens Search unless the splash is already finishing.
 */
package com.obdania.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

public class Splash extends Activity{
	private Thread splashThread;
	  protected int _splashTime = 4000;

	  
	@Override
	   public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
                 requestWindowFeature(Window.FEATURE_NO_TITLE);
	        setContentView(R.layout.splash);
	        splashThread = new Thread() {
	            @Override
	            public void run() {
	               try {
	                  synchronized(this) {
	                     // Waits on the thread's own monitor with a timeout; nothing calls notify,
	                     // so it returns after the timeout or on interrupt.
	                     wait(_splashTime);
	                  }
	               } catch(InterruptedException e) {} 
	               finally {
	            	   // Skips launching Search if the splash is already finishing, e.g. after
	            	   // Back.
	            	   if (!isFinishing()) {
	            	   finish();
	                  Intent i = new Intent();
	                  i.setClass(Splash.this, Search.class);
	                 
	                  startActivity(i);
	            	   }
	             
	              }
	            	
	            }
	         };
	         splashThread.start();
	      }
	}
