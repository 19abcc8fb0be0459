/*
 * Drives the runtime's list screen through Robolectric. showList fills a people table in
 * app.bdb.db with two rows, sets *showlist, takes the activity the main screen started for result
 * and builds a GListViewActivity from that intent. answer then hands the finished screen's result
 * back to the main activity, after which each test waits for the runtime's code 205 notify.
 * resetStyle puts back the static title and colours after every test, because the styling tests
 * change statics that every later list screen would read.
 */
package com.lanrera.embedbrow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrera.activity.GListViewActivity;
import com.lansavik.apps.qxmobilecrm.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class ListViewTest extends GoDBTestCase {

	/** Shows the list for sql as the runtime asks, and hands the list screen's result back. */
	GListViewActivity showList(String sql) {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(activity.getFilesDir().getParent() + "/app.bdb.db", null);
		db.execSQL("create table if not exists people(_id integer primary key, name text)");
		// Rows are deleted before the insert, so with an empty table the new rows get _id 1
		// (Alice) and _id 2 (Bob) on every call.
		db.execSQL("delete from people");
		db.execSQL("insert into people(name) values (?), (?)", new Object[] { "Alice", "Bob" });
		db.close();
		// Setting the variable is what opens the list screen; the next line reads that start from
		// the shadow and checks its request code is 1.
		setOsVar("*showlist", sql);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1, started.requestCode);
		list = Robolectric.buildActivity(GListViewActivity.class, started.intent).setup();
		// The request intent is kept so answer can pass the same intent back with the result.
		request = started.intent;
		return list.get();
	}

	ActivityController<GListViewActivity> list;
	Intent request;

	/**
	 * Requires the list screen to have finished, routes its result code and intent to the main
	 * activity, then takes the screen through its remaining lifecycle.
	 */
	void answer() {
		ShadowActivity screen = shadowOf(list.get());
		assertTrue(list.get().isFinishing());
		shadowOf(activity).receiveResult(request, screen.getResultCode(), screen.getResultIntent());
		list.pause().stop().destroy();
	}

	@After
	public void resetStyle() {
		GListViewActivity.title = "";
		// "0" and empty strings are the values the tests leave behind as defaults for the next
		// test.
		GListViewActivity.setBackGroundColor("0");
		GListViewActivity.setForeGroundColor("");
		GListViewActivity.setListTitleTextColor("");
	}

	@Test
	public void chosenRowReachesTheRuntime() {
		ListView rows = showList("select _id, name from people order by _id").findViewById(R.id.list);
		assertEquals(2, rows.getAdapter().getCount());
		// Position 1 is the second row in _id order, so the runtime gets status 1 with the name
		// "Bob".
		shadowOf(rows).performItemClick(1);
		answer();
		waitForNotify(205, 1, "sel_item", "Bob");

		// Backing out instead of choosing answers status 2 from "error" with "back_pressed".
		showList("select _id, name from people").onBackPressed();
		answer();
		waitForNotify(205, 2, "error", "back_pressed");
	}

	@Test
	public void badQueriesAnswerTheirError() {
		// A third column is rejected with a message; malformed SQL reports the SQLiteException
		// class, matched as a log prefix.
		showList("select _id, name, 1 from people");
		answer();
		waitForNotify(205, 2, "error", "Only two columns should be in the query.Note : One column has to be named _id.");
		showList("select nothing from");
		answer();
		waitForLog("code=205 status=2 from=error data=android.database.sqlite.SQLiteException");
	}

	@Test
	public void stylingShowsOnTheListScreen() {
		setOsVar("*listtitle", "People");
		setOsVar("*listbackgroundcolor", "0xff000080");
		setOsVar("*listforegroundcolor", "0xffffff00");
		setOsVar("*listtitletextcolor", "0xffff0000");
		GListViewActivity screen = showList("select _id, name from people order by _id");
		TextView title = screen.findViewById(R.id.text);
		assertEquals("People", title.getText().toString());
		assertEquals(0xffff0000, title.getCurrentTextColor());
		assertEquals(0xff000080, ((ColorDrawable) screen.findViewById(R.id.listlayout).getBackground()).getColor());
		ListView rows = screen.findViewById(R.id.list);
		// Idling the main looper lets the ListView lay out its rows, so getChildAt(0) is not null.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0xffffff00, ((TextView) rows.getChildAt(0)).getCurrentTextColor());
		list.pause().stop().destroy();
	}
}
