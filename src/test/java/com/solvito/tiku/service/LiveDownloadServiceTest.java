/*
 * Drives LiveDownloadService under Robolectric with broadcast intents, then checks the livevod
 * rows, the copied files, the list broadcasts and the toasts. The recording server is a temporary
 * folder whose path goes into the VodDownLoader.SERVER property. Each recording is a file named by
 * its id, with a matching row. Copies run on a worker thread, so waitFor polls the row while
 * idling the main looper to run the listener calls the worker posted. Named pipes hold a copy
 * part-way, so stop and destroy can be tested in the middle of a download.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.gensee.download.VodDownLoader;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.live.vod.VodDownEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveDownloadServiceTest {
	private static final String VOD = "com.solvito.WNKkuaijicy.tiku.live.vod.";
	@Rule
	public TemporaryFolder server = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	private DatabaseUtil db;
	private ServiceController<LiveDownloadService> controller;

	@Before
	public void setUp() {
		// The downloader reads this property on each add and again when the worker opens the
		// source.
		System.setProperty(VodDownLoader.SERVER, server.getRoot().getPath());
		db = new DatabaseUtil(app);
		// Only downloadRunningWhenDestroyedResumesOnCreate destroys this instance and builds a
		// second one.
		controller = Robolectric.buildService(LiveDownloadService.class).create();
	}

	@After
	public void tearDown() {
		db.close();
	}

	/** A recording on the server, with its row in the app's recording list. */
	private File recording(String id, String content) throws Exception {
		// Only vodId is given, so status and localPath start as the table's empty defaults.
		db.getWritableDatabase().execSQL("INSERT INTO livevod (vodId) VALUES (?)", new Object[] {id});
		return Files.writeString(server.getRoot().toPath().resolve(id), content).toFile();
	}

	/** A recording that is a named pipe, so that the copy waits for what the test feeds it. */
	private File pipe(String id) throws Exception {
		File file = recording(id, "");
		file.delete();
		// The plain file is replaced by a FIFO at the same path. The worker's open blocks until
		// the test opens the write end, and its reads wait for fed bytes. This needs mkfifo on the
		// host.
		new ProcessBuilder("mkfifo", file.getPath()).start().waitFor();
		return file;
	}

	private void send(Intent intent) {
		app.sendBroadcast(intent);
		// Idling runs the receiver and anything it posted, so the asserts that follow see the
		// result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void send(String action, String vodId) {
		send(new Intent(VOD + action).putExtra("vodId", vodId));
	}

	/** Waits until the recording's row has the status: 1 START, 4 STOP, 5 FINISH, 6 FAILED. */
	private void waitFor(String id, String status) throws Exception {
		// 250 rounds of 20 ms allow about five seconds. Each idle runs the listener calls queued
		// by the worker, which the test expects to update the row.
		for (int i = 0; i < 250 && !status.equals(db.queryByVodId(id).status); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(status, db.queryByVodId(id).status);
	}

	private String downloaded(String id) throws Exception {
		// localPath is expected to name the downloaded copy.
		return Files.readString(new File(db.queryByVodId(id).localPath).toPath());
	}

	private List<Intent> listBroadcasts() {
		List<Intent> lists = new ArrayList<>();
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if ((VOD + "notifyWTKlist").equals(sent.getAction())) lists.add(sent);
		}
		return lists;
	}

	@SuppressWarnings("unchecked")
	private List<VodDownEntity> lastList() {
		List<Intent> lists = listBroadcasts();
		// The latest list broadcast; this throws if none was sent.
		return (List<VodDownEntity>) lists.get(lists.size() - 1).getSerializableExtra("vodentity");
	}

	@Test
	public void addDownloadsTheRecordingAndBroadcastsEachStep() throws Exception {
		// 35000 bytes take five 8192-byte reads, with percent steps 23, 46, 70, 93 and 100.
		// Together with the prepare, start and finish calls, that gives well over three list
		// broadcasts.
		String content = "lecture".repeat(5000);
		recording("v1", content);
		send("add", "v1");
		waitFor("v1", "5");
		assertEquals(content, downloaded("v1"));
		VodDownEntity entity = lastList().get(0);
		assertEquals("v1", entity.getDownloadId);
		assertEquals(100, entity.getnPercent);
		assertEquals(content.length(), entity.getnLength);
		List<Intent> lists = listBroadcasts();
		assertTrue(lists.size() > 3);
		// The index extra must rise by one per broadcast. For example, a first index of 0 and
		// seven broadcasts give a last index of 6.
		assertEquals(lists.get(0).getIntExtra("index", -1) + lists.size() - 1, lists.get(lists.size() - 1).getIntExtra("index", -1));
	}

	@Test
	public void addMistakesEachShowTheirToast() throws Exception {
		send("add", "");
		assertEquals("传入参数为空", ShadowToast.getTextOfLatestToast());
		send("add", "missing");
		assertEquals("目标不存在", ShadowToast.getTextOfLatestToast());
		recording("v1", "x");
		send("add", "v1");
		// The second add finds v1 already queued or finished.
		send("add", "v1");
		assertEquals("录制件已在下载队列中", ShadowToast.getTextOfLatestToast());
		// With the property cleared, the server check fails first, even though v1 exists.
		System.clearProperty(VodDownLoader.SERVER);
		send("add", "v1");
		assertEquals("下载地址为空", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stopThenBeginDownloadsAgain() throws Exception {
		File pipe = pipe("v1");
		send("add", "v1");
		// Opening the write end unblocks the worker. Closing it at the end of the try block gives
		// the reader end-of-file.
		try (FileOutputStream feed = new FileOutputStream(pipe)) {
			feed.write("first part".getBytes());
			waitFor("v1", "1");
			// The stop arrives while the writer is still open, so the copy is part-way through.
			send("stop", "v1");
		}
		// This is checked right after send, with no polling, so stop must take effect once the
		// looper is idle.
		assertEquals("4", db.queryByVodId("v1").status);
		assertEquals(4, lastList().get(0).getnStatus);
		pipe.delete();
		// The pipe becomes a regular file, so begin can copy all of it without the test feeding
		// it.
		Files.writeString(pipe.toPath(), "whole");
		send("begin", "v1");
		waitFor("v1", "5");
		assertEquals("whole", downloaded("v1"));
	}

	@Test
	public void deleteRemovesListedRecordingsAndTheirFiles() throws Exception {
		for (String id : Arrays.asList("v1", "v2", "v3")) {
			recording(id, id);
			send("add", id);
		}
		// The worker copies one recording at a time in queue order, so v3 finishing means v1 and
		// v2 have finished too.
		waitFor("v3", "5");
		send(new Intent(VOD + "delete").putStringArrayListExtra("vodlist", new ArrayList<>(Arrays.asList("v1", "v2"))));
		assertEquals(1, lastList().size());
		assertEquals("v3", lastList().get(0).getDownloadId);
		// Downloads are expected in the app's files folder, named by id.
		assertFalse(new File(app.getFilesDir(), "v1").exists());
		assertFalse(new File(app.getFilesDir(), "v2").exists());
		assertTrue(new File(app.getFilesDir(), "v3").exists());
	}

	@Test
	public void notifyListBroadcastsTheCurrentList() throws Exception {
		recording("v1", "x");
		send("add", "v1");
		waitFor("v1", "5");
		// Clearing first means lastList can only see the broadcast caused by notifylist.service.
		shadowOf(app).clearBroadcastIntents();
		send("notifylist.service", null);
		assertEquals(5, lastList().get(0).getnStatus);
	}

	@Test
	public void downloadRunningWhenDestroyedResumesOnCreate() throws Exception {
		File pipe = pipe("v1");
		send("add", "v1");
		try (FileOutputStream feed = new FileOutputStream(pipe)) {
			waitFor("v1", "1");
			// The copy is blocked in the pipe at status 1 when the service is destroyed.
			controller.destroy();
		}
		pipe.delete();
		Files.writeString(pipe.toPath(), "resumed");
		// A fresh service must pick up the unfinished download, this time reading the regular file
		// that replaced the pipe.
		Robolectric.buildService(LiveDownloadService.class).create();
		waitFor("v1", "5");
		assertEquals("resumed", downloaded("v1"));
	}

	@Test
	public void failedCopyLeavesFailedInTheRow() throws Exception {
		recording("v1", "x").delete();
		// A folder with the recording's name passes the existence check, but opening it as a
		// stream throws IOException, which ends in status 6.
		new File(server.getRoot(), "v1").mkdir();
		send("add", "v1");
		waitFor("v1", "6");
	}
}
