/*
 * Plays one audio source at a time with a MediaPlayer, driven by broadcasts and reporting back by
 * broadcasts. The receiver stores the path and the analysis-mode values, then calls play. Paths
 * containing "http" are prepared asynchronously and started in onPrepared, while other paths are
 * prepared and started at once. A worker thread broadcasts the position once a second while the
 * player is playing and needUpdate is set, then waits on its own monitor. play, seekTo,
 * onPrepared, ACTIVITY_STARTED and onDestroy wake it with notify on that monitor. The buffering
 * percent reported by the player limits how far seekTo may jump.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class MusicPlayService extends Service {

	private MediaPlayer player;
	private InnerReceiver receiver;
	private Thread workThread;
	private volatile boolean isLooper;
	/**
	 * Set and cleared by the activity start and stop broadcasts, so progress is broadcast only
	 * while someone shows it.
	 */
	private volatile boolean needUpdate;
	private boolean isPause;
	/**
	 * Range 0 to 100 as reported by the player; it is reset for every new source.
	 */
	private int bufferedPercent = 0;
	private String currentPath = "";
	private int totalDuration = 0;
	/**
	 * In this mode the duration and start offset come from the intent rather than from the player.
	 */
	private boolean isFromAnaly = false;
	private int startMills = 0;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public void play(boolean newMedia)
	{
		// A paused player with the same source simply resumes; anything else resets and loads
		// currentPath from scratch.
		if(isPause && !newMedia)
			player.start();
		else
		{
			try{
				player.reset();
				// An empty path returns from the whole method, so isPause keeps its old value and
				// the worker is not woken.
				if(currentPath.equals(""))return;
				bufferedPercent = 0;
				player.setDataSource(currentPath);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				if(currentPath.contains("http"))
				{
					player.prepareAsync();
				}
				else
				{
					player.prepare();
					player.start();
				}
			} catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		isPause = false;
		// The worker waits on the thread object itself, so notify must hold that same monitor or
		// it would throw.
		synchronized(workThread)
		{
			try{
				workThread.notify();
			}catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	public void pause()
	{
		// Pausing only when playing keeps isPause true only for a real pause, which play() relies
		// on to resume instead of reload.
		if(player.isPlaying())
		{
			player.pause();
			isPause = true;
		}
	}
	
	public void stop()
	{
		player.stop();
		isPause = false;
	}
	
	public void seekTo(int time)
	{
		// only seek within the part that is already buffered
		int bufferedMills = totalDuration * bufferedPercent / 100;
		int endMills = totalDuration;
		if(isFromAnaly) {
			bufferedMills = (totalDuration + startMills) * bufferedPercent / 100;
			endMills = totalDuration + startMills;
		}
		// Local files count as fully buffered, so any time before the end is allowed.
		if(!currentPath.contains("http")) bufferedMills = endMills;
		if(time >= 0 && time <endMills)
		{
			if(time < bufferedMills)
			{
				player.seekTo(time);
				// Seeking while paused also resumes playback and wakes the worker so progress
				// updates start again.
				if(isPause)
	            {
					player.start();
					isPause = false;
					synchronized(workThread)
					{
						try{
							workThread.notify();
						}catch(Exception ex)
						{
							ex.printStackTrace();
						}
					}
	            }
			}
		}
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		isPause = false;
		player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				//send message
				Intent broadcast = new Intent("com.solvito.WNKkuaijicy.tiku.action.PLAY_STATE");
				final int state = 4; //completion
				broadcast.putExtra("playState", state);
				sendBroadcast(broadcast);
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning false makes MediaPlayer call the completion listener, so an error is
				// reported as the completion state.
				return false;
			}
		});
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer p) {
				// In analysis mode the player starts at startMills and keeps the intent's
				// duration. Otherwise the player's own duration is taken, and it is sent as
				// playduration.
				if(isFromAnaly) player.seekTo(startMills);
				else totalDuration = player.getDuration();
				player.start();
				synchronized(workThread)
				{
					try{
						workThread.notify();
					}catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
				Intent broadcast = new Intent("com.solvito.WNKkuaijicy.tiku.action.PLAY_STATE");
				final int state = 1; //start 
				broadcast.putExtra("playState", state);
				if(!isFromAnaly) broadcast.putExtra("playduration", totalDuration);
				sendBroadcast(broadcast);
			}
		});
		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				// Saved for seekTo's buffered limit and passed on as secondaryProgress for a
				// progress bar.
				bufferedPercent = percent;
				Intent intent = new Intent("com.solvito.WNKkuaijicy.tiku.action.CURRENT_MUSIC_CHANGED");
				intent.putExtra("secondaryProgress", percent);
				sendBroadcast(intent);
			}
		});
		needUpdate = true;
		isLooper = true;
		// broadcasts the play position every second while playing, then waits to be notified
		workThread = new Thread()
		{
			@Override
			public void run() {
				while(isLooper)
				{
					// the player is touched only under this lock, which onDestroy takes to release it
					synchronized(this)
					{
						while(needUpdate && player.isPlaying())
						{
							Intent intent = new Intent("com.solvito.WNKkuaijicy.tiku.action.PLAY_UPDATE_PROGRESS");
							intent.putExtra("currentProgress", player.getCurrentPosition());
							sendBroadcast(intent);
							try {
								// The timed wait releases the lock; a notify during it cuts the
								// one-second interval short.
								this.wait(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						try {
							// Rechecking isLooper stops the thread from blocking again if
							// onDestroy cleared it during the progress loop.
							if(isLooper) this.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		workThread.start();
		receiver = new InnerReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solvito.WNKkuaijicy.tiku.action.PAUSE");
    	filter.addAction("com.solvito.WNKkuaijicy.tiku.action.STOP");
    	filter.addAction("com.solvito.WNKkuaijicy.tiku.action.PLAY");
    	filter.addAction("com.solvito.WNKkuaijicy.tiku.action.SEEKTO");
    	filter.addAction("com.solvito.WNKkuaijicy.tiku.action.PLAY_STOP_SERVICE");
    	filter.addAction("com.solvito.WNKkuaijicy.tiku.action.ACTIVITY_STARTED");
    	filter.addAction("com.solvito.WNKkuaijicy.tiku.action.ACTIVITY_STOP");
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    		registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    	} else {
    		registerReceiver(receiver, filter);
    	}
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		// Both flags are cleared before notify, so the woken worker leaves both loops and ends.
		isLooper = false;
		needUpdate = false;
		isPause = false;
		synchronized(workThread)
		{
			try{
				workThread.notify();
			}catch(Exception ex)
			{
				ex.printStackTrace();
			}
			player.release();
		}
		unregisterReceiver(receiver);
	}
	
	private class InnerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.solvito.WNKkuaijicy.tiku.action.PLAY".equals(action))
			{
				// A PLAY broadcast without this extra counts as new media and reloads the source.
				boolean newMedia = intent.getBooleanExtra("newmedia", true);
				if(newMedia)
				{
					player.reset();
					currentPath = intent.getStringExtra("newmediapath");
					isFromAnaly = intent.getBooleanExtra("fromanaly", false);
					// Duration and start offset are read only in analysis mode; otherwise
					// totalDuration is taken from the player in onPrepared.
					if(isFromAnaly) {
						totalDuration = intent.getIntExtra("playduration", 0);
						startMills = intent.getIntExtra("playstartmills", 0);
					}
				}
				play(newMedia);
			}
			else if("com.solvito.WNKkuaijicy.tiku.action.PAUSE".equals(action))
			{
				pause();
			}
			else if("com.solvito.WNKkuaijicy.tiku.action.STOP".equals(action))
			{
				stop();
			}
			else if("com.solvito.WNKkuaijicy.tiku.action.SEEKTO".equals(action))
			{
				seekTo(intent.getIntExtra("currentProgress", 0));
			}
			else if("com.solvito.WNKkuaijicy.tiku.action.PLAY_STOP_SERVICE".equals(action))
			{
				// Progress updates stop before stopSelf, which leads to onDestroy ending the
				// worker and releasing the player.
				needUpdate = false;
				stopSelf();
			}
			else if("com.solvito.WNKkuaijicy.tiku.action.ACTIVITY_STARTED".equals(action))
			{
				needUpdate = true;
				// The notify wakes the worker from its open-ended wait so progress broadcasts
				// resume at once if audio is playing.
				synchronized(workThread)
				{
					workThread.notify();
				}
			}
			else if("com.solvito.WNKkuaijicy.tiku.action.ACTIVITY_STOP".equals(action))
			{
				// Clearing the flag alone is enough: the worker leaves its progress loop after the
				// current wait of at most one second.
				needUpdate = false;
			}
		}
	}
}
