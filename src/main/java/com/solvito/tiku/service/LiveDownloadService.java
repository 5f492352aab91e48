/*
 * Runs a background download queue for recorded videos through VodDownLoader, copies each
 * download's status into the local database, and broadcasts the whole queue to listeners. On
 * creation it restarts queued entries and registers a receiver for add, delete, begin, stop and
 * refresh actions. Every receiver action and every downloader callback ends in notifyData, which
 * copies the downloader's current list into VodDownEntity objects and sends it as one broadcast.
 * Each status callback reads the database row for the download id, changes its status field and
 * writes it back under the same id.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.gensee.download.VodDownLoadEntity;
import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.gensee.rtlib.ChatResource;
import com.gensee.utils.GenseeLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LiveDownloadService extends Service implements VodDownLoader.OnDownloadListener{

	@Override
	public void onDLFinish(String downLoadId, String localPath) {
		// The row gets the library's numeric finish status, stored as a string, plus the local
		// file path, so later readers of the row can find the downloaded file.
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status=""+VodDownLoadStatus.FINISH.getStatus();
		vodBean.localPath=localPath;
		baseUtil.updateByVodId(vodBean,downLoadId);
		notifyData(5);
		Log.v("LiveLoad", "vodBean.status -- " + vodBean.status + ", localPath= " + localPath);
	}

	@Override
	public void onDLPosition(String downLoadId, int percent) {
		notifyData(6);
	}

	@Override
	public void onDLPrepare(String downLoadId) {
		GenseeLog.i(TAG, "onDLPrepare downLoadId = " + downLoadId);
		currentVodId = downLoadId;
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status="100";
		baseUtil.updateByVodId(vodBean,downLoadId);
		notifyData(7);
	}
	
	@Override
	public void onDLStart(String downLoadId) {
		GenseeLog.i(TAG, "onDLStart downLoadId = " + downLoadId);
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status=""+VodDownLoadStatus.START.getStatus();
		baseUtil.updateByVodId(vodBean,downLoadId);
		notifyData(8);
	}

	@Override
	public void onDLStop(String downLoadId) {
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		// A row whose stored status is the empty string is left as it is, and no list broadcast is
		// sent in that case.
		if(!"".equals(vodBean.status)){
			vodBean.status=""+VodDownLoadStatus.STOP.getStatus();
			baseUtil.updateByVodId(vodBean,downLoadId);
			notifyData(9);
		}
	}
	
	@Override
	public void onDLError(String downLoadId, int errorCode) {
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status=""+VodDownLoadStatus.FAILED.getStatus();
		baseUtil.updateByVodId(vodBean,downLoadId);
		notifyData(10);
	}
	private VodDownLoader mVodDownLoader;
	private LiveReceiver receiver;
	private IntentFilter filter;
	private static final String TAG = "DownloadService";
	private String currentVodId;
	private static final int DURTIME=2000;
	private DatabaseUtil baseUtil;
	@Override
	public void onCreate() {
		super.onCreate();
		
		baseUtil=new DatabaseUtil(this);
		ChatResource.initChatResource(this);
		mVodDownLoader = VodDownLoader.instance(this, this,null );
		// The downloader moves on to the next queued entry by itself after each one ends;
		// download() sets this again before every add.
		mVodDownLoader.setAutoDownloadNext(true);
		
		// resume downloads that were still pending or running
		List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
		// Entries left in start, begin, wait or deny state from an earlier run are handed back to
		// the downloader so they continue without user action.
		for( int i = 0;i < downloadList.size();i++){
			if(downloadList.get(i).getnStatus()== VodDownLoadStatus.START.getStatus() || downloadList.get(i).getnStatus()==VodDownLoadStatus.BEGIN.getStatus()
					|| downloadList.get(i).getnStatus()== VodDownLoadStatus.WAIT.getStatus() || downloadList.get(i).getnStatus()== VodDownLoadStatus.DENY.getStatus()){
				mVodDownLoader.download(downloadList.get(i).getDownLoadId());
			}
		}
		
		receiver = new LiveReceiver();

		filter = new IntentFilter();
		filter.addAction("com.solvito.WNKkuaijicy.tiku.live.vod.add");
		filter.addAction("com.solvito.WNKkuaijicy.tiku.live.vod.delete");
		filter.addAction("com.solvito.WNKkuaijicy.tiku.live.vod.begin");
		filter.addAction("com.solvito.WNKkuaijicy.tiku.live.vod.stop");
		filter.addAction("com.solvito.WNKkuaijicy.tiku.live.vod.notifylist.service");
		// On API 33 and later the receiver is registered as not exported, so only broadcasts from
		// this app reach it; older versions use the two-argument call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(receiver, filter);
		}
	}
	
	@Override
	public void onDestroy() {
		this.unregisterReceiver(receiver);
		mVodDownLoader.release();
		mVodDownLoader = null;
		super.onDestroy();
	}
	
	protected class LiveReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			Log.v("LiveLoad", "action: " + action);
			// Adds go through download() so that its return code can produce a toast, while begin
			// calls the downloader directly and gives no such feedback.
			if("com.solvito.WNKkuaijicy.tiku.live.vod.add".equals(action)){
				// add vod
				String vodId = intent.getStringExtra("vodId");
				download(vodId);
			}else if("com.solvito.WNKkuaijicy.tiku.live.vod.delete".equals(action)){
				// delete vod
				mVodDownLoader.delete(intent.getStringArrayListExtra("vodlist"));
				notifyData(1);
			}else if("com.solvito.WNKkuaijicy.tiku.live.vod.begin".equals(action)){
				// begin
				mVodDownLoader.download(intent.getStringExtra("vodId"));
				notifyData(2);
			}else if("com.solvito.WNKkuaijicy.tiku.live.vod.stop".equals(action)){
				// stop
				mVodDownLoader.stop(intent.getStringExtra("vodId"));
				notifyData(3);
			}else if("com.solvito.WNKkuaijicy.tiku.live.vod.notifylist.service".equals(action)){
				// notify list
				notifyData(4);
			}
		}
	}
	private void download(String vodId) {
		mVodDownLoader.setAutoDownloadNext(true);
		// The downloader's return code picks a toast; any code not listed here, success included,
		// shows nothing.
		synchronized (this) {
			switch (mVodDownLoader.download(vodId)) {
			case 1:
				Toast.makeText(this, "录制件已在下载队列中", DURTIME).show();
				break;
			case 4:
				Toast.makeText(this, "目标不存在", DURTIME).show();
				break;
			case 5:
				Toast.makeText(this, "传入参数为空", DURTIME).show();
				break;
			case 6:
				Toast.makeText(this, "下载地址为空", DURTIME).show();
				break;
			case 3:
				Toast.makeText(this, "SD卡异常", DURTIME).show();
				break;
			}
		}
	}
	
	/**
	 * The counter is static, so it keeps rising across service instances in the same process and
	 * lets receivers tell successive snapshots apart.
	 */
	private static int index = 0;
	
	private void notifyData(int tag){
		List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
		List<VodDownEntity> downlist = new ArrayList<VodDownEntity>();
		// The tag changes nothing but this extra logging, which only happens for the finish
		// callback; every other tag sends the same snapshot.
		if(tag==5)
		{
			Log.v("LiveLoad", "downloadList : " + downloadList.size());
			for(int i=0;i<downloadList.size();i++)
			{
				Log.v("LiveLoadDownload", "downloadList : " + downloadList.get(i).getNickName());
			}
		}
		// Only five fields of each entry are copied, in the downloader's list order, into objects
		// that can travel as a serializable extra.
		for( int i = 0;i < downloadList.size();i++){
			VodDownEntity entity = new VodDownEntity();
			entity.getnStatus = downloadList.get(i).getnStatus();
			entity.getVodSubject = downloadList.get(i).getVodSubject();
			entity.getnPercent = downloadList.get(i).getnPercent();
			entity.getDownloadId = downloadList.get(i).getDownLoadId();
			entity.getnLength = downloadList.get(i).getnLength();
			downlist.add(entity);
		}
		Intent intentchange = new Intent("com.solvito.WNKkuaijicy.tiku.live.vod.notifyWTKlist");
		intentchange.putExtra("vodentity", (Serializable)downlist);
		intentchange.putExtra("index", index++);
		sendBroadcast(intentchange);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}

}
