/*
 * Runs a three-tab activity that searches for videos, lists the results and manages a queue of
 * downloads. The find button resets the shared static searcher and launches page 1. A handler
 * polls its finished flag every 100 ms to update a progress dialog, then copies results into the
 * results list. Scrolling to the end requests further pages. Choosing a result adds it to the
 * static download list. A background loop posts a refresh to the UI thread every 2 s; that refresh
 * redraws the rows and starts a waiting item while fewer than two run. Each item's StatusDownload
 * (0 waiting, 1 downloading, 2 done, 3 error, 4 cancelled) decides its row colour and its action
 * menu.
 */
package com.landeza.tubetomp3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.appnext.appnextsdk.Appnext;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The scroll listener drives result paging. The ad-event callbacks at the end of the class are
 * left empty.
 */
public class VideoDownloader extends ListActivity implements AbsListView.OnScrollListener, AdEventListener {

	Appnext appnext;

	/**
	 * Every download path is built by concatenating directoryBase with one subfolder, so each
	 * subfolder value ends in "/". onCreate may replace directoryVideo and directoryMusic with
	 * lines read from config.dat, and those lines are used exactly as read. The fields are static,
	 * so every instance in the process shares them.
	 */
	public static String directoryBase="/sdcard/";
	public static String directoryMusic="Music/";
	public static String directoryVideo="Video/";
	public static String directoryApp="DroidYoutubeDownloader/";	

/**
 * Returns true for mounted storage, including read-only mounts, and for any state not listed here.
 * It returns false only for the five listed unavailable states.
 */
public static Boolean testerSDCard() {
	String auxSDCardStatus = Environment.getExternalStorageState();
	if (auxSDCardStatus.equals(Environment.MEDIA_MOUNTED)) {
		return true;
	} else if (auxSDCardStatus.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
		return true;
	} else if (auxSDCardStatus.equals(Environment.MEDIA_NOFS)) {
		return false;
	} else if (auxSDCardStatus.equals(Environment.MEDIA_REMOVED)) {
		return false;
	} else if (auxSDCardStatus.equals(Environment.MEDIA_SHARED)) {
		return false;
	} else if (auxSDCardStatus.equals(Environment.MEDIA_UNMOUNTABLE)) {
		return false;
	} else if (auxSDCardStatus.equals(Environment.MEDIA_UNMOUNTED)) {
		return false;
	} else {
		return true;
	}
}


String AppName = "Droid Youtube Downloader";
String AppVersion = "V3.9";

// ----------------- Controle de fermeture de l'application --------/
static Context mContext;
/**
 * Set to true only by the close-confirmation dialog, so finish() stops counting queued items; the
 * dialog's back button resets it.
 */
boolean mCloseConfirmed=false;
/**
 * Menu ids and dialog ids are separate number spaces, so IDM_CLOSE sharing 5 with
 * DIALOG_YES_NO_MESSAGE, or IDM_SETTINGS sharing 4 with DIALOG_PROGRESS, does not clash.
 */
private static final int IDM_CLOSE = 5;
// -----------------------------------------------------------------*/

// ------------------- handle (getChars) and Menu ------------------*/
CheckBox myCheckYoutube;
CheckBox myCheckDaily;
TextView leftText;
TextView rightText;
// -----------------------------------------------------------------*/

// ---------------------- Main Tabhost -----------------------------*/
TabHost tabs;
// -----------------------------------------------------------------*/

// ------------------ Identifiants des menus -----------------------*/
private static final int	IDM_ABOUT = 1;
private static final int	IDM_HOME = 2;
private static final int	IDM_CANCEL = 3;
private static final int	IDM_SETTINGS = 4;
// -----------------------------------------------------------------*/

// ---------------------- Pour la Bar de progression ---------------*/
private static final int DIALOG_PROGRESS = 4;
private static final int DIALOG_YES_NO_MESSAGE = 5;
private static final int DIALOG_INFO = 6;

/**
 * Assigned only when onCreateDialog builds DIALOG_PROGRESS. The find button calls setProgress
 * right after showDialog, which relies on showDialog having created the dialog synchronously the
 * first time.
 */
private static ProgressDialog mProgressDialog;
private Handler mProgressHandler;
// -----------------------------------------------------------------*/

// --------------- Pour la gestion des téléchargements -------------*/
private static ArrayList<VideoUint> m_VideoDownload = null;
private DownloadsAdapter m_adapterDownload;
// -----------------------------------------------------------------*/

private OrderAdapter m_adapter;
/**
 * Search state is static and is read by worker threads; mPage holds the last page number
 * requested, starting at 1.
 */
static String strWhat;
static searcher mySearch;
static int mPage = 1;
static boolean searching = false;
private final boolean FULLVERSION = true;

/**
 * Created while the activity is constructed on the main thread, so the runnables posted from the
 * refresh thread run on the UI thread.
 */
final Handler mHandlerRefresh = new Handler();
final Runnable mUpdateRefresh = new Runnable() {
	public void run() {
		updateResultsInUi();
	}
};

/**
 * Receives getOrders from the paging worker once a page has finished.
 */
final Handler mHandler = new Handler();
final Runnable mUpdateResults = new Runnable() {
	public void run() {
		getOrders();
	}
};

private Bundle bundle;
private StartAppAd startAppAd;

private ArrayList<VideoUint> m_VideoFound = null;
/**
 * Re-entry guard: a call that finds it true returns at once without touching the queue.
 */
private boolean blockRoutine;
/**
 * Volatile, because the refresh thread reads it in its loop condition while onDestroy writes it on
 * the UI thread.
 */
private volatile boolean mDestroyed = false;

/**
 * Called every 2 s on the UI thread. It redraws the download rows, counts the items with status 1
 * and, below two, starts the first item with status 0. AAC and MP3 items download into the music
 * folder, and video items into the video folder. Example: statuses [1, 0, 0] give a count of 1, so
 * only the item at index 1 starts. The item at index 2 waits for a later tick, after index 1's
 * status has changed. The loop stops at the first waiting item whatever its actionType.
 */
private void updateResultsInUi() {

	if (!blockRoutine) {
		blockRoutine = true;

		try {

			m_adapterDownload.notifyDataSetChanged();
			int nombreDownload = 0;
			for (int u = 0; u < m_adapterDownload.getCount(); u++) {
				if (m_adapterDownload.getItem(u).StatusDownload == 1) {
					nombreDownload++;
				}
			}
			// At most two downloads run at once: start the first waiting one
			if (nombreDownload < 2) {
				for (int u = 0; u < m_adapterDownload.getCount(); u++) {
					if (m_adapterDownload.getItem(u).StatusDownload == 0) {
						if (m_adapterDownload.getItem(u).actionType == VideoUint.actionTypeAudioAAC) {
							m_adapterDownload.getItem(u).downloadAudio(directoryBase+directoryMusic, "AAC");
							break;
						} else if (m_adapterDownload.getItem(u).actionType == VideoUint.actionTypeAudioMp3) {
							m_adapterDownload.getItem(u).downloadAudio(directoryBase+directoryMusic, "MP3");
							break;
						} else if (m_adapterDownload.getItem(u).actionType == VideoUint.actionTypeVideo) {
							m_adapterDownload.getItem(u).downloadMovie(directoryBase+directoryVideo);
						}
						break;
					}
				}
			}
			blockRoutine = false;
		} finally {

		}

	}

}

/**
 * Posts a refresh to the UI thread every 2000 ms until the activity is destroyed. An interrupt is
 * caught, so the loop just goes on. updateResultsInUi therefore always runs on the main thread.
 */
private void refreshThread() {
	Thread t;

	t = new Thread(new Runnable() {
		public void run() {
			while (!mDestroyed) {
				try {
					// Refresh the download list every 2 seconds
					mHandlerRefresh.post(mUpdateRefresh);
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	});
	t.start();
}

/**
 * Builds the dialogs requested through showDialog. The activity keeps each created dialog, so this
 * runs once per id. The info branch falls through to the final return, while the close and
 * progress branches return directly.
 */
@Override
protected Dialog onCreateDialog(int id) {
	Dialog dialog = null;
	switch (id) {
	case DIALOG_INFO:
		LayoutInflater factory = LayoutInflater.from(VideoDownloader.this);
		final View textEntryView = factory.inflate(R.layout.dialog, null);
		TextView myText = (TextView) textEntryView.findViewById(R.id.txtDescriptionDiag);
		myText.setText(getString(R.string.disclaimer1)+getString(R.string.disclaimer2));
		dialog = new AlertDialog.Builder(VideoDownloader.this).setIcon(R.drawable.info).setTitle(getString(R.string.disclaimer))
				.setView(textEntryView)
				.setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							BufferedOutputStream file;
							// Accepting creates an empty config.dat in the app folder. onCreate
							// shows this disclaimer when utils.checkmyFile on that path returns 0,
							// so the file's presence records the acceptance. Because the file is
							// empty, the next onCreate reads null lines and keeps the default
							// folders. Write failures are ignored.
							file = new BufferedOutputStream(new FileOutputStream(directoryBase+directoryApp+"config.dat"));
							file.close();
						} catch (Exception e) {

						}
					}
				}).setNegativeButton(getString(R.string.decline), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Declining calls this class's finish(), which closes only if no download
						// is waiting or running.
						finish();
					}
				}).create();
		break;
	case DIALOG_YES_NO_MESSAGE:

		dialog = new AlertDialog.Builder(VideoDownloader.this).setIcon(R.drawable.info).setTitle(getString(R.string.close))
				.setMessage(getString(R.string.currentDownloading))
				.setPositiveButton(getString(R.string.cancelDownloads), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Cancels every download, then calls finish() again. mCloseConfirmed lets
						// finish() close even though running items still count as 1 until they stop.
						for (int y = 0; y < m_VideoDownload.size(); y++) {
							m_VideoDownload.get(y).cancelDownload();
						}
						mCloseConfirmed = true;
						launchfin();
					}
				}).setNegativeButton(getString(R.string.back), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						mCloseConfirmed = false;
					}
				}).create();
		return dialog;

	case DIALOG_PROGRESS:
		// Spinner dialog for a running search. Its cancel button calls mySearch.Cancel(). The
		// progress handler then skips loading results when mySearch.mCancel is true.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setIcon(R.drawable.info);
		mProgressDialog.setTitle(getString(R.string.searchingTitle));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setMessage("");
		mProgressDialog.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				mySearch.Cancel();
			}
		});
		return mProgressDialog;
	default:
		dialog = null;
	}

	return dialog;
}

/**
 * Called from the confirmation dialog after mCloseConfirmed is set, so finish() skips the queue
 * check and closes.
 */
public void launchfin() {

	finish();

}

/**
 * Initialisation du menu des options
 * 
 * @param menu
 *            Menu à initialiser
 * @return Succès de l'initialisation
 */
@Override
public boolean onCreateOptionsMenu(Menu menu) {
	// Each item's id is one of the IDM_ constants that onOptionsItemSelected switches on.
	menu.add(0, IDM_CLOSE, 0, getString(R.string.exit)).setIcon(R.drawable.exit);
	menu.add(0, IDM_CANCEL, 0, getString(R.string.cancelDownloads)).setIcon(R.drawable.cancel32);
	menu.add(0, IDM_SETTINGS, 0, getString(R.string.settings)).setIcon(R.drawable.settings);
	menu.add(0, IDM_HOME, 0, getString(R.string.home)).setIcon(R.drawable.home);
	menu.add(0, IDM_ABOUT, 0, getString(R.string.about)).setIcon(R.drawable.info);

	return true;
}

/**
 * Gestionnaire d'événement des boutons de menu
 * 
 * @param item
 *            Item de menu s'étant produit
 * @return Si l'événement a été consommé
 */
@Override
public boolean onOptionsItemSelected(MenuItem item) {
	switch (item.getItemId()) {
	case IDM_ABOUT: {
		Intent i = new Intent(this, aboutcls.class);
		startActivity(i);
		return true;
	}
	case IDM_HOME: {
		// Opens the address in whatever app handles a view intent for it.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example")));
		return true;
	}
	case IDM_CANCEL: {
		// Cancels every queued item but keeps the rows; the next 2 s refresh redraws their new
		// status.
		for (int y = 0; y < m_VideoDownload.size(); y++) {
			m_VideoDownload.get(y).cancelDownload();
		}
		return true;
	}
	case IDM_SETTINGS: {
		Intent i = new Intent(this, folders.class);
		startActivity(i);
		return true;
	}
	case IDM_CLOSE: {
		finish();
		return true;

	}
	}
	return false;
}

/** Called when the activity is first created. */
@Override
public void onCreate(Bundle savedInstanceState) {
	
	
	super.onCreate(savedInstanceState);
    appnext = new Appnext(this);
    appnext.setAppID("YOUR_APPNEXT_APP_ID");
    appnext.showBubble(); 
	bundle = savedInstanceState;
	
	
	 StartAppAd.init(this, "YOUR_STARTAPP_DEV_ID", "YOUR_STARTAPP_APP_ID");
	 startAppAd = new StartAppAd(this);

	// The first line of config.dat overrides the video subfolder and the second overrides the
	// music subfolder. Each line applies only if it is longer than one character. Example: a first
	// line "Movies/" sends videos to directoryBase + "Movies/". A missing file throws
	// FileNotFoundException, an IOException that is caught here, and the defaults stay.
	try {
		FileReader myFile = null;
		
		myFile = new FileReader(directoryBase+directoryApp+"config.dat");

		BufferedReader inputStream = new BufferedReader(myFile);
		String m;
		m = inputStream.readLine();
		if (m!=null) {
			if (m.length()>1) {
				directoryVideo=m; 
			}
		}		
		m = inputStream.readLine();
		if (m!=null) {
			if (m.length()>1) {
				directoryMusic=m; 
			}
		}
		
		inputStream.close();

	} catch (IOException e1) {
		e1.printStackTrace();
	}
	
	// The disclaimer keeps appearing on each start until accepting it creates config.dat.
	if (utils.checkmyFile(directoryBase+directoryApp+"config.dat") == 0) {
		showDialog(DIALOG_INFO);
	}

	// On first run with usable storage, utils.getSourceURL is called once and its result is not
	// used. With unusable storage, only a toast is shown.
	if (testerSDCard()) {
		try {
			if (utils.checkmyFile(directoryBase+directoryApp+"config.dat") == 0) {
				utils.getSourceURL("http://www.vendor.example/setup.php?soft=TubeToMp3Droid");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	} else {

		Toast.makeText(this, getString(R.string.sdMountedMsg), Toast.LENGTH_LONG).show();
	}
	// A negative result from utils.checkmyDirectory shows a toast and calls finish(). finish()
	// closes only when nothing is queued, and onCreate carries on afterwards, so the rest of the
	// setup still runs.
	int retour=utils.checkmyDirectory(directoryBase+directoryVideo);
	if (retour<0 ) {
		Toast.makeText(this, getString(R.string.failAccessDir) + directoryBase+directoryVideo + "\n" + getString(R.string.cantStartMsg),
				Toast.LENGTH_LONG).show();
		finish();
	}

	if (utils.checkmyDirectory(directoryBase+directoryMusic) < 0) {
		Toast.makeText(this, getString(R.string.failAccessDir) + directoryBase+directoryMusic + "\n" + getString(R.string.cantStartMsg),
				Toast.LENGTH_LONG).show();
		finish();
	}
	if (utils.checkmyDirectory(directoryBase+directoryApp) < 0) {
		Toast.makeText(this, getString(R.string.failAccessDir) + directoryBase+directoryApp + "\n" + getString(R.string.cantStartMsg),
				Toast.LENGTH_LONG).show();
		finish();
	}

	mContext = this;

	// The progress handler must exist before the find button can send it its first message.
	SetDialogProgressHandler();

	setContentView(R.layout.tabhost_container);
	setProgressBarIndeterminateVisibility(false);

	// Tabs are indexed 0, 1 and 2 in the order they are added. The progress handler uses index 1
	// to switch to the results.
	tabs = (TabHost) findViewById(R.id.tabhost);
	tabs.setup();

	// tab1
	TabHost.TabSpec one = tabs.newTabSpec("Find Video");
	one.setContent(R.id.tab1content);
	one.setIndicator(getString(R.string.findVideos), getResources().getDrawable(R.drawable.find2));
	tabs.addTab(one);

	// tab2
	TabHost.TabSpec two = tabs.newTabSpec("Results");
	two.setContent(R.id.tab2content);
	two.setIndicator(getString(R.string.results), getResources().getDrawable(R.drawable.result2));
	tabs.addTab(two);

	// tab3
	TabHost.TabSpec three = tabs.newTabSpec("Downloads");
	three.setContent(R.id.tab3content);
	three.setIndicator(getString(R.string.downloads), getResources().getDrawable(R.drawable.download));
	tabs.addTab(three);

	// The results adapter wraps this list, so clearing the adapter also empties it.
	m_VideoFound = new ArrayList<VideoUint>();
	if (m_VideoDownload == null) {
		m_VideoDownload = new ArrayList<VideoUint>();
	}

	// Kept static, so a recreated activity reuses the running searcher and its results.
	if (mySearch == null) {
		mySearch = new searcher();
	}
	m_adapter = new OrderAdapter(this, R.layout.row, m_VideoFound);
	setListAdapter(m_adapter);
	getListView().setOnScrollListener(this);

	// On traite le listview avec les telechargements

	ListView myDownloads = (ListView) findViewById(R.id.android_myviewdownload);
	m_adapterDownload = new DownloadsAdapter(this, R.layout.rowdownload, m_VideoDownload);
	myDownloads.setAdapter(m_adapterDownload);

	// Each status except 0 opens its own action list from resources; a row that is only waiting
	// opens nothing.
	myDownloads.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView adapterView, View view, final int position, long id) {
			// adapterView is the ListView
			// adapterView.getAdapter is the adapter of the ListView
			// get content by row

			final VideoUint o1 = (VideoUint) adapterView.getAdapter().getItem(position);

			if (o1.StatusDownload == 4) { // Annule
				new AlertDialog.Builder(VideoDownloader.this).setTitle(getString(R.string.chooseAction))
						.setItems(R.array.actionListCancelled, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case 0: { // Supprimer
									// Removing through the adapter also drops the item from the
									// static queue.
									o1.cancelDownload();
									m_adapterDownload.remove(o1);
									break;
								}
								case 1: { // Download as MP3
									// Restarts the cancelled item as MP3 into the music folder
									// immediately, without waiting for a free slot in the refresh
									// queue.
									int nombreDownload = 0;
									o1.cancelDownload();
									for (int u = 0; u < m_adapterDownload.getCount(); u++) {
										if (m_adapterDownload.getItem(u).StatusDownload <= 1) {
											nombreDownload++;
										}
									}

									o1.downloadAudio(directoryBase+directoryMusic, "MP3");
									break;
								}
								}
							}
						}).create().show();
			} else if (o1.StatusDownload == 1) { // Telechargement en cours

				new AlertDialog.Builder(VideoDownloader.this).setTitle(getString(R.string.chooseAction))
						.setItems(R.array.actionListDownloading, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case 0: {
									// Choice 0 stops the download and keeps the row; choice 1
									// stops it and also removes the row.
									o1.cancelDownload();
									break;
								}
								case 1: {
									o1.cancelDownload(); // On annule le
									// telechargement en
									// cours
									m_adapterDownload.remove(o1); // On
									// rompt le lien
									// avec l'objet
									// en cours
									break;
								}
								}
							}
						}).create().show();
			} else if (o1.StatusDownload == 2) { // Termine

				new AlertDialog.Builder(VideoDownloader.this).setTitle(getString(R.string.chooseAction))
						.setItems(R.array.actionListDownloaded, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case 0: {
									// Plays the finished item in playerstatic, passing the item
									// itself and an empty urltoview.
									Intent i = new Intent(VideoDownloader.this, playerstatic.class);
									i.putExtra("com.landeza.tubetomp3.VideoUint", o1);
									i.putExtra("urltoview", "");
									startActivity(i);
									break;
								}
								case 1: { /* On retire l'objet */
									m_adapterDownload.remove(o1);
									break;
								}
								case 2: {
									Toast.makeText(VideoDownloader.this, getString(R.string.fileDownloaded) + " \n" + o1.myFileOutput, Toast.LENGTH_LONG)
											.show();
									break;
								}
								}
							}
						}).create().show();
			} else if (o1.StatusDownload == 3) { // En erreur

				new AlertDialog.Builder(VideoDownloader.this).setTitle(getString(R.string.chooseAction))
						.setItems(R.array.actionListError, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case 0: { // Forcer le telechargement
									// Retries an errored item. Audio items whose mAudioType is
									// "MP3" restart a full MP3 download. Other audio items and all
									// videos resume through restartafterPauseAudio or
									// restartafterPauseVideo.
									if (o1.mAudioMode) {
										if ("MP3".equals(o1.mAudioType)) {
											o1.downloadAudio(directoryBase+directoryMusic, "MP3");
										} else {
											o1.restartafterPauseAudio();
										}
									} else {
										o1.restartafterPauseVideo();
									}

									break;
								}
								case 1: { // Supprimer
									/* On retire l'objet */

									m_adapterDownload.remove(o1);

									break;
								}

								case 2: { // On ReEssaye en mode audio
									o1.downloadAudio(directoryBase+directoryMusic, "MP3");
									break;
								}
								}
							}
						}).create().show();
			}
		}
	});

	// Starts the 2 s refresh loop that also launches waiting downloads.
	refreshThread();

	// Previous results, the image loader's queue and cache, and the page number are all reset
	// before the query is checked, so an empty query still clears the old results.
	Button find = (Button) findViewById(R.id.findBtn);
	find.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			boolean canContinue;

			searching = false;
			mySearch.Clear();
			ImageLoader.getInstance().clearQueue();
			ImageLoader.getInstance().clearCache();
			m_VideoFound.clear();
			m_adapter.clear();
			cptPub = 0;
			mPage = 1;
			m_VideoFound = new ArrayList<VideoUint>();

			getListView().destroyDrawingCache();
			getListView().setDrawingCacheEnabled(false);
			canContinue = true;
			EditText whatToFind = (EditText) findViewById(R.id.editFind);
			strWhat = whatToFind.getText().toString();
			if (strWhat.length() == 0) {
				Toast.makeText(VideoDownloader.this, getString(R.string.noQueryStr) + "\n" + getString(R.string.unableToFind), Toast.LENGTH_LONG)
						.show();
				canContinue = false;
			}

			if (canContinue) {
				// Showing the dialog first creates mProgressDialog. The empty message then starts
				// the handler's 100 ms polling, which ends when the search finishes.
				showDialog(DIALOG_PROGRESS);
				mProgressDialog.setProgress(0);
				mProgressHandler.sendEmptyMessage(0);
				m_VideoFound.clear();
				m_adapter.clear();

				// Any running search is cancelled and cleared before the new query is launched for
				// page 1.
				mySearch.Cancel();
				mySearch.Clear();
				mySearch.finished = false;
				mySearch.textToFind = strWhat;
				mySearch.youTubeSearch = true;
				mySearch.Launchresearch(1);

			}
		}
	});
}

/**
 * Closing is routed through here from the menu, the disclaimer's decline button and the directory
 * checks. While any item is waiting or downloading (status 0 or 1), the confirmation dialog is
 * shown instead and the activity stays open, unless the user has confirmed closing.
 */
@Override
public void finish() {

	int nombreDownload = 0;
	if (m_adapterDownload != null) {
		for (int u = 0; u < m_adapterDownload.getCount(); u++) {
			if (m_adapterDownload.getItem(u).StatusDownload <= 1) {
				nombreDownload++;
			}
		}
	}
	// Example: statuses [2, 1] count one unfinished item, so the confirmation dialog opens and the
	// activity stays. With only done items, the queue is cleared, which also empties the static
	// list, and the activity closes.
	if (nombreDownload > 0 && !mCloseConfirmed) {
		showDialog(DIALOG_YES_NO_MESSAGE);
	} else {
		if (m_adapterDownload != null) {
			m_adapterDownload.clear();
		}
		super.finish();
	}
}

@Override
public boolean isFinishing() {

	return super.isFinishing();
}

@Override
protected void onDestroy() {

	// Ends this activity's refresh loop; a recreated activity starts its own.
	mDestroyed = true;
	// Drops a refresh that is already posted but has not run yet.
	mHandlerRefresh.removeCallbacks(mUpdateRefresh);
	super.onDestroy();
}

@Override
protected void onStop() {
	super.onStop();

}

@Override
protected void onSaveInstanceState(Bundle outState) {
	// Stores the item count under "nbobject" and each item under "object" plus its index;
	// onRestoreInstanceState reads the same keys.
	if (m_adapterDownload != null) {
		outState.putInt("nbobject", m_adapterDownload.getCount());

		for (int u = 0; u < m_adapterDownload.getCount(); u++) {
			// putSerializable needs VideoUint to stay Serializable.
			outState.putSerializable("object" + u, m_adapterDownload.getItem(u));
		}
	}
	super.onSaveInstanceState(outState);
}

@Override
protected void onRestoreInstanceState(Bundle state) {
	// getInt returns 0 when "nbobject" is absent, so nothing is restored.
	int valMax = state.getInt("nbobject");
	VideoUint ounit = null;

	for (int u = 0; u < valMax; u++) {
		ounit = (VideoUint) state.getSerializable("object" + u);
		// In the same process the static list still holds the item, and its download goes on.
		if (m_VideoDownload.contains(ounit)) continue;
		m_adapterDownload.add(ounit);
		// A restored item saved with status 1 resumes in its own mode; items with other statuses
		// are only listed.
		if ((ounit.StatusDownload == 1) && (ounit.mAudioMode == false)) {
			ounit.restartafterPauseVideo();
		}
		if ((ounit.StatusDownload == 1) && (ounit.mAudioMode == true)) {
			ounit.restartafterPauseAudio();
		}
	}

	super.onRestoreInstanceState(state);

}

@Override
public void onContentChanged() {
	super.onContentChanged();
}

// On ajoute les videos + l'adapter sur le tab 2
private class OrderAdapter extends ArrayAdapter<VideoUint> {
	/**
	 * Holds the same list that was passed to the superclass, so getView reads exactly what the
	 * adapter stores.
	 */
	private ArrayList<VideoUint> items;

	public OrderAdapter(Context context, int textViewResourceId, ArrayList<VideoUint> items) {
		super(context, textViewResourceId, items);
		try {
			this.items = items;
		} catch (Exception e) {
			
			e.printStackTrace();

		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;

		try {
			
			// Reuses the recycled row view when one is given and otherwise inflates R.layout.row.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row, null);
			}
	
			VideoUint o = items.get(position);
	
			if (o != null) {
				ImageView myIcon = (ImageView) v.findViewById(R.id.icon);
				ImageLoader.getInstance().load(myIcon, o.getThumbs(), true);
	
				ImageView myIcon2 = (ImageView) v.findViewById(R.id.sourcesite);
				// A siteSource matching none of the four constants leaves the source icon the view
				// already had.
				if (o.siteSource == utils.SITE_YOUTUBE) {
					myIcon2.setImageDrawable(getResources().getDrawable(R.drawable.youtube));
				}
				if (o.siteSource == utils.SITE_GOOGLE) {
					myIcon2.setImageDrawable(getResources().getDrawable(R.drawable.google));
				}
				if (o.siteSource == utils.SITE_DAILYMOTION) {
					myIcon2.setImageDrawable(getResources().getDrawable(R.drawable.daily));
				}
				if (o.siteSource == utils.SITE_METACAFE) {
					myIcon2.setImageDrawable(getResources().getDrawable(R.drawable.metacafe));
				}
	
				TextView tt = (TextView) v.findViewById(R.id.toptext);
				TextView bt = (TextView) v.findViewById(R.id.bottomtext);
				if (tt != null) {
					tt.setText(o.getTitle());
				}
				if (bt != null) {
					// Example: duration "3:12" and views "1000" show as "Duration: 3:12 (1000)".
					bt.setText("Duration: " + o.getDuration() + " (" + o.getViews() + ")");
				}
	
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return v;

	}
}

/**
 * Download rows reuse the results row layout, with the bottom line showing progress coloured by
 * status. Status 0 shows white waiting text, 1 amber, 2 green, and 3 and 4 red.
 */
private class DownloadsAdapter extends ArrayAdapter<VideoUint> {
	private ArrayList<VideoUint> items;

	public DownloadsAdapter(Context context, int textViewResourceId, ArrayList<VideoUint> items) {
		super(context, textViewResourceId, items);
		try {
			this.items = items;
		} catch (Exception e) {

			e.printStackTrace();

		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;

		try {

			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row, null);
			}
			VideoUint o = items.get(position);
	
			if (o != null) {
				ImageView myIcon = (ImageView) v.findViewById(R.id.icon);
				ImageLoader.getInstance().load(myIcon, o.getThumbs(), true);
	
				TextView tt = (TextView) v.findViewById(R.id.toptext);
				TextView bt = (TextView) v.findViewById(R.id.bottomtext);
				if (tt != null) {
					tt.setText(o.getTitle());
				}
				switch (o.StatusDownload) {
				case 0: {
					if (bt != null) {
						bt.setText(Html.fromHtml("<font color=\"#FFFFFF\">" + getString(R.string.progress) + "</font><font color=\"#FFFFFF\">"
								+ getString(R.string.waiting) + "</font>"));
					}
					break;
				}
				case 1: {
					if (bt != null) {
						bt.setText(Html.fromHtml("<font color=\"#FFFFFF\">" + getString(R.string.progress) + "</font><font color=\"#FFC000\">"
								+ o.Progression + "</font>"));
					}
					break;
				}
				case 2: {
					if (bt != null) {
						bt.setText(Html.fromHtml("<font color=\"#FFFFFF\">" + getString(R.string.progress) + "</font><font color=\"#7CFC00\">"
								+ o.Progression + "</font>"));
					}
					break;
				}
				case 3: {
					if (bt != null) {
						bt.setText(Html.fromHtml("<font color=\"#FFFFFF\">" + getString(R.string.progress) + "</font><font color=\"#FF0000\">"
								+ o.Progression + "</font>"));
					}
					break;
				}
	
				case 4: {
					if (bt != null) {
						bt.setText(Html.fromHtml("<font color=\"#FFFFFF\">" + getString(R.string.progress) + "</font><font color=\"#FF0000\">"
								+ o.Progression + "</font>"));
					}
					break;
				}
				}
			}
	
		} catch (Exception e) {
			e.printStackTrace();
		}

		return v;

	}
}

/**
 * Gestionnaire du défilement
 * 
 * @param view
 *            Liste défilante produisant l'événement
 * @param firstVisibleItem
 *            Premier item à être visible
 * @param visibleItemCount
 *            Nombre d'items à être visible
 * @param totalItemCount
 *            Nombre total d'items dans la liste
 */

public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	// True once the last row is on screen. Example: the first visible row is 10, 5 rows are
	// visible and the total is 15, so 10 + 5 >= 15.
	boolean loadMore =
	firstVisibleItem + visibleItemCount >= totalItemCount;

	// Paging also requires more rows than fit on screen, so a short result list never asks for
	// more pages.
	if (((visibleItemCount < totalItemCount) & (totalItemCount > 0)) == true && loadMore) {

		// ---- On verifie le nombre de pages.
		int MaxPage = 6; // De 6 car youtube ,google,metacafe,dailymotion

		try {
			if (mySearch.youTubeSearch) {
				MaxPage--;
			}
			if (mySearch.dailySearch) {
				MaxPage--;
			}
			if (mySearch.googleSearch) {
				MaxPage--;
			}
			if (mySearch.metacafeSearch) {
				MaxPage--;
			}
			if (mPage < MaxPage) {
				getNextPage();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	Thread t = new Thread(new Runnable() {
		public void run() {
			while (mySearch.finished == false) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	});
	t.start();
}

public void onScrollStateChanged(AbsListView view, int scrollState) {

}

private void getNextPage() {
	Thread t;

	// A new page is requested only after the previous search has finished. mPage is raised and
	// finished cleared here on the UI thread before the worker starts, so further scroll callbacks
	// wait for this page.
	if (mySearch.finished == true) {
		mPage++;
		mySearch.finished = false;
		setProgressBarIndeterminateVisibility(true);
		t = new Thread() {
			public void run() {
				// The worker launches page mPage, sleeps in 100 ms steps until the searcher
				// reports finished, then posts getOrders to the UI thread to append the new rows.
				mySearch.textToFind = strWhat;
				mySearch.youTubeSearch = true;
				mySearch.Launchresearch(mPage);
				while (mySearch.finished == false) {
					try {
						Thread.sleep(100);
						mHandler.sendEmptyMessageDelayed(0, 100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				mHandler.post(mUpdateResults);
			}
		};
		t.start();
	}

}

/**
 * Built on the UI thread in onCreate. Each message checks mySearch.finished. When the search is
 * done, the handler dismisses the dialog and, unless it was cancelled, loads the results and
 * switches to tab 1. Otherwise it shows the current source from mStatus and sends itself another
 * message after 100 ms.
 */
private void SetDialogProgressHandler() {
	mProgressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mySearch.finished == true) {
				mProgressDialog.setMessage(getString(R.string.finished));
				mProgressDialog.dismiss();
				setProgressBarIndeterminateVisibility(false);

				if (mySearch.mCancel == false) {
					getOrders();
					tabs.setCurrentTab(1);

				}

			} else {
				switch (mySearch.mStatus) {
				case searcher.ONYOUTUBE: {
					mProgressDialog
							.setMessage(getString(R.string.searchingQuote) + strWhat + getString(R.string.searchingQuoteEnd) + getString(R.string.on)
									+ getString(R.string.youtube));
					break;
				}
				case searcher.ONGOOGLE: {
					mProgressDialog.setMessage(getString(R.string.searchingQuote) + strWhat + getString(R.string.searchingQuoteEnd) + getString(R.string.on)
							+ getString(R.string.google));
					break;
				}
				case searcher.ONDAILY: {
					mProgressDialog
							.setMessage(getString(R.string.searchingQuote) + strWhat + getString(R.string.searchingQuoteEnd) + getString(R.string.on)
									+ getString(R.string.dailymotion));
					break;
				}

				case searcher.ONMETACAFE: {
					mProgressDialog
							.setMessage(getString(R.string.searchingQuote) + strWhat + getString(R.string.searchingQuoteEnd) + getString(R.string.on)
									+ getString(R.string.metacafe));
					break;
				}

				}
				mProgressHandler.sendEmptyMessageDelayed(0, 100);
			}

		}
	};
}

private int cptPub = 0;

/**
 * Takes the searcher's full list and adds only the items at indexes from the adapter's current
 * count onward. Example: with 20 rows shown and 40 items found, items 20 to 39 are added. A
 * failure is printed and leaves the rows as they were.
 */
private void getOrders() {
	try {
		m_VideoFound = mySearch.retriveListe();
		setProgressBarIndeterminateVisibility(false);
		for (int i = m_adapter.getCount(); i < m_VideoFound.size(); i++) {
			m_adapter.add(m_VideoFound.get(i));
		}

	} catch (Exception e) {
		e.printStackTrace();
	}
}

@Override
public void onListItemClick(ListView l, View v, int position, long id) {

	try {
		final VideoUint o1 = (VideoUint) l.getAdapter().getItem(position);

		// Choice 0 opens the player, choice 1 queues the item as MP3, and choice 2 opens the video
		// info screen.
		new AlertDialog.Builder(this).setTitle(getString(R.string.chooseAction)).setItems(R.array.actionList, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				if (which == 0) {
					Intent i = new Intent(VideoDownloader.this, player.class);
					i.putExtra("com.landeza.tubetomp3.VideoUint", o1);
					startActivity(i);
				} else if (which == 1) {
					boolean alreadyQueued = false;
					int nombreDownload = 0;
					for (int u = 0; u < m_adapterDownload.getCount(); u++) {
						if (m_adapterDownload.getItem(u).StatusDownload <= 1) {
							nombreDownload++;
						}
						String queuedUrl = m_adapterDownload.getItem(u).getUrl();
						// Two items with the same URL, including two null URLs, count as the same
						// queued video, so an item is never added twice.
						if (queuedUrl == o1.getUrl() || (queuedUrl != null && queuedUrl.equals(o1.getUrl()))) {
							alreadyQueued = true;
						}
					}

					if (!alreadyQueued) {
						// Status 0 marks the item as waiting. actionType is set after add, but the
						// refresh runs on this same UI thread, so it never sees the item before it
						// becomes MP3.
						o1.StatusDownload = 0;
						m_adapterDownload.add(o1);
						o1.actionType = VideoUint.actionTypeAudioMp3;
					}
				} else if (which == 2) {
					Intent i = new Intent(VideoDownloader.this, infosvideos.class);
					i.putExtra("com.landeza.tubetomp3.VideoUint", o1);
					startActivity(i);
				}
			}
		}).create().show();
	} catch (Exception e) {
		e.printStackTrace();
	}

}

@Override
public void onReceiveAd(Ad ad) {
	
}

@Override
public void onFailedToReceiveAd(Ad ad) {
	
}


/**
 * The first back press hides a visible bubble. A later press goes to the ad object and then the
 * superclass, which calls this class's finish() and so gets the queue check.
 */
@Override
public void onBackPressed() {
	if (appnext.isBubbleVisible()) {
		appnext.hideBubble();
	} else {
		 startAppAd.onBackPressed();
		 super.onBackPressed();
	}
}

@Override
public void onResume() {
	super.onResume(); 
	// Passes the resume and pause lifecycle events on to the ad object.
	startAppAd.onResume();
}

@Override
public void onPause() {
	super.onPause();  
	startAppAd.onPause();
}


}
