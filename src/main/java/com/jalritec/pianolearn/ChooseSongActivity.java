/*
 * Lets the user pick a song from a list that mixes bundled .mid assets with the user's server song
 * collection, or from server search results. Pull-down reloads page 1 and pull-up fetches the next
 * page. The searching flag chooses which of two lists, two page controllers and two server calls
 * are used, and the shared listenerfresh and listenermore callbacks fill the chosen list and push
 * it to the adapter. Tapping a row loads the song bytes and checks the MIDI header. It then asks
 * for a hand and a mode, and returns the bytes with title and prompt to the caller as the result
 * before finishing.
 */
package com.jalritec.pianolearn;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.jalritec.feeltraining.app.AppHelper;
import com.jalritec.pianolearn.db.UserInfoKeeper;
import com.jalritec.pianolearn.http.DownloadPublication;
import com.jalritec.pianolearn.http.Response;
import com.jalritec.pianolearn.http.api.BabyApi;
import com.jalritec.pianolearn.json.JSONPARAS;
import com.jalritec.pianolearn.market.DialogActivity;
import com.jalritec.pianolearn.market.IpListView;
import com.jalritec.pianolearn.market.SearchUI;
import com.jalritec.pianolearn.market.mode.Song;
import com.jalritec.pianolearn.util.PageCtroller;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class ChooseSongActivity extends DialogActivity implements
		AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2 {
	/**
	 * Song list outside search mode: asset files first, then collection pages appended as replies
	 * arrive.
	 */
	ArrayList<FileUri> songlist;
	IconArrayAdapter adapter;
	protected static final String TAG = "chooseActivity";
	EditText filterText;
	private SearchUI ui;
	IpListView listView;
	/**
	 * When true, selects songlistDisplay, pageCtroller2 and the search request; doMySearch sets it
	 * and the back key clears it.
	 */
	private boolean searching = false;
	/**
	 * Paging state for the collection list; pageCtroller2 holds paging for search results.
	 */
	PageCtroller pageCtroller1;
	PageCtroller pageCtroller2;
	ArrayList<FileUri> songlistDisplay;
	/**
	 * Handles page-1 replies. Search replies are read from the "songs" JSON array, others as a
	 * plain song list. A non-empty page calls reSet on the matching controller, and the branch
	 * follows the value of searching when the reply arrives.
	 */
	DownloadPublication.myOnsendInfomationListener listenerfresh = new DownloadPublication.myOnsendInfomationListener() {

		@Override
		public void onSendSuccess(Object obj) {
			if (searching) {
				try {
					Response response = (Response) obj;
					List<Song> songs = JSONPARAS.getViews(Song.class,
							response.asJSONObject().optJSONArray(
									"songs"));
					songlistDisplay.addAll(Song.toFileUrls(songs));
					if (songs != null && songs.size() > 0) {
						pageCtroller2.reSet();
					}
				} catch (Exception e) {
				}
			} else {
				try {
					Response response = (Response) obj;
					List<Song> songs = response
							.asList(Song.class);
					List<FileUri> temps = Song.toFileUrls(songs);
					songlist.addAll(temps);
					if (songs != null && songs.size() > 0) {
						pageCtroller1.reSet();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onSendFaild(Object obj) {
		}

		@Override
		public void onNetWorksError() {
		}

		@Override
		public void onFinaly() {
		if (searching) {
			adapter.notifyDataSetChanged(songlistDisplay);
		} else {
			adapter.notifyDataSetChanged(songlist);
		}
		// Ends the pull-to-refresh state so the list can be pulled again.
		listView.onRefreshComplete();
	}
};

/**
 * Handles later-page replies like listenerfresh, but a non-empty page calls add on the matching
 * controller instead of reSet; an empty page calls neither.
 */
DownloadPublication.myOnsendInfomationListener listenermore = new DownloadPublication.myOnsendInfomationListener() {

	@Override
	public void onSendSuccess(Object obj) {
		if (searching) {
			try {
				Response response = (Response) obj;
				List<Song> songs = JSONPARAS.getViews(Song.class,
						response.asJSONObject().optJSONArray(
								"songs"));
				songlistDisplay.addAll(Song.toFileUrls(songs));
				if (songs != null && songs.size() > 0) {
					pageCtroller2.add();
				}
			} catch (Exception e) {
			}
		} else {

			try {
				Response response = (Response) obj;
				List<Song> songs = response
						.asList(Song.class);
				List<FileUri> temps = Song.toFileUrls(songs);
				songlist.addAll(temps);
				if (songs != null && songs.size() > 0) {
					pageCtroller1.add();

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public void onSendFaild(Object obj) {
	}

	@Override
	public void onNetWorksError() {
	}

	@Override
	public void onFinaly() {
		if (searching) {
			adapter.notifyDataSetChanged(songlistDisplay);
		} else {
			adapter.notifyDataSetChanged(songlist);
		}
		listView.onRefreshComplete();
	}
};

/** Create this activity. */
@Override
public void onCreate(Bundle state) {
	super.onCreate(state);
	// Both page controllers must exist before the first refresh below, since the reply listeners
	// call them.
	pageCtroller1 = new PageCtroller();
	pageCtroller2 = new PageCtroller();
	ui = new SearchUI(getApplicationContext());
	setContentView(ui);
	listView = ui.getListView();
	AppHelper.initAppInfo(this);
	setTitle("MidiSheetMusic: Choose Song");

	songlist = new ArrayList<FileUri>();
	// The adapter must exist before the initial load because onFinaly pushes lists into it.
	adapter = new IconArrayAdapter(this);
	listView.setAdapter(adapter);
	// Initial load: searching is still false here, so this loads assets plus page 1 of the
	// collection.
	onPullDownToRefresh(listView);
	listView.getRefreshableView().setOnItemClickListener(this);
	listView.setOnRefreshListener(this);
	ui.getButton().setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			doMySearch(ui.getEditText().getText().toString());
		}
	});
	// setFinishOnTouchOutside exists only from API 11, so older devices skip it.
	if (android.os.Build.VERSION.SDK_INT >= 11)
	{
		this.setFinishOnTouchOutside(true);
	}
}

@Override
public void onResume() {
	super.onResume();
	// doMySearch and onKeyDown call onResume directly to switch the shown list to match the search
	// state.
	if (searching) {
		adapter.notifyDataSetChanged(songlistDisplay);
	} else {
		adapter.notifyDataSetChanged(songlist);
	}
}

/** Load internal midi files (located in the /assets directory) */
void loadAssetMidiFiles() {
	 try {
			AssetManager assetMgr = getResources().getAssets();
			// Lists only the asset root and uses each file name as both path and title; an
			// IOException leaves songlist with whatever was added before it.
			String[] files = assetMgr.list("");
			for (String file : files) {
				if (file.endsWith(".mid")) {
					FileUri url = new FileUri(assetMgr, file ,file);
					songlist.add(url);
				}
			}
		} catch (IOException e) {

		}

}

@SuppressWarnings("deprecation")
private void loadMidiFilesFromStorage(Uri filename) {
	ContentResolver resolver = getContentResolver();
	String columns[] = new String[] { MediaStore.Audio.Media._ID, // 0
			MediaStore.Audio.Media.TITLE, // 1
			MediaStore.Audio.Media.MIME_TYPE }; // 2

	// The LIKE filter narrows rows in the provider; the suffix check below then keeps only MIME
	// types ending in /midi or /mid.
	String selection = MediaStore.Audio.Media.MIME_TYPE + " LIKE '%mid%'";
	Cursor cursor = resolver.query(filename, columns, selection, null, null);
	if (cursor == null)
		return;
	// An empty result closes the cursor and returns without touching songlist.
	if (!cursor.moveToFirst()) {
		cursor.close();
		return;
	}
	do {
		int idcol = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
		int titlecol = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
		int mimecol = cursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE);
		long id = cursor.getLong(idcol);
		String title = cursor.getString(titlecol);
		String mimetype = cursor.getString(mimecol);
		if (mimetype.endsWith("/midi") || mimetype.endsWith("/mid")) {
			// Item URI is the query URI plus the row id, e.g. id 42 appends /42.
			Uri uri = Uri.withAppendedPath(filename, "" + id);
			FileUri file = new FileUri(resolver, uri, title);
			songlist.add(file);
		}
	} while (cursor.moveToNext());
	cursor.close();
}

/** Check whether the byte array has a valid MIDI header or not.
 * The first four bytes must be the letters MThd.
 */
boolean hasMidiHeader(byte[] data) {
	try {
		// Needs at least four bytes; onItemClick calls this only after checking length > 6.
		String header = new String(data, 0, 4, "US-ASCII");
		if (header.equals("MThd")) {
			return true;
		} else {
			return false;
		}
	} catch (UnsupportedEncodingException e) {
		return false;
	}
}

/** Display an error dialog to the user */
void showErrorDialog(String msg) {
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	builder.setMessage(msg);
	// Not cancelable, so the dialog closes only through OK.
	builder.setCancelable(false);
	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface arg0, int arg1) {
			// Do nothing		
		}
	});
	AlertDialog alert = builder.create();
	alert.show();
}

/**
 * When the user clicks on a song, open the piano activity to
 * play the song.
 */
@Override
public void onItemClick(AdapterView<?> parent,
		final View view, int position, long id) {
	// Row positions are shifted by one before indexing the adapter, so row 1 maps to item 0.
	final FileUri file = adapter.getItem(position-1);
	AppHelper.showProgress("");
	// Song bytes arrive through this callback; the progress shown above stays until a mode button
	// or the error branch stops it.
	file.getData(new FileUri.callBack() {

		@Override
		public void onLoad(byte[] result) {
			// Data counts as MIDI only when longer than 6 bytes and starting with MThd; anything
			// else goes to the error dialog.
			if (result != null && result.length > 6
					&& hasMidiHeader(result)) {
				final Intent intent = new Intent(ChooseSongActivity.this, PianoActivity.class);
				intent.putExtra("MidiDataID", result);
				intent.putExtra("MidiTitleID", file.toString());
				//添加提示信息
				intent.putExtra("MidiPromID", file.promt);
				DialogInterface.OnClickListener onclick = new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Indexes follow the piano_hand_item order also used by getDedult: 0 left,
						// 1 right, anything else hole; the choice is stored as soon as it is
						// picked.
						switch (which) {
						case 0:
							MyApp.setHandMode(HandMode.left);
							break;
						case 1:
							MyApp.setHandMode(HandMode.right);
							break;
						
						default:
							MyApp.setHandMode(HandMode.hole);
							break;
						}
					}
				};
				new AlertDialog.Builder(ChooseSongActivity.this)              
				.setTitle(R.string.piano_dlg_model_choose)                
				.setIcon(R.drawable.icon)             
				.setSingleChoiceItems(R.array.piano_hand_item,getDedult(),onclick)              
				.setPositiveButton(R.string.piano_dlg_model_learn,
						new DialogInterface.OnClickListener() {
					// Both buttons set play scene, return the intent as RESULT_OK, stop progress
					// and finish; they differ only in piano mode, learn here and free below.
					public void onClick(DialogInterface dialog, int whichButton) {
						MyApp.getInstance().setPianoMode(PianoMode.learn);
						MyApp.getInstance().setSceneMode(SceneMode.play);
						setResult(RESULT_OK, intent);
						AppHelper.stopProgress();
						ChooseSongActivity.this.finish();
					}
				}).setNegativeButton(R.string.piano_dlg_model_practice,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int whichButton) {
						MyApp.getInstance().setPianoMode(PianoMode.free);
						MyApp.getInstance().setSceneMode(SceneMode.play);
						setResult(RESULT_OK, intent);
						AppHelper.stopProgress();
						ChooseSongActivity.this.finish();
					}
				}).show(); 
			} else {
				AppHelper.stopProgress();
				showErrorDialog("Error: Unable to open song: "
						+ file.toString());
			}
		}
	});
}

	/**
	 * Preselected dialog index for the current hand mode: right gives 1, left 0, and hole keeps
	 * the default 2.
	 */
	protected int getDedult() {
		int d = 2;
		switch (MyApp.getHandMode()) {
		case right:
			d = 1;
			break;
		case left:
			d = 0;
			break;
		default:
			break;
		}
		return d;
	}

	private void doMySearch(String query)
	{
		// Shows the current search list first, then reloads page 1 of results for the text in the
		// search box.
		searching = true;
		onResume();
		onPullDownToRefresh(listView);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back while searching leaves search mode, resets search paging and shows the collection
		// list again, consuming the key instead of closing the activity.
		if(keyCode == KeyEvent.KEYCODE_BACK && searching == true){
			searching = false;
			pageCtroller2.reSet();
			onResume();
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}
	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		if (searching) {
			// A fresh list on each pull-down, so page 1 replaces earlier results; the request asks
			// for page 1 with the search box text.
			songlistDisplay = new ArrayList<FileUri>();
			BabyApi.getInstance(this).excuteSearchSongs_collection(
					UserInfoKeeper.getUserId(this), ui.getEditText()
							.getText().toString(), 1L, listenerfresh);
		} else {
			songlist = new ArrayList<FileUri>();
			// Assets are added before the request, so they sit ahead of the server songs appended
			// later.
			loadAssetMidiFiles();
			BabyApi.getInstance(this).excuteSoneCollection(
							UserInfoKeeper.getUserId(this), 1, listenerfresh);
		}
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		// Requests the page held by the matching controller; listenermore appends the reply.
		if (searching) {
			BabyApi.getInstance(this).excuteSearchSongs_collection(
					UserInfoKeeper.getUserId(this), ui.getEditText()
							.getText().toString(), pageCtroller2.pageNo,
					listenermore);
		} else {
			BabyApi.getInstance(this).excuteSoneCollection(
					UserInfoKeeper.getUserId(this), pageCtroller1.pageNo,
					listenermore);
		}
	}

}
