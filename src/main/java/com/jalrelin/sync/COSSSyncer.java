package com.jalrelin.sync;

import android.content.Context;
import android.os.AsyncTask;

import com.jalrelin.data.DataEncryption;
import com.jalrelin.data.DataSerializer;
import com.jalrelin.data.SyncDTO;
import com.jalrelin.localstorage.LocalDBStorage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/*
 * This Class uses a two thread synching mechanism
 * one with the local db to sync to server, and one from the server to store
 * locally. These run on timed delays and look for any updates and additions
 * and works on them as an individual thread, hence freeing up the app to process
 * other stuff
 */

public class COSSSyncer {

	/**
	 * Milliseconds between full sync passes.
	 */
	private final long SYNC_LOOP_TIMEOUT = 1000;
	/**
	 * Milliseconds between polls while no save has been flagged.
	 */
	private final long SYNC_WAIT_FOR_EVENT_TIMEOUT = 100;
	private Context context;
	private SyncToServer syncLoop;
	private final String serverPostUrl;
	private final String serverGetUrl;
	private final String serverListUrl;
	private DataSerializer serializer;
	/**
	 * Static, so one flag is shared by every syncer; upload passes wait until it is true.
	 */
	public static volatile boolean checkToSync = false;
	private String workingOnKey = "";
	private SyncFromServer syncFromServer;

	public COSSSyncer(Context context, String postUrl, String listUrl,
			String getUrl, DataSerializer serializer){
		this.context = context;
		this.serverPostUrl = postUrl;
		this.serverGetUrl = getUrl;
		this.serverListUrl = listUrl;
		this.serializer = serializer;
		this.syncLoop = new SyncToServer();
		// Settings are read once here; later changes to the stored ids are not seen by either
		// task.
		this.syncLoop.initTask();
		this.syncFromServer = new SyncFromServer();
		this.syncFromServer.initTask();
	}//constructor

	public void enableSync() {
		// The upload task runs on the thread pool, beside the download task. The argument is not
		// read, and an AsyncTask can execute only once, so restarting needs new instances.
		this.syncFromServer.execute("");
		this.syncLoop.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
	}// enableSync

	public void disableSync() {
		// cancel(false) sets the cancelled flag; each loop ends at its next check of it.
		this.syncLoop.cancel(false);
		this.syncFromServer.cancel(false);
	}// disable sync
	
	public String getWorkingKey()
	{
		return this.workingOnKey;
	}
	/*
	 * This class syncs from the server: it loops, lists all keys on the
	 * server and pulls in every key that is missing locally or newer on the
	 * server than the local copy.
	 */
	private class SyncFromServer extends AsyncTask<String, String, Integer> {

		
		private String lastSynced = null;
		private LocalDBStorage db = null;
		private String applicationId = null;
		private String userId = null;
		
		public void initTask() {
			this.db = LocalDBStorage.getInstance(context);
			this.lastSynced = this.db.getSettingsValue("lastSynced");
			this.applicationId = this.db.getSettingsValue("applicationId");
			this.userId = this.db.getSettingsValue("userId");
		}// initTask

		@Override
		protected Integer doInBackground(String... params) {
			
			while (!isCancelled()) {
				
				//get a list of all stuff from the server
				POSTRequest post = new POSTRequest();
				post.addNameValuePair("appid", this.applicationId);
				post.addNameValuePair("userid", this.userId);
				String jsonString = post.executeAndGetResponse(serverListUrl);
				// Responses are decrypted before being deserialized, both here and for single
				// keys.
				jsonString = DataEncryption.decryptData(jsonString);
				
				ListObject[] objects = serializer.deserializeObject(jsonString, ListObject[].class);
				// An unreachable server or an unreadable answer lists no keys this pass.
				if (objects == null)
					objects = new ListObject[0];
				ArrayList<String> keysToSync = new ArrayList<String>();
				
				//find what keys exist
				for(ListObject objKey : objects) 
				{
					//get the last modified stamp
					String lastSaved = db.getUpdatedValue(objKey.key);
					if(lastSaved != null)
					{
						//compare datetimes
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						try {
							Date dateSynced = sdf.parse(objKey.updated);
							Date dateUpdated = sdf.parse(lastSaved);
							
							// Only a strictly newer server stamp queues the key; equal stamps are
							// skipped. A stamp that fails to parse skips the key until the next
							// pass.
							if(dateSynced.compareTo(dateUpdated) > 0)
							{
								keysToSync.add(objKey.key);
							}//don't have latest version
						} catch (ParseException e) {
							e.printStackTrace();
						}//date parse exception
					}//check to see if update value exists
					else
					{
						// A key with no local stamp has never been stored, so it is always
						// fetched.
						keysToSync.add(objKey.key);
					}//doesnt exist
					
				}// for each key
				
				//sync all the keys from the server
				for(String key : keysToSync)
				{
					POSTRequest postReq = new POSTRequest();
					postReq.addNameValuePair("appid", this.applicationId);
					postReq.addNameValuePair("userid", this.userId);
					postReq.addNameValuePair("key", key);
					jsonString = postReq.executeAndGetResponse(serverGetUrl);
					jsonString = DataEncryption.decryptData(jsonString);
					
					RetrieveDTO newObj = serializer.deserializeObject(jsonString, RetrieveDTO.class);
					
					//save this data to the local store
					if (newObj != null)
						this.db.saveRetrievedObject(newObj);
					
				}//for keys to sync read from server
				
				try {
					// An interrupt only shortens the wait; the loop keeps running.
					Thread.sleep(SYNC_LOOP_TIMEOUT);
				} catch (InterruptedException e) {
					
				}
			}//mainloop
			return 0;

		}// doinBackground
		
	}// SyncFromServer


	/**
	 * This class basically keeps looking at the local storage db provider for
	 * new keys and when it finds one, syncs it to the server and marks it true.
	 */
	private class SyncToServer extends AsyncTask<String, String, Integer> {

		private volatile String currentKey = null;
		private String lastSynced = null;
		private LocalDBStorage db = null;
		private String applicationId = null;
		private String userId = null;

		public void initTask() {
			this.db = LocalDBStorage.getInstance(context);
			this.lastSynced = this.db
					.getSettingsValue("lastSynced");
			this.applicationId = this.db
					.getSettingsValue("applicationId");
			this.userId = this.db.getSettingsValue("userId");

			// The first key to upload is picked before the task starts.
			this.currentKey = this.db.getUnSyncedKey(this.lastSynced);
			
		}// initTask

		@Override
		protected Integer doInBackground(String... params) {
			
			
			
			while (!isCancelled()) {
				

				// Check to sync -> when a command is executd to save data
				if (!checkToSync) {
					try {
						Thread.sleep(SYNC_WAIT_FOR_EVENT_TIMEOUT);
					} catch (InterruptedException ex) {

					}//timeout intterupt
					continue;
				}//ask if a 'save' was made

				// data has been updated -- so lets look get a key to work on
				// and sync all of them
				if (this.currentKey == null)
					this.currentKey = this.db.getUnSyncedKey(this.lastSynced);
				while (this.currentKey != null && !isCancelled()) {
					
					SyncDTO obj = this.db.getSyncDTO(currentKey);
					
					if(obj.value != null) //should be
					{
						POSTRequest post = new POSTRequest();
						post.addNameValuePair("appid", this.applicationId);
						post.addNameValuePair("key", obj.key);
						post.addNameValuePair("data", obj.value);
						post.addNameValuePair("updated", obj.updated);
					
						String jsonString = post.executeAndGetResponse(serverPostUrl);
						jsonString = DataEncryption.decryptData(jsonString);
						SyncResultObject responseObject = serializer.deserializeObject(jsonString, SyncResultObject.class);
						
						if(responseObject != null)
						{
							// A key is marked synced only when the server confirms it; otherwise
							// it is retried after the wait.
							if(responseObject.synced)
							{
								//mark db and move on to the next key here, not on the UI thread
								synchronized (this) {
									this.db.setSyncToTrue(obj.key);
									
									publishProgress(currentKey);
									this.currentKey = this.db.getUnSyncedKey(this.lastSynced);
								}
								continue;
							}//update db with sync value true
						}//check the response object
					}//check if data was got from db
					// Unconfirmed, unanswered or no longer stored: a key is picked again after the wait.
					this.currentKey = null;
					break;
				}// while keys exist

				// wait before checking for new additions
				try {
					Thread.sleep(SYNC_LOOP_TIMEOUT);
				} catch (InterruptedException ex) {

				}//timeout intterupt
				
			}// while not cancelled
			return 0;

		}// do in background

		
		@Override
		protected synchronized void onProgressUpdate(String...currentKey)
		{
			// The next unsynced key, as the upload loop has already picked it; null ends the loop
			// until the next pass.
			this.currentKey = this.db.getUnSyncedKey(lastSynced);
		}//onProgressUpdate
		
	}// SyncToServer



}// COSSSyncer
