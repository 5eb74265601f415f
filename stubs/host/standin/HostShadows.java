package standin;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.location.Address;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;

import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Host glue, a stand-in for the parts of a device that Robolectric 4.18.1 lacks, so that an
 * ActivityGroup can host its tabs as child activities (LocalActivityManager) and sounds play, as on a phone.
 * Registered for every run in robolectric.properties.
 */
public class HostShadows {

	/** No activity here is an SDK-sandbox activity; Robolectric's package manager can't tell. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class SdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}

	/** A phone's external storage is mounted by the time the app starts (its onCreate opens files there). */
	@Implements(android.app.Application.class)
	public static class MountedStorage extends org.robolectric.shadows.ShadowApplication {
		@Implementation
		protected void onCreate() {
			org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		}
	}

	/** getParent() answers the parent that LocalActivityManager attached, as Android does. */
	@Implements(Activity.class)
	public static class ChildActivity extends ShadowActivity {
		@RealObject
		private Activity m_activity;

		@Implementation
		protected Activity getParent() {
			Activity parent = super.getParent();
			return parent != null ? parent : (Activity) ReflectionHelpers.getField(m_activity, "mParent");
		}
	}

	/**
	 * A start by a child activity (a tab of an ActivityGroup) is kept with the child's id as the one
	 * its result goes to, as the activity manager keeps it (Robolectric keeps none), so that Host
	 * hands the result to that tab as ActivityGroup does.
	 */
	@Implements(Instrumentation.class)
	public static class ChildStarts extends ShadowInstrumentation {
		@Implementation
		protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, Activity target,
				Intent intent, int requestCode, Bundle options) {
			if (target == null || ReflectionHelpers.getField(target, "mParent") == null)
				return super.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
			return execStartActivity(who, contextThread, token, (String) ReflectionHelpers.getField(target, "mEmbeddedID"), intent, requestCode, options);
		}
	}

	/** A phone plays the sounds it is given (the notification sound, recorded voice): each lasts a second. */
	@Implements(MediaPlayer.class)
	public static class Player extends ShadowMediaPlayer {
		@Override
		public void doSetDataSource(DataSource dataSource) {
			if (getMediaInfo(dataSource) == null) addMediaInfo(dataSource, new MediaInfo(1000, 0));
			super.doSetDataSource(dataSource);
		}
	}

	/** A phone's recorder leaves an AMR file behind (Robolectric's writes nothing): the header and a second of silent frames. */
	@Implements(MediaRecorder.class)
	public static class Recorder extends ShadowMediaRecorder {
		@Implementation
		protected void stop() {
			super.stop();
			// A 6-byte header plus 50 frames of 13 bytes makes 656 bytes in all.
			byte[] amr = new byte[6 + 50 * 13];
			System.arraycopy("#!AMR\n".getBytes(), 0, amr, 0, 6);
			for (int i = 6; i < amr.length; i += 13) amr[i] = 0x04;
			try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
				out.write(amr);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The real TabHost, which starts each tab's activity (Robolectric's own only records tab specs). */
	@Implements(android.widget.TabHost.class)
	public static class RealTabHost extends org.robolectric.shadows.ShadowViewGroup {
	}

	@Implements(android.widget.TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/**
	 * The phone's address book, a stand-in for Android's contacts provider (Robolectric has none): raw contacts
	 * with their data rows (name, phone, e-mail), phones listed with their contact's name. Host.addressBook() installs it.
	 */
	public static class AddressBook extends ContentProvider {
		@Override
		public boolean onCreate() {
			try (SQLiteDatabase db = open()) {
				db.execSQL("CREATE TABLE IF NOT EXISTS raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT)");
				db.execSQL("CREATE TABLE IF NOT EXISTS data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT)");
			}
			return true;
		}

		/** Opened for each call and closed after it, as the app's StrictMode policy dies on a database left to the finalizer. */
		private SQLiteDatabase open() {
			return SQLiteDatabase.openOrCreateDatabase(getContext().getDatabasePath("contacts2.db"), null);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			try (SQLiteDatabase db = open()) {
				if (uri.equals(ContactsContract.RawContacts.CONTENT_URI)) return ContentUris.withAppendedId(uri, db.insert("raw_contacts", "display_name", values));
				if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString(ContactsContract.Data.MIMETYPE)))
					db.execSQL("UPDATE raw_contacts SET display_name = ? WHERE _id = ?", new Object[] {
						values.getAsString(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME), values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID)});
				return ContentUris.withAppendedId(uri, db.insert("data", null, values));
			}
		}

		/** The phone numbers (CommonDataKinds.Phone.CONTENT_URI), each with its contact's display name. */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
			builder.setTables("data JOIN raw_contacts ON raw_contacts._id = raw_contact_id");
			builder.appendWhere("mimetype = ");
			builder.appendWhereEscapeString(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			// Every uri is answered with phone rows, whatever it names, unlike Android's contacts
			// provider, which answers by uri.
			try (SQLiteDatabase db = open(); Cursor cursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder)) {
				MatrixCursor rows = new MatrixCursor(cursor.getColumnNames());
				while (cursor.moveToNext()) {
					Object[] row = new Object[cursor.getColumnCount()];
					for (int i = 0; i < row.length; i++) row[i] = cursor.getString(i);
					rows.addRow(row);
				}
				return rows;
			}
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			// Removes nothing and reports 0 rows, unlike Android's contacts provider, which
			// deletes the matched rows.
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			// Changes nothing and reports 0 rows, unlike Android's contacts provider.
			return 0;
		}
	}

	/** A phone's geocoder: the address a test sets answers every look-up, of a fix or of a name (Robolectric's answers none). */
	@Implements(android.location.Geocoder.class)
	public static class Places {
		private static Address s_address;

		public static void setAddress(Address address) {
			s_address = address;
		}

		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			List<Address> list = new ArrayList<Address>();
			if (s_address != null) list.add(s_address);
			return list;
		}

		@Implementation
		protected List<Address> getFromLocationName(String locationName, int maxResults) {
			return getFromLocation(0, 0, maxResults);
		}

		@Implementation
		protected void getFromLocationName(String locationName, int maxResults, android.location.Geocoder.GeocodeListener listener) {
			listener.onGeocode(getFromLocation(0, 0, maxResults));
		}

		@Resetter
		public static void reset() {
			s_address = null;
		}
	}
}
