/*
 * Lists saved history entries and lets the user open one, delete one, or clear them all. History
 * is read on a background thread and handed to a Handler, which fills the adapter's list on the UI
 * thread. The adapter's histories list is state shared by the clear dialog, the per-row delete
 * button and item clicks. A top-bar button toggles the adapter between normal mode and a mode that
 * shows each row's delete control.
 */
package com.dalranix.core.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalranix.core.history.History;
import com.dalranix.core.history.HistoryUtil;
import com.dalranix.core.utils.DateUtil;
import com.dalranix.core.utils.HandlerUtil;
import com.dalranix.core.utils.RUtils;
import com.dalranix.core.utils.TopBarUtils;
import com.dalranix.core.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class HistoryActivity extends ExActivity {
	private HistoryListAdapter adapter;
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		setContentView(getRLayoutID("mjkf_history"));
		
		final ListView listView = (ListView) this.findViewById(getRID("history_list"));
		this.adapter = new HistoryListAdapter(this);
		listView.setAdapter(this.adapter);
		this.newThreadLoadHistory();
		
		final View view = this.findViewById(getRID("clear_history_btn"));
		view.setOnClickListener(this.onClickListener);
		
		listView.setOnItemClickListener(this.onListItemClickListener);
	}

	@Override
	protected void initTopBar() {
		final String selectDelete = getRString("mjkf_history_select_delete");
		// The button's current text doubles as the mode flag: the listener compares it with the
		// select-delete string to decide which way to toggle.
		TopBarUtils.setBtnText(this, selectDelete);
		TopBarUtils.setText(this, getRString("mjkf_history_access_list"));
		TopBarUtils.setBtnIcon(this, this.getResources().getDrawable(getRDrawableID("mjkf_history_icon_del_white")));
		// Converts 5dip to pixels for the current screen density, for example 10 pixels at density
		// 2.0.
		final int _5dip = (int) ViewUtils.ConvertDimension(this.getResources(), "5dip");
		TopBarUtils.setBtnIconMargin(this, _5dip, 0, _5dip, 0);
		
		TopBarUtils.setBtnListener(this, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String txt = TopBarUtils.getBtnTxt(getExActivity());
				if (selectDelete.equals(txt)) {
					TopBarUtils.setBtnText(getExActivity(), getRString("mjkf_history_delete_done"));
					adapter.showDelBtn();
				} else {
					adapter.hideDelBtn();
					TopBarUtils.setBtnText(getExActivity(), selectDelete);
				}
			}
		});
	}
	
	private void newThreadLoadHistory() {
		// The Handler is created on the UI thread, so handleMessage runs there, where the adapter
		// and views can be updated.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				final List<History> histories = (List<History>) msg.obj;
				
				// A null result adds nothing. If the list is still empty afterwards, a toast
				// reports that there is no history instead of refreshing the list.
				if (histories != null) {
					HistoryActivity.this.adapter.histories.addAll(histories);
				}
				
				if (HistoryActivity.this.adapter.getCount() > 0) {
					adapter.notifyDataSetChanged();
				} else {
					markNoHistoryList();
				}
			}
		};
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Reading runs off the UI thread, and the result travels back as the message
				// object to the Handler above.
				final List<History> histories = HistoryUtil.readHistories(getExActivity());
				HandlerUtil.send(handler, 0, histories);
			}
		}).start();
	}
	
	private void markNoHistoryList() {
		showToast(getRString("mjkf_history_no_list"));
	}
	
	AdapterView.OnItemClickListener onListItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			final Intent intent = new Intent();
			// Each History carries the activity class to reopen and puts its own extras into the
			// intent.
			final History history = HistoryActivity.this.adapter.getItem(position);
			intent.setClass(getExActivity(), history.clazz);
			history.putDataToIntent(intent);
			
			HistoryActivity.this.startActivity(intent);
		}
	};
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The shown list is cleared only when removeAll reports a count above zero;
					// otherwise it is left as it is.
					if (HistoryUtil.removeAll() > 0) {
						adapter.histories.clear();
						adapter.notifyDataSetChanged();
					}
				}
			};
	    	HistoryActivity.this.showAlertDialog(getRString("mjkf_history_are_you_sure_clear"), getRString("mjkf_history_clear_cannot_recovery"), true, true, onClickListener, getRString("mjkf_sure"), null);
		}
	};
	
	private static class HistoryListAdapter extends BaseAdapter {
		/**
		 * Public so that the activity's handler and clear dialog can change it directly; the
		 * adapter must be notified after each change.
		 */
		public ArrayList<History> histories = new ArrayList<History>();
		private boolean showDelBtn = false;
		
		private Context context;
		private LayoutInflater inflater;
		
		private HistoryListAdapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return this.histories.size();
		}

		@Override
		public History getItem(int position) {
			return this.histories.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public void showDelBtn() {
			this.showDelBtn = true;
			this.notifyDataSetChanged();
		}
		
		public void hideDelBtn() {
			this.showDelBtn = false;
			this.notifyDataSetChanged();
		}
		
		private View.OnClickListener delOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Object temp = v.getTag();
				// The position comes from the tag that getView refreshes on every bind. The entry
				// is dropped from the local list only when HistoryUtil.remove reports a count
				// above zero; otherwise a toast is shown and the list stays unchanged.
				if (temp != null && temp instanceof Integer) {
					final int position = (Integer) temp;
					final History his = HistoryListAdapter.this.getItem(position);
					final int id = his.id;
					if (HistoryUtil.remove(id) > 0) {
						HistoryListAdapter.this.histories.remove(position);
					} else {
						ViewUtils.toastString(RUtils.getRString("mjkf_history_occur_error"));
					}
					HistoryListAdapter.this.notifyDataSetChanged();
				}
			}
		};
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView title, time;
			View t75del, del_btn;
			
			// A row view is inflated only when none is recycled. Its four subviews are cached in
			// the tag as an Object array in a fixed order (title, time, t75del, del_btn), which
			// the else branch reads back by index.
			if (convertView == null) {
				convertView = this.inflater.inflate(RUtils.getRLayoutID("mjkf_history_list_entity"), null);
				
				title = (TextView) convertView.findViewById(RUtils.getRID("history_title"));
				time = (TextView) convertView.findViewById(RUtils.getRID("history_time"));
				t75del = convertView.findViewById(RUtils.getRID("t75del"));
				del_btn = convertView.findViewById(RUtils.getRID("del_btn"));
				// The listener is attached once, when the row is inflated; the position it acts on
				// comes from the tag set below.
				del_btn.setOnClickListener(this.delOnClickListener);
				
				convertView.setTag((new Object[] {
						title, time, t75del, del_btn
				}));
			} else {
				final Object[] objs = (Object[]) convertView.getTag();
				
				title = (TextView) objs[0];
				time = (TextView) objs[1];
				t75del = (View) objs[2];
				del_btn = (View) objs[3];
			}
			
			// The tag is set on every bind because recycled rows move between positions: a view
			// first used for row 0 and reused for row 7 must report 7.
			del_btn.setTag(position);
			
			final History history = this.histories.get(position);
			
			title.setText(history.name);
			time.setText(DateUtil.getMessageTimeStamp(history.saveTime));
			
			// In delete mode the whole t75del container is shown or hidden, not just del_btn.
			if (this.showDelBtn) {
				t75del.setVisibility(View.VISIBLE);
			} else {
				t75del.setVisibility(View.GONE);
			}
			
			return convertView;
		}
	}
}
