/*
 * Lists the files of a chosen image folder and lets the user browse, open, crop, share or delete
 * them. onCreate reads the folder from the "image_store_dir" preference and calls getDir, which
 * fills the parallel item and path lists and builds a fresh FileListAdapter whose own list and
 * checked flags match them row for row. A tap opens a subfolder, returns the file for the
 * "select_file" action, sends a .png or .jpg to CropActivity, or opens anything else through a
 * chooser. A long press starts an action mode for one row, and the overflow menu changes the
 * folder, selects rows for a batch delete, or deletes every plain file in the folder. The receiver
 * registered in onCreate is unregistered in onDestroy.
 */
package com.dalranix.screenshot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.google.ads.AdSize;
import com.dalranix.core.activity.ExActivity;
import com.dalranix.core.utils.RUtils;
import com.dalranix.core.utils.SharedPreferencesUtils;
import com.dalranix.core.utils.ViewUtils;
import com.dalranix.screenshot.crop.CropActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ScreenImageExplorer extends ExActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Display names shown in the list, in sorted order. When a subfolder is listed, rows 0 and 1
	 * are the root path and "../".
	 */
	private List<String> item = null;
	private List<String> path = null;
	/**
	 * Folder at which browsing starts and at which no root or "../" rows are added. It changes
	 * only when a new path is accepted in onModifyPathItemClicked.
	 */
	private String root;
	private FileListAdapter adapter;
	SharedPreferences sp ;
	private String action;
	/**
	 * The intent's MIME type, used as a literal file-name suffix filter: with type "png" only
	 * names ending in ".png" are listed, and with null every readable file is.
	 */
	private String type;
	private HomeKeyEventBroadCastReceiver receiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(RUtils.getRLayoutID("screenshot_file_selector"));
		
		sp = SharedPreferencesUtils.getMinJieKaiFaPreferences(this);
		root = sp.getString("image_store_dir", ImageDirUtil.getDir());
		type = getIntent().getType();
		action = getIntent().getStringExtra("action");
		getDir(root);

		if (AdmobHandler.hasClazz()) {
			AdmobHandler.loadAd((LinearLayout) findViewById(RUtils.getRID("ad_container")), AdSize.SMART_BANNER);
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Registered here and released in onDestroy, so the two calls must stay paired.
		receiver = new HomeKeyEventBroadCastReceiver(this); 
        registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)); 
	}

	/**
	 * Lists dirPath into item and path and replaces the list's adapter, so checked flags and
	 * checkbox visibility start fresh on every folder change.
	 */
	private void getDir(String dirPath) {
		setTitle(dirPath);

		File f = new File(dirPath);
		File[] files = f.listFiles();
		// listFiles returns null when dirPath is not a readable directory; the title has already
		// changed, but the current lists and adapter stay as they were.
		if (files != null) {
			item = new ArrayList<String>();
			path = new ArrayList<String>();
			for (File file : files) {
				if (file.canRead()) {
					if (file.isDirectory()) {
						item.add(file.getName() + "/");
					} else if (type != null && file.getName().endsWith("." + type)) {
						item.add(file.getName());
					} else if (type == null) {
						item.add(file.getName());
					}
				}
			}
			// item and path are kept as parallel lists: the adapter, onItemClick, the action mode
			// and the delete code all look up path by the row position shown from item, so any
			// insert or removal must touch both at the same index. path is built from the sorted
			// names.
			Collections.sort(item);
			for (String name : item) {
				path.add(new File(f, name).getPath());
			}
			// For example, with root "/sdcard/shots" and dirPath "/sdcard/shots/old", row 0
			// becomes "/sdcard/shots" and row 1 "../" with path "/sdcard/shots". Both lists are
			// shifted by the same inserts, so later rows stay aligned.
			if (!dirPath.equals(root)) {
				item.add(0, root);
				path.add(0, root);
				item.add(1, "../");
				path.add(1, f.getParent());
			}

			ListView listView = (ListView) findViewById(RUtils.getRID("list"));
			adapter = new FileListAdapter(listView);
			adapter.addItems(item);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
			listView.setOnItemLongClickListener(this);
		}
	}

	ActionMode mMode;
	private int longClickPosition;

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// The action mode callback is not told which row was pressed, so the position is kept here
		// and used to index path.
		longClickPosition = position;
		mMode = startActionMode(new FileActionModeCallback());
		return true;
	}

	private final class FileActionModeCallback implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			menu.add("Open").setIcon(RUtils.getRDrawableID("ic_menu_copy_holo_light")).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_IF_ROOM);

			menu.add("Delete").setIcon(RUtils.getRDrawableID("ic_menu_delete")).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_IF_ROOM);

			menu.add("Share").setIcon(RUtils.getRDrawableID("abs__ic_menu_share_holo_light"))
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

			return true;
		}


		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

			// Returning false tells the action mode that the menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Buttons are told apart by title, so these strings must match the ones added in
			// onCreateActionMode.
			if ("Open".equals(item.getTitle())) {
				if (longClickPosition >= 0 && path.size() > longClickPosition) {
					String filePath = path.get(longClickPosition);
					if (filePath != null)
						openFile(new File(filePath));
				}
			} else if ("Delete".equals(item.getTitle())) {
				if (longClickPosition >= 0 && path.size() > longClickPosition) {
					if (adapter != null)
						adapter.deleteIndex(longClickPosition);
				}

			} else if ("Share".equals(item.getTitle())) {
				if (longClickPosition >= 0 && path.size() > longClickPosition) {
					String filePath = path.get(longClickPosition);

					Intent intent = createShareIntent(new File(filePath));
					startActivity(Intent.createChooser(intent, "Select to share"));

				}
			}
			// Closes the action mode after any button, even if the position check failed.
			mode.finish();
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {

		}
	}

	/**
	 * Adapter whose list is a copy of item, with one checked flag per row. Every removal must also
	 * update item and path so positions stay the same across them.
	 */
	class FileListAdapter extends BaseAdapter {
		private Context context;
		private List<String> list = new ArrayList<String>();
		private List<Boolean> checked = new ArrayList<Boolean>();
		private boolean showCheckbox = false;
		private String sdcard;
		private AbsListView listView;

		public FileListAdapter(AbsListView listView) {
			super();
			this.listView = listView;
			context = listView.getContext();
			sdcard = Environment.getExternalStorageDirectory().getPath();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public String getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class Holder {
			ImageView icon;
			CheckBox checkBox;
			TextView text;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				convertView = View.inflate(context, RUtils.getRLayoutID("screenshot_file_selector_entity"), null);
				holder = new Holder();
				holder.icon = (ImageView) convertView.findViewById(RUtils.getRID("icon"));
				holder.text = (TextView) convertView.findViewById(RUtils.getRID("text"));
				holder.checkBox = (CheckBox) convertView.findViewById(RUtils.getRID("check_box"));
				holder.checkBox.setOnCheckedChangeListener(onCheckedChangeListener);
				convertView.setTag(holder);
			} else
				holder = (Holder) convertView.getTag();

			String text = getItem(position);
			String fpath = null;
			try {
				fpath = path.get(position);
			} catch (Exception e) {
			}

			// The icon is chosen by name suffix only, so folder rows and the root and "../" rows
			// get the document icon.
			if (text.endsWith(".png") || text.endsWith(".jpg")) {
				holder.icon.setImageResource(RUtils.getRDrawableID("screenshot_image_icon"));
			} else {
				holder.icon.setImageResource(RUtils.getRDrawableID("screenshot_file_document"));
			}

			holder.text.setText(text);

			// onCheckedChangeListener reads this tag to know which row's flag to update, so a
			// recycled checkbox takes its new row before setChecked below.
			holder.checkBox.setTag(position);
			if (showCheckbox) {
				ViewUtils.setVisibility(holder.checkBox, View.VISIBLE);
				// Relies on checked being as long as list, which addItems and deleteSelected keep
				// true.
				if (checked.get(position)) {
					holder.checkBox.setChecked(true);
				} else {
					holder.checkBox.setChecked(false);
				}
			} else {
				ViewUtils.setVisibility(holder.checkBox, View.INVISIBLE);
			}
			return convertView;
		}

		private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Integer position = (Integer) buttonView.getTag();
				if (position != null) {
					checked.set(position, isChecked);
				}
			}
		};

		/**
		 * Adds one false flag for each added name, keeping checked.size() equal to list.size().
		 */
		public void addItems(List<String> item) {
			list.addAll(item);
			for (String string : item) {
				checked.add(false);
			}
		}

		public void selectAll() {
			showCheckbox = true;
			for (int i = 0; i < checked.size(); i++) {
				checked.set(i, true);
			}
			notifyDataSetChanged();
		}

		public void invertSelection() {
			showCheckbox = true;
			for (int i = 0; i < checked.size(); i++) {
				if (checked.get(i))
					checked.set(i, false);
				else
					checked.set(i, true);
			}
			notifyDataSetChanged();
		}

		/**
		 * Deletes the file of each checked row on a background thread, then drops those rows from
		 * the UI thread once the task finishes.
		 */
		public void deleteSelected() {
			showProgressDialog(getString(RUtils.getRStringID("clearing")));
			new AsyncTask<Integer, Void, Void>() {
				@Override
				protected Void doInBackground(Integer... params) {
					showCheckbox = true;
					for (int i = 0; i < checked.size(); i++) {
						if (checked.get(i)) {
							try {
								File file = new File(path.get(i));
								__deleteFile(file);
							} catch (Exception e) {
							}
						}
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					closeProgressDialog();
					int size = checked.size();
					// Walks from the end so each removal leaves lower indexes unchanged. With rows
					// 1 and 3 checked, removing 3 first keeps index 1 on the same row.
					for (int i = size - 1; i >= 0; i--) {
						if (checked.get(i)) {
							list.remove(i);
							item.remove(i);
							path.remove(i);
						}
					}
					// Rebuilds the flags as one false per remaining row and hides the checkboxes
					// again.
					checked.clear();
					showCheckbox = false;
					for (int i = 0; i < list.size(); i++) {
						checked.add(false);
					}
					notifyDataSetChanged();
				}

			}.execute(0);

		}

		/**
		 * Each step has its own try, so a failure on one list does not skip removal from the
		 * others.
		 */
		public void deleteIndex(int position) {
			try {
				__deleteFile(new File(path.get(position)));
			} catch (Exception e) {
			}
			try {
				list.remove(position);
			} catch (Exception e) {
			}
			try {
				item.remove(position);
			} catch (Exception e) {
			}
			try {
				path.remove(position);
			} catch (Exception e) {
			}
			try {
				checked.remove(position);
			} catch (Exception e) {
			}
			notifyDataSetChanged();
		}

	}

	/**
	 * Opens the file with an app chosen by the user, based on its MIME type.
	 */
	private void openFile(File file) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		Uri uri = Uri.fromFile(file);
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
		if (type == null) {
			type = "*/*";
		}
		intent.setDataAndType(uri, type);
		startActivity(Intent.createChooser(intent, getString(RUtils.getRStringID("open_using"))));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// The position indexes path, so in a subfolder rows 0 and 1 open the root and parent
		// folders.
		File file = new File(path.get(position));

		if (file.isDirectory()) {
			if (file.canRead())
				getDir(path.get(position));
			else {
				new AlertDialog.Builder(this).setIcon(RUtils.getRDrawableID("icon")).setTitle("[" + file.getName() + "] folder can't be read!")
						.setPositiveButton("OK", null).show();
			}
		} else if (action != null && action.equals("select_file")) {
			Intent intent = new Intent();
			intent.setData(Uri.fromFile(file));
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else if (file.getName().endsWith(".png") || file.getName().endsWith(".jpg")) {
			Intent intent = new Intent();
			intent.setClass(this, CropActivity.class);
			intent.putExtra("path", file.getAbsolutePath());
			// The decoded bitmap is given to CropActivity through its static setter before the
			// activity starts, and the path is passed as an extra as well.
			CropActivity.setShotResult(BitmapFactory.decodeFile(file.getAbsolutePath()));
			startActivity(intent);
		} else {
			openFile(file);
		}
	}



	private void __deleteFile(File file) {
		file.delete();
	}

	// Back goes up to the parent directory while one is listed
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back moves up only when row 1 is "../", which means a subfolder is shown. Its path entry
		// is the parent folder.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && item != null && item.size() > 1 && item.get(1).equals("../") && path != null && path.size() > 1) {
			getDir(path.get(1));
			return true;
		}

		// At the root, Back keeps its default behaviour.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	private Intent createShareIntent(File file) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		// The file is sent as EXTRA_STREAM under the "text/html" type, and the same string
		// resource fills both the email and subject extras.
		shareIntent.setType("text/html");
		Uri uri = Uri.fromFile(file);
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

		shareIntent.putExtra(Intent.EXTRA_EMAIL, getRString("mjkf_share_to_email_title"));
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, getRString("mjkf_share_to_email_title"));
		shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getRString("mjkf_share_def_content")));
		return shareIntent;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		showMoreMenuItem(menu);
		return true;
	}

	private void showMoreMenuItem(Menu menu) {
		// The submenu has an empty title and shows as an overflow icon. Items are matched by title
		// in onOptionsItemSelected, not by the ids 2 to 4.
		SubMenu moreMenu = menu.addSubMenu("");
		moreMenu.add(0, 2, 1, getString(RUtils.getRStringID("modify_path")));
		moreMenu.add(0, 3, 2, getString(RUtils.getRStringID("select_all")));
		moreMenu.add(0, 4, 3, getString(RUtils.getRStringID("delete_all")));
		MenuItem menuItem = moreMenu.getItem();
		menuItem.setIcon(RUtils.getRDrawableID("abs__ic_menu_moreoverflow_normal_holo_light"));
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

	}


	/**
	 * The three menu entries are matched by comparing titles with the same string resources used
	 * in showMoreMenuItem. Every path returns false.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else if (getString(RUtils.getRStringID("modify_path")).equals(item.getTitle())) {
			onModifyPathItemClicked();
		} else if (getString(RUtils.getRStringID("select_all")).equals(item.getTitle())) {
			onSelectAllItemClicked();
		} else if (getString(RUtils.getRStringID("delete_all")).equals(item.getTitle())) {
			onDeleteAllItemClicked();
		}
		return false;
	}

	private void onDeleteAllItemClicked() {
		showProgressDialog(getString(RUtils.getRStringID("clearing")));
		new AsyncTask<Integer, Void, Void>() {
			@Override
			protected Void doInBackground(Integer... params) {
				// Only plain files directly inside root are deleted. Subfolders and their contents
				// are kept.
				File[] listFiles = new File(root).listFiles();

				if (listFiles != null) {
					for (File file : listFiles) {
						if (file.isFile())
							__deleteFile(file);
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				closeProgressDialog();
				// Reloads root, so the view returns to the root even if a subfolder was shown.
				getDir(root);
			}

		}.execute(0);
	}

	/**
	 * Shows the bottom bar and marks every row. The left button inverts the marks, and the right
	 * one deletes the marked rows and hides the bar.
	 */
	private void onSelectAllItemClicked() {
		final View bottom_area = findViewById(RUtils.getRID("bottom_area"));
		ViewUtils.setVisibility(bottom_area, View.VISIBLE);
		View btn1 = bottom_area.findViewById(RUtils.getRID("b_left_btn"));
		View btn2 = bottom_area.findViewById(RUtils.getRID("b_right_btn"));
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int vid = v.getId();
				if (vid == RUtils.getRID("b_left_btn")) {
					if (adapter != null)
						adapter.invertSelection();
				} else if (vid == RUtils.getRID("b_right_btn")) {
					if (adapter != null)
						adapter.deleteSelected();
					ViewUtils.setVisibility(bottom_area, View.GONE);
				}

			}
		};
		btn1.setOnClickListener(onClickListener);
		btn2.setOnClickListener(onClickListener);

		if (adapter != null)
			adapter.selectAll();
	}

	private void onModifyPathItemClicked() {
		final EditText et = new EditText(this);
		LinearLayout ll = new LinearLayout(this);
		// Converts 10dip to pixels for the dialog padding.
		int _10dip = (int) ViewUtils.ConvertDimension(getResources(), "10dip");
		ll.setPadding(_10dip, _10dip, _10dip, _10dip);
		ll.addView(et);
		// Starts from the stored folder, which may differ from the folder now shown.
		et.setText(sp.getString("image_store_dir", ImageDirUtil.getDir()));
		et.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		// The confirm action sits on the negative button and cancel on the neutral one.
		new AlertDialog.Builder(this).setTitle(RUtils.getRString("please_input_path")).setView(ll).setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String path = et.getText().toString().trim();
				File filePath = new File(path);
				
				// A missing folder is created first. If the path is then not writable, delete is
				// tried, an alert is shown, and nothing is saved.
				if(!filePath.exists()){
					filePath.mkdirs();
				}
				if(!filePath.canWrite()){
					filePath.delete();
					alert(getString(RUtils.getRStringID("dir_not_exist_or_not_write")));
				}else{				
					// Saves the path, then makes it the new root so its listing has no root or
					// "../" rows.
					sp.edit().putString("image_store_dir", path).apply();
					root = path;
					setTitle(path);
					getDir(path);
				}
			}

		}).setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}
}
