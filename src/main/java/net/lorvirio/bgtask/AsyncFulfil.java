/*
 * Runs one background sync with the alarm server and then tidies local files. When a network is
 * active, it registers the phone once to get an id and downloads a sound for each alarm returned
 * by getEnabledEmptyAlarms. It then optionally refreshes locales and categories and uploads
 * unsynced history ratings. Whether or not a network is present, it next deletes sound files not
 * tied to active history records and prunes the history. Finally it notifies every registered
 * listener and redraws the widget. The listener map is shared with NetAlarmService, which starts
 * this task.
 */
package net.lorvirio.bgtask;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import net.lorvirio.application.NetAlarmApplication;
import net.lorvirio.application.Prefs;
import net.lorvirio.database.AlarmDao;
import net.lorvirio.database.CategoryDao;
import net.lorvirio.database.HistoryDao;
import net.lorvirio.database.LocaleDao;
import net.lorvirio.model.Alarm;
import net.lorvirio.model.Category;
import net.lorvirio.model.HistoryRecord;
import net.lorvirio.model.Locale;
import net.lorvirio.rest.RestClient;
import net.lorvirio.xml.CategoryHandler;
import net.lorvirio.xml.UniversalHandler;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class AsyncFulfil extends AsyncTask<Boolean, Void, Void> {

	private static final String TAG = AsyncFulfil.class.getSimpleName();

	private SharedPreferences prefs;
	private Context context;
	private long phoneId;
	private String path;

	private ConcurrentMap<String, NetAlarmServiceListener> listeners;

	public AsyncFulfil(SharedPreferences prefs, Context context,
			ConcurrentMap<String, NetAlarmServiceListener> listeners) {

		this.prefs = prefs;
		this.context = context;
		this.listeners = listeners;
		// A stored id of "0", or no stored id, means the phone is unregistered, and register()
		// then fetches one. A non-numeric stored value makes this constructor throw
		// NumberFormatException.
		this.phoneId = Long.parseLong(prefs.getString(Prefs.KEY_PHONEID, "0"));
		this.path = Prefs.FILES_PATH;
	}

	@Override
	protected Void doInBackground(Boolean... params) {

		// Downloads need a successful registration, because every request carries phoneId. Locales
		// and rating run even when registration failed.
		if (isNetworkAvailable()) {
			if (register()) {
				provide();
			}

			// Refresh locales and categories if requested
			if (params[0]) {
				locales();
			}

			// Send info about unsynced history records
			rating();
		}

		// Cleanup, pruning and notification run even with no network, so listeners are told the
		// run ended even when no network step ran.
		clear();

		// Clear old records
		clearHistory();

		// This locks the same map that NetAlarmService locks in addListener and removeListener, so
		// no listener is added or removed during the loop. A RemoteException from one listener is
		// printed and the loop moves on to the next.
		synchronized (listeners) {
			Set<String> listSet = listeners.keySet();
			Iterator<String> listIterator = listSet.iterator();
			while (listIterator.hasNext()) {
				NetAlarmServiceListener listener = listeners.get(listIterator
						.next());
				try {
					listener.handleServiceFinished();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		NetAlarmApplication.updateWidget(context);

		return null;
	}

	private boolean register() {

		// Only an unregistered phone (id 0) contacts the server. Any failure, including a missing
		// or empty id in the reply, leaves phoneId at 0, so the method returns false.
		if (this.phoneId == 0) {
			try {
				RestClient client = new RestClient(prefs.getString(
						Prefs.KEY_URL, "")
						+ Prefs.POSTFIX_REG);

				client.execute(RestClient.RequestMethod.GET);
				String xml = client.getResponse();

				UniversalHandler uHandler = new UniversalHandler(
						new String[] { "id" });

				XMLReader xr = namespaceAware().newSAXParser().getXMLReader();
				xr.setContentHandler(uHandler);
				xr.parse(new InputSource(new BufferedReader(new StringReader(
						xml))));

				if ((uHandler.getValue("id") != null)
						&& !uHandler.getValue("id").equals("")) {

					phoneId = Long.parseLong(uHandler.getValue("id"));

					// The id is stored as a string, to match the Long.parseLong call that reads it
					// in the constructor.
					SharedPreferences.Editor e = prefs.edit();
					e.putString(Prefs.KEY_PHONEID, phoneId + "");
					e.commit();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return phoneId > 0;

	}

	private void provide() {

		// Check if there are some empty alarms
		List<Alarm> enList = AlarmDao.getInstance(context)
				.getEnabledEmptyAlarms();
		if (enList != null) {
			for (Alarm a : enList) {

				// Try to get XML-structure about current alarm
				HistoryRecord record;
				try {
					// A failed request or parse skips this alarm and moves on to the next. This
					// includes a missing or non-numeric id that makes parseInt throw inside
					// obtainInfo.
					record = obtainInfo(a);
				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}

				// If exist new file on server - download it and create new
				// record in history
				if (record.getServerId() > 0) {

					try {
						obtainFile(record.getServerId());
					} catch (Exception e) {
						e.printStackTrace();
						continue;
					}

					// If the record cannot be saved, the file just downloaded is deleted, so no
					// sound is left without a history record.
					if (!HistoryDao.getInstance(context).addHistoryRecord(
							record)) {
						deleteFile(record.getServerId() + ".mp3");
					}
				}
			}
		}
	}

	private HistoryRecord obtainInfo(Alarm a) throws IOException,
			SAXException, ParserConfigurationException {

		RestClient client = new RestClient(prefs.getString(Prefs.KEY_URL, "")
				+ Prefs.POSTFIX_GET);
		HistoryRecord record = new HistoryRecord();

		UniversalHandler uHandler = new UniversalHandler(Prefs.XmlAlarmTags);

		client.addParam("id", phoneId + "");
		client.addParam("cat", a.getCategory() + "");
		client.execute(RestClient.RequestMethod.GET);
		String xml = client.getResponse();

		XMLReader xr = namespaceAware().newSAXParser()
				.getXMLReader();
		xr.setContentHandler(uHandler);
		xr.parse(new InputSource(new BufferedReader(new StringReader(xml))));

		record.setLocalId(a.getId());
		record.setServerId(Integer.parseInt(uHandler.getValue("id")));
		record.setName(uHandler.getValue("name"));
		record.setDescription(uHandler.getValue("description"));
		record.setGreeting(uHandler.getValue("greeting"));
		record.setLink(uHandler.getValue("link"));
		record.setSinger(uHandler.getValue("singer"));
		record.setSong(uHandler.getValue("song"));
		record.setMode(true);

		return record;
	}

	private void obtainFile(int serverAlarmId) throws IOException,
			SAXException, ParserConfigurationException {

		RestClient client = new RestClient(prefs.getString(Prefs.KEY_URL, "")
				+ Prefs.POSTFIX_FILE);

		client.addParam("id", serverAlarmId + "");
		client.setSave(path, serverAlarmId + ".mp3");
		client.execute(RestClient.RequestMethod.GET);
	}

	private boolean deleteFile(String name) {
		File f = new File(path+name);
		return f.delete();
	}

	/*
	 * This method check existing of obsolescent files and delete them.
	 */
	private void clear(){
		List<Integer> activeList = HistoryDao.getInstance(context).getActiveNames();
		File dir = new File(path);

		// A null list calls delete on the directory itself. Otherwise a file is kept only if its
		// name is exactly <activeId>.mp3: with active ids 12 and 40, the files 12.mp3 and 40.mp3
		// stay, and 7.mp3 or any other file is deleted.
		if(activeList==null){
			if(dir!=null && dir.isDirectory()){
				dir.delete();
			}
		} else {
			File[] files = dir.listFiles();
			if(files!=null){
				for(int i=0;i<files.length;i++){
					File file = files[i];
					boolean skip = false;
					for(int k=0;k<activeList.size();k++){
						if(file.getName().equals(String.valueOf(activeList.get(k))+".mp3")){
							skip = true;
						}
					}
					if(!skip){
						file.delete();
					}
				}
			}
		}
	}

	private void locales() {

		RestClient client = new RestClient(prefs.getString(Prefs.KEY_URL, "")
				+ Prefs.POSTFIX_LOC);

		CategoryHandler cHandler = new CategoryHandler();

		try {

			client.addParam("id", phoneId + "");
			client.execute(RestClient.RequestMethod.GET);
			String xml = client.getResponse();

			XMLReader xr = namespaceAware().newSAXParser()
					.getXMLReader();
			xr.setContentHandler(cHandler);
			xr.parse(new InputSource(new BufferedReader(
					new StringReader(xml))));

			List<Category> catList = cHandler.getCategoryList();
			List<Locale> locList = cHandler.getLocaleList();

			boolean success = CategoryDao.getInstance(context).sync(locList,
					catList);

			// if categories were changed
			if (success) {
				LocaleDao.getInstance(context).getLocaleAdapter(true);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void rating() {

		RestClient client = new RestClient(prefs.getString(Prefs.KEY_URL, "")
				+ Prefs.POSTFIX_RAT);

		List<HistoryRecord> records = HistoryDao.getInstance(context)
				.getUnsyncRecords();

		// A null list means there is nothing to upload. syncDone runs only after the POST finishes
		// without an exception, so records from a failed upload stay unsynced and are sent again
		// on the next run.
		if (records != null) {
			try {
				client.addHeader("Content-Type", "application/xml;charset=UTF-8");
				client.setStringEntity(HistoryRecord.prepareEntity(records,
						phoneId));
				client.execute(RestClient.RequestMethod.POST);

				HistoryDao.getInstance(context).syncDone(records);
			} catch (Exception e) {
				e.printStackTrace();
				// in case of loss connection or something else
				Log.i(TAG, "Updating rating failed");
			}
		}
	}

	public void clearHistory() {
		HistoryDao.getInstance(context).clearHistory(30);
	}

	/**
	 * The handlers match on localName, which only a namespace-aware parser fills in.
	 */
	private static SAXParserFactory namespaceAware() {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		return spf;
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		// This checks only that an active network exists, not that the server can be reached.
		// Request failures are handled by each step's own catch.
		return activeNetworkInfo != null;
	}
}
