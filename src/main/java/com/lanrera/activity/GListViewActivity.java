/*
 * Shows a pick list filled by an SQL query passed in the intent extras and run against a database
 * opened through GDBHelper. One column of the query is displayed. The static setters parse strings
 * into the static style fields, which are read when the screen is created and as rows are bound.
 * Tapping a row returns its position and text with RESULT_OK. A bad query, a database error or the
 * back button returns RESULT_CANCELED with an "error" extra. The static currentState marks a list
 * as showing; every exit path sets it back to 0.
 */
package com.lanrera.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.lanrera.db.GDBHelper;
import com.lanrera.embedbrow.GUtils;
import com.lansavik.apps.qxmobilecrm.R;

public class GListViewActivity extends Activity {

	// defaults
	protected static int[] def = { 0, Color.RED, 0 };

	public static int backGroundColor = 0;
	public static int foreGroundColor = Color.WHITE;
	public static int dividerWidth = 1;
	public static int textAlignment = Gravity.CENTER;
	public static int titleTextAlignment = Gravity.CENTER;
	/**
	 * For titleTextSize and titleHeight, -1 means the layout's own value is kept; onCreate checks
	 * for it.
	 */
	public static int titleTextSize = -1;
	public static int titleHeight = -1;
	public static int titleTextColor = Color.WHITE;
	public static int[] dividerGradientColors = def;
	public static int[] highlightGradientColors = def;
	public static String title = "";

	/**
	 * A "0x" prefix is read as hex through Long, so "0xFFFF0000", which is above the int maximum,
	 * becomes the negative int with the same bits. Other text is read as decimal. Text that fails
	 * to parse returns defaultval.
	 */
	public static int getIntVal(String str, int defaultval) {
		int i = defaultval;
		if (str.toLowerCase().startsWith("0x")) {
			String s = str.substring(2);
			try {
				i = (int) Long.valueOf(s, 16).longValue();
			} catch (Exception e) {
			}
		} else {
			try {
				i = Integer.parseInt(str);
			} catch (Exception e) {
			}
		}
		return i;
	}

	public static void setTitleHeight(String tHeight) {
		titleHeight = getIntVal(tHeight, -1);
	}

	public static void setDividerWidth(String dividerWidth) {
		GListViewActivity.dividerWidth = getIntVal(dividerWidth, 1);
	}

	public static void setBackGroundColor(String backGroundColor) {
		GListViewActivity.backGroundColor = getIntVal(backGroundColor, 0);
	}

	public static void setForeGroundColor(String foreGroundColor) {
		GListViewActivity.foreGroundColor = getIntVal(foreGroundColor,
				Color.WHITE);
	}

	public static void setListTextAlignment(String textAlignment) {
		GListViewActivity.textAlignment = getIntVal(textAlignment,
				Gravity.CENTER);
	}

	public static void setTitleTextAlignment(String textAlignment) {
		titleTextAlignment = getIntVal(textAlignment, Gravity.CENTER);
	}

	public static void setDividerGradientColors(String str) {
		dividerGradientColors = setColorsToArray(str);
	}

	public static void setHighlightGradientColors(String str) {
		highlightGradientColors = setColorsToArray(str);
	}

	public static void setTitleTextSize(String str) {
		titleTextSize = getIntVal(str, -1);
	}

	public static void setListTitleTextColor(String str) {
		titleTextColor = getIntVal(str, Color.WHITE);
	}

	private static int[] setColorsToArray(String str) {
		if (str == null)
			return def;

		// Expects exactly three values, as in "{0, 0xFFFF0000, 0}", and returns def for any other
		// count. Spaces around an entry are dropped; an entry that still fails to parse becomes 0.
		String[] temp = GUtils.replace(GUtils.replace(str, "{", ""), "}", "")
				.split("\\,");

		if (temp == null || temp.length != 3)
			return def;

		int array[] = new int[3];

		for (int i = 0; i < 3; i++)
			array[i] = getIntVal(temp[i].trim(), 0);

		return array;

	}

	protected TextView textView;

	protected ListView listView;

	protected SQLiteDatabase db;
	protected Cursor cursor;
	protected ListAdapter adapter;
	protected String boundColumn = "";
	/**
	 * 0 means no list is showing and 1 means one is. It is static, so it is shared across
	 * instances.
	 */
	static private int currentState = 0;
	GDBHelper gDb;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// An instance created while the flag is 1 stops right after super.onCreate, with no layout
		// and no query.
		if (currentState != 0)
			return;

		currentState = 1;

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		setContentView(R.layout.listview);

		listView = findViewById(R.id.list);
		textView = findViewById(R.id.text);

		if (title != null && title.length() > 0) {
			textView.setVisibility(View.VISIBLE);
			textView.setText(title);
			textView.setEnabled(true);
		} else {
			textView.setText("");
			textView.setEnabled(false);
			textView.setVisibility(View.GONE);
		}

		if (titleTextSize != -1)
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);

		textView.setGravity(titleTextAlignment);

		if (titleHeight != -1)
			textView.setHeight(titleHeight);

		// Color.WHITE has the int value -1, so a white setting, the default included, skips this
		// line and keeps the layout's text colour.
		if (titleTextColor != -1) {
			textView.setTextColor(titleTextColor);
		}

		LinearLayout v = findViewById(R.id.listlayout);

		Bundle extras = getIntent().getExtras();

		// Without extras, the guard is cleared and the screen stays open with no list and no
		// result set.
		if (extras == null) {
			currentState = 0;
			return;
		}

		String sql = extras.getString("sql");

		if (sql == null || sql.length() == 0) {
			finishWithError("sql is empty");
			return;
		}

		String dbName = extras.getString("db");

		gDb = new GDBHelper(this, dbName);

		try {
			db = gDb.getDatabase();
		} catch (Exception e) {
			finishWithError(e.toString());
			return;
		}

		try {
			// Runs the query with no selection arguments.
			cursor = db.rawQuery(sql, new String[] {});
		} catch (Exception e) {
			finishWithError(e.toString());
			return;
		}

		String[] cols = cursor.getColumnNames();
		// For example, "SELECT _id, name FROM t" passes. The adapter's Cursor must have a column
		// named "_id". boundColumn takes the column that is not "_id"; if neither column is "_id",
		// the second one wins.
		if (cols.length != 2) {
			finishWithError("Only two columns should be in the query."
					+ "Note : One column has to be named _id.");
			return;
		}
		for (int i = 0; i < cols.length; i++) {
			if (!cols[i].toLowerCase().equals("_id"))
				boundColumn = cols[i];
		}

		try {
			adapter = new GDBCursorAdapter(this,
					android.R.layout.simple_list_item_1, cursor,
					new String[] { boundColumn },
					new int[] { android.R.id.text1 });
		} catch (Exception e) {
			finishWithError(e.toString());
			return;
		}
		listView.setAdapter(adapter);
		// The cache hint matches the background so rows are not drawn with a different colour
		// while scrolling.
		listView.setCacheColorHint(backGroundColor);
		listView.setBackgroundColor(backGroundColor);
		v.setBackgroundColor(backGroundColor);
		textView.setBackgroundColor(backGroundColor);
		// Both the selector and the divider are drawn as right-to-left gradients over their three
		// colours.
		listView.setSelector(new GradientDrawable(
				GradientDrawable.Orientation.RIGHT_LEFT,
				highlightGradientColors));
		listView.setDivider(new GradientDrawable(
				GradientDrawable.Orientation.RIGHT_LEFT, dividerGradientColors));
		listView.setDividerHeight(dividerWidth);
		listView.setClickable(true);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				try {
					// The result carries the row's displayed text and its position as a string.
					// The database is closed before the screen finishes.
					String t = ((TextView) v).getText().toString();
					Intent intent = new Intent();
					intent.putExtra("index", "" + position);
					intent.putExtra("name", t);
					db.close();
					setResult(RESULT_OK, intent);
					currentState = 0;
					finish();
				} catch (Exception e) {
					System.out.println(e.toString());
				}
			}
		});

	}

	/**
	 * Applies the static text colour and alignment each time a row view is bound, including
	 * recycled views.
	 */
	class GDBCursorAdapter extends SimpleCursorAdapter {

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return super.newView(context, cursor, parent);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			((TextView) view).setTextColor(foreGroundColor);
			((TextView) view).setGravity(textAlignment);
			super.bindView(view, context, cursor);
		}

		public GDBCursorAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Closes the database, returns the message as the "error" extra with RESULT_CANCELED, clears
	 * the guard and finishes.
	 */
	protected void finishWithError(String error) {
		if (db != null) {
			try {
				db.close();
			} catch (Exception e) {
			}
		}
		Intent intent = new Intent();
		intent.putExtra("error", error);
		setResult(RESULT_CANCELED, intent);
		currentState = 0;
		finish();
	}

	@Override
	public void onBackPressed() {
		// The result is set here, before super.onBackPressed finishes the screen as well.
		finishWithError("back_pressed");
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// The cursor is closed only here, when the screen is destroyed.
		if (cursor != null)
			cursor.close();
		if (db != null) {
			try {
				db.close();
			} catch (Exception e) {
			}
		}
		currentState = 0;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		// Both onStop and onDestroy clear the guard, so leaving the screen never keeps currentState
		// at 1. onStop closes the database only when the screen is finishing, as a screen that comes
		// back still reads its list through it; onDestroy closes it in any case.
		if (db != null && isFinishing()) {
			try {
				db.close();
			} catch (Exception e) {
			}
		}
		currentState = 0;
		super.onStop();
	}
}
