/*
 * Keeps one catalog's cards in memory for a wrapping gallery and stores their favourite marks in a
 * SQLite database. The constructor opens the database, which CardDatabase builds from the UTF-8
 * asset "<catalog>.csv" on first use. It reads every row, or only the marked ones, into CardData
 * objects and then closes the database. getView builds a new PageView for each position from that
 * list. UpdateCard writes a mark to the table and leaves the loaded CardData objects as they are.
 */
package com.norravex.android.card;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gallery adapter over the cards of a catalog. The cards live in a SQLite database, filled from the
 * asset "<catalog>.csv" (id, sound, then one column of names per language) when it is created. The
 * gallery wraps round: position p shows card p % number of cards.
 */
public class PageAdapter extends BaseAdapter {

	private static final String TABLE = "card";

	private Context mContext;
	private int mWidth;
	private int mHeight;
	private CardDatabase mDatabase;
	private List<CardData> mCards = new ArrayList<CardData>();

	public PageAdapter(Context context, int width, int height, String catalog, int dbVersion) {
		mContext = context;
		mWidth = width;
		mHeight = height;
		// Only builds the helper. The file is opened, and created from the CSV if it does not
		// exist yet, at the first getReadableDatabase call below.
		mDatabase = new CardDatabase(context, catalog, dbVersion);

		// Favourites only, or every card, in the catalog's order.
		Cursor c = mDatabase.getReadableDatabase().query(TABLE, null,
				SettingPreference.getFavorite(context) ? "favorite = 1" : null, null, null, null, "rowid");
		while (c.moveToNext()) {
			Map<String, String> names = new HashMap<String, String>();
			// The table's columns are id, sound, favorite and then one per language from the CSV
			// header, so names start at index 3. For example, the header "id,sound,en,zh_CN" puts
			// en at 3 and zh_CN at 4, and those column names become the map keys.
			for (int i = 3; i < c.getColumnCount(); i++) {
				names.put(c.getColumnName(i), c.getString(i));
			}
			mCards.add(new CardData(c.getString(0), c.getInt(1) == 1, c.getInt(2) == 1, names));
		}
		// The cursor is read to its end and closed before the helper is closed, so the list holds
		// no link to the database.
		c.close();
		mDatabase.close();
	}

	public int getCardNum() {
		return mCards.size();
	}

	@Override
	public int getCount() {
		// A near-endless count lets the gallery scroll either way without end. Returning 0 when
		// there are no cards keeps getItem's modulo from dividing by zero.
		return (mCards.isEmpty() ? 0 : Integer.MAX_VALUE);
	}

	@Override
	public CardData getItem(int position) {
		// With 3 cards, position 7 gives 7 % 3 = 1, which is the second card.
		return mCards.get(position % mCards.size());
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PageView view = new PageView(mContext, this);
		view.setPageInfo(getItem(position), mWidth, mHeight);
		return view;
	}

	/**
	 * Stores the favourite mark of a card; true when it was stored.
	 */
	public boolean UpdateCard(String id, boolean favorite) {
		ContentValues values = new ContentValues();
		values.put("favorite", favorite ? 1 : 0);
		// id is the primary key, so at most one row matches, and 1 means the card was found.
		int rows = mDatabase.getWritableDatabase().update(TABLE, values, "id = ?", new String[] { id });
		// Each use of the database closes the helper afterwards, as the constructor also does.
		mDatabase.close();
		return rows == 1;
	}

	private static class CardDatabase extends SQLiteOpenHelper {

		private Context mContext;
		private String mCatalog;

		CardDatabase(Context context, String catalog, int version) {
			super(context, catalog + ".db", null, version);
			mContext = context;
			mCatalog = catalog;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(
						mContext.getAssets().open(mCatalog + ".csv"), "UTF-8"));
				// The header names are the insert keys below, but the table's first two columns
				// are fixed as id and sound, so the header must begin with those two names. Every
				// name after them becomes a TEXT column.
				String[] header = in.readLine().split(",");
				StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE
						+ " (id TEXT PRIMARY KEY, sound INTEGER, favorite INTEGER DEFAULT 0");
				for (int i = 2; i < header.length; i++) {
					sql.append(", ").append(header[i]).append(" TEXT");
				}
				db.execSQL(sql.append(")").toString());

				String line;
				while ((line = in.readLine()) != null) {
					String[] fields = line.split(",");
					ContentValues values = new ContentValues();
					for (int i = 0; i < header.length; i++) {
						values.put(header[i], fields[i]);
					}
					db.insertOrThrow(TABLE, null, values);
				}
				in.close();
			} catch (IOException e) {
				// onCreate cannot throw a checked exception, so a missing or unreadable asset
				// surfaces as an unchecked one.
				throw new RuntimeException(e);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops the table and rebuilds it from the CSV, which resets every
			// stored favourite mark to 0.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE);
			onCreate(db);
		}
	}
}
