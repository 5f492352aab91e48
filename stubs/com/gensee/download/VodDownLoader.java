/*
 * Stand-in for the recording SDK's downloader, written from the service's calls. The recording
 * server is a folder named by the system property gensee.vod.server, one file per recording named
 * by its vodId. A worker thread copies one recording at a time into the download folder; listener
 * calls are made on the main thread, and the list is kept in SharedPreferences.
 */
package com.gensee.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class VodDownLoader {
	public static final String SERVER = "gensee.vod.server";

	public interface OnDownloadListener {
		void onDLPrepare(String downLoadId);

		void onDLStart(String downLoadId);

		void onDLPosition(String downLoadId, int percent);

		void onDLFinish(String downLoadId, String localPath);

		void onDLStop(String downLoadId);

		void onDLError(String downLoadId, int errorCode);
	}

	private final OnDownloadListener listener;
	private final File dir;
	private final SharedPreferences prefs;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final List<VodDownLoadEntity> list = new ArrayList<>();
	private final List<VodDownLoadEntity> queue = new ArrayList<>();
	private boolean autoDownloadNext;
	private Task current;

	private VodDownLoader(Context context, OnDownloadListener listener, File dir) {
		this.listener = listener;
		this.dir = dir;
		prefs = context.getSharedPreferences("vod_downloads", Context.MODE_PRIVATE);
		for (String line : prefs.getString("list", "").split("\n")) {
			String[] field = line.split("\t");
			if (field.length < 6) continue;
			VodDownLoadEntity entity = new VodDownLoadEntity();
			entity.downLoadId = field[0];
			entity.vodSubject = field[1];
			entity.nickName = field[2];
			entity.nStatus = Integer.parseInt(field[3]);
			entity.nPercent = Integer.parseInt(field[4]);
			entity.nLength = Long.parseLong(field[5]);
			list.add(entity);
		}
	}

	public static VodDownLoader instance(Context context, OnDownloadListener listener, String dir) {
		return new VodDownLoader(context, listener, dir == null ? context.getFilesDir() : new File(dir));
	}

	public void setAutoDownloadNext(boolean autoDownloadNext) {
		this.autoDownloadNext = autoDownloadNext;
	}

	public List<VodDownLoadEntity> getDownloadList() {
		return list;
	}

	/** @return 0 queued, 1 already queued or finished, 3 folder not writable, 4 no such recording, 5 no id, 6 no server */
	public int download(String id) {
		String server = System.getProperty(SERVER);
		if (id == null || id.isEmpty()) return 5;
		if (server == null) return 6;
		File source = new File(server, id);
		if (!source.exists()) return 4;
		if (!(dir.isDirectory() || dir.mkdirs()) || !dir.canWrite()) return 3;
		VodDownLoadEntity entity = find(id);
		if (entity == null) {
			entity = new VodDownLoadEntity();
			entity.downLoadId = id;
			entity.vodSubject = source.getName();
			try {
				entity.nickName = Files.getOwner(source.toPath()).getName();
			} catch (IOException e) {
				entity.nickName = "";
			}
			list.add(entity);
		} else if (queue.contains(entity) || isCurrent(entity) || entity.nStatus == VodDownLoadStatus.FINISH.getStatus()) {
			return 1;
		}
		entity.nLength = source.length();
		entity.nStatus = VodDownLoadStatus.WAIT.getStatus();
		queue.add(entity);
		save();
		if (current == null) next();
		return 0;
	}

	public void stop(String id) {
		VodDownLoadEntity entity = find(id);
		if (entity == null || !queue.remove(entity) && !isCurrent(entity)) return;
		if (isCurrent(entity)) {
			current.cancelled = true;
			done(current);
		}
		entity.nStatus = VodDownLoadStatus.STOP.getStatus();
		save();
		listener.onDLStop(id);
	}

	public void delete(List<String> ids) {
		for (String id : ids) {
			stop(id);
			list.remove(find(id));
			new File(dir, id).delete();
		}
		save();
	}

	/** Ends the worker, leaving the list as it stands for the next instance. */
	public void release() {
		queue.clear();
		if (current != null) current.cancelled = true;
		current = null;
	}

	private VodDownLoadEntity find(String id) {
		for (VodDownLoadEntity entity : list) {
			if (entity.downLoadId.equals(id)) return entity;
		}
		return null;
	}

	private boolean isCurrent(VodDownLoadEntity entity) {
		return current != null && current.entity == entity;
	}

	/** Frees the worker for the next recording once the task has ended or was stopped. */
	private void done(Task task) {
		if (current != task) return;
		current = null;
		if (autoDownloadNext) next();
	}

	private void next() {
		if (queue.isEmpty()) return;
		current = new Task(queue.remove(0));
		current.start();
	}

	private void save() {
		StringBuilder text = new StringBuilder();
		for (VodDownLoadEntity e : list) {
			text.append(String.join("\t", e.downLoadId, e.vodSubject, e.nickName, "" + e.nStatus, "" + e.nPercent, "" + e.nLength)).append('\n');
		}
		prefs.edit().putString("list", text.toString()).apply();
	}

	private class Task extends Thread {
		final VodDownLoadEntity entity;
		volatile boolean cancelled;

		Task(VodDownLoadEntity entity) {
			this.entity = entity;
		}

		/** Sets the state and calls the listener on the main thread, unless this task was stopped or released by then. */
		private void post(VodDownLoadStatus status, int percent, Runnable call) {
			main.post(() -> {
				if (cancelled) return;
				entity.nStatus = status.getStatus();
				entity.nPercent = percent;
				save();
				call.run();
			});
		}

		@Override
		public void run() {
			String id = entity.downLoadId;
			File target = new File(dir, id);
			int percent = 0;
			post(VodDownLoadStatus.BEGIN, percent, () -> listener.onDLPrepare(id));
			try (InputStream in = new FileInputStream(new File(System.getProperty(SERVER), id));
					OutputStream out = new FileOutputStream(target)) {
				post(VodDownLoadStatus.START, percent, () -> listener.onDLStart(id));
				byte[] buffer = new byte[8192];
				long copied = 0;
				for (int n; (n = in.read(buffer)) > 0 && !cancelled; ) {
					out.write(buffer, 0, n);
					copied += n;
					int now = entity.nLength > 0 ? (int) Math.min(100, copied * 100 / entity.nLength) : 0;
					if (now > percent) {
						percent = now;
						post(VodDownLoadStatus.START, now, () -> listener.onDLPosition(id, now));
					}
				}
				post(VodDownLoadStatus.FINISH, 100, () -> listener.onDLFinish(id, target.getPath()));
			} catch (IOException e) {
				post(VodDownLoadStatus.FAILED, percent, () -> listener.onDLError(id, 1));
			}
			main.post(() -> done(this));
		}
	}
}
