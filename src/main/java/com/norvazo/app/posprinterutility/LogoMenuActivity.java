/*
 * Shows a two-row menu and opens one of two other screens depending on which row is tapped.
 * onCreate fills items with two ListItem rows, and itemClickListener maps position 0 to
 * LogoPrintActivity and position 1 to LogoRegistActivity. Reordering the adds without changing
 * that switch would open the wrong screen for each row. The action bar's up arrow and the back key
 * both end the activity, and onDestroy detaches the adapter and drops the list references.
 */
package com.norvazo.app.posprinterutility;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.pos.core.model.ListItem;
import app.pos.core.model.ListItemAdapter;

import java.util.ArrayList;
import java.util.List;

public class LogoMenuActivity extends Activity {
	/**
	 * The nested holder's enclosing class resolves to LogoMenuActivity itself, so TAG is its fully
	 * qualified name without a repeated string literal.
	 */
	public static final String TAG = TagHolder.class.getEnclosingClass().getName();
	public static final class TagHolder { }
	
	 /* =============================================================================
	 * private / protected / public fields
	 * =============================================================================
	 */
	public Context context;
	public ListView listView;
	public ListAdapter adapter;
	public List<ListItem> items = new ArrayList<>();
	
	/* =============================================================================
	 * override methods
	 * =============================================================================
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/* remove focus of UI when started activity */
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		setContentView(R.layout.activity_logo_menu);
		// Kept so the anonymous click listener has a Context for building its Intents.
		context = this;
		
		/* ActionBarによるUI表示 */
		ActionBar actionBar = getActionBar();
		if ( actionBar != null ) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}
		
		/* ListViewにデータを設定 */
		items.clear();
		// Both rows share the same icons and an empty second text; only the title string tells
		// them apart.
		items.add(new ListItem(getString(R.string.title_activity_logo_print), "", R.drawable.k_menu_more_holo_light, R.drawable.k_arrow_right_holo_light));
		items.add(new ListItem(getString(R.string.title_activity_logo_regist), "", R.drawable.k_menu_more_holo_light, R.drawable.k_arrow_right_holo_light));
		// The adapter is built over items itself, so the row order here is the position order the
		// click listener receives.
		adapter = new ListItemAdapter(this, R.layout.text_2_row, items);
		
		/* ListViewの動作を設定 */
		listView = (ListView) findViewById(R.id.logo_menu_listView01);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
	}
	@Override
	public void onDestroy() {
		// The adapter is detached before the references are dropped; after this, items is null, so
		// nothing may touch it once the activity is destroyed.
		if ( listView != null ) {
			listView.setAdapter(null);
			listView = null;
		}
		if ( adapter != null ) {
			adapter = null;
		}
		if ( items != null ) {
			items.clear();
			items = null;
		}
		super.onDestroy();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// finish() is called and the event still goes to the superclass, whose return value is
		// passed on.
		case KeyEvent.KEYCODE_BACK:
			finish();
			return super.onKeyDown(keyCode, event);
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			/* 上向き矢印アイコンが押された時、Activityを終了する */
			finish();
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.logo_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	/* =============================================================================
	 * protected / public / private inner class
	 * =============================================================================
	 */
	public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			Intent intent;
			// Positions follow the order of the items.add calls in onCreate; any other position
			// does nothing.
			switch (position) {
			case 0: // ロゴ印刷
				intent = new Intent(context, LogoPrintActivity.class);
				startActivity(intent);
				break;

			case 1: // ロゴ登録
				intent = new Intent(context, LogoRegistActivity.class);
				startActivity(intent);
				break;

			default:
				break;
			}
		}
	};
}
