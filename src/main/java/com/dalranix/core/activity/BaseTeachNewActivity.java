/*
 * Runs a swipeable guide. A subclass passes in pages and a target activity through config, and
 * onCreate then either skips straight to the target or builds one ViewFlipper page and one index
 * dot per Page. Fling gestures reach the detector through onTouchEvent and move between pages,
 * updating the highlighted dot. After each move, the enter button of the new page is shown only if
 * that page is the last one. Tapping that button enters the target on a first-run guide and just
 * closes the guide otherwise. The guide's version code is stored in default shared preferences, so
 * a first-run guide appears once per version.
 */
package com.dalranix.core.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dalranix.core.config.Config;

import java.util.ArrayList;

public abstract class BaseTeachNewActivity extends ExActivity {
	private ViewFlipper vf;
	private GestureDetector detector;
	private LinearLayout teach_index_container;
	protected int lastId;//最后一张图片的id, 用作引导结束标志与点击结束按钮时传递此id, 注意区分按钮标志和传递的唯一标志id
	protected boolean isFirst = true;
	protected Class<?> toActivityClz;
	protected String lastBtnFirstText;
	protected String lastBtnNoFirstText;
	private ArrayList<Page> pages = new ArrayList<Page>();
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag holds the image resource id that newItem set, and only the final page's id
			// equals lastId, so buttons on earlier pages do nothing.
			int id = (Integer) v.getTag();
			if (id == lastId) {
				if (isFirst) {
					onEnter();
				} else {
					onBack();
				}
			}
		}
	};
	
	/**
	 * 跳转到目标界面并关闭引导页
	 */
	private void enter() {
		Intent intent = new Intent();
		intent.setClass(getExActivity(), this.toActivityClz);
		
		startActivity(intent);
		// Finishing removes the guide from the back stack, so Back from the target does not return
		// to it.
		finish();
	}
	
	/**
	 * 进入程序的回调方法, 子类可覆盖
	 */
	protected void onEnter() {
		enter();
	}
	
	/**
	 * 返回的回调方法, 子类可覆盖
	 */
	protected void onBack() {
		finish();
	}
	
	private void addItem(int rid, String text) {
		vf.addView(this.newItem(rid, text));
		
		// Each page gets one index entity, and showIndex expects it to be a LinearLayout whose
		// child 0 is the inactive marker and child 1 the active marker.
		final LinearLayout ll = (LinearLayout) View.inflate(this, getRLayoutID("mjkf_teach_new_index_entity"), null);
		this.teach_index_container.addView(ll);
	}
	
	private View newItem(int id, String text) {
		final View view = View.inflate(this, getRLayoutID("mjkf_teach_new_entity"), null);
		final ImageView iv = (ImageView) view.findViewById(getRID("image"));
		final TextView tv = (TextView) view.findViewById(getRID("text"));
		final Button enter_btn = (Button) view.findViewById(getRID("enter_btn"));
		// Tagging the button with the page's image id is how onClickListener recognises the final
		// page.
		enter_btn.setTag(id);
		
		if (!this.isFirst) {
			enter_btn.setText(this.lastBtnNoFirstText);
		} else {
			enter_btn.setText(this.lastBtnFirstText);
		}
		
		enter_btn.setOnClickListener(this.onClickListener);
		
		iv.setImageResource(id);
		tv.setText(text);
		
		return view;
	}
	
	private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.OnGestureListener() {
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {return false;}
		
		@Override
		public void onShowPress(MotionEvent e) {}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {return false;}
		
		@Override
		public void onLongPress(MotionEvent e) {}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean ret = true;
			
			try {
				// A horizontal move of more than 120 pixels counts as a swipe. For example, a
				// finger going from x=400 to x=250 gives 150, so the guide goes to the next page,
				// and the same distance rightward goes back. Shorter moves return false, so the
				// event is not consumed.
				if (e1.getX() - e2.getX() > 120) {
					// The guard stops at the last page, so showNext never wraps around to the
					// first.
					if(vf.getDisplayedChild() < vf.getChildCount() - 1) {
						vf.setInAnimation(AnimationUtils.loadAnimation(getExActivity(), getRAnimID("mjkf_teach_new_left_in")));
						vf.setOutAnimation(AnimationUtils.loadAnimation(getExActivity(), getRAnimID("mjkf_teach_new_left_out")));
						vf.showNext();
						
						showIndex(vf.getDisplayedChild());
						
						// Only the page now shown is updated: its button becomes visible if it is
						// the last page and gone otherwise.
						if (vf.getDisplayedChild() == vf.getChildCount() - 1) {
							vf.getChildAt(vf.getDisplayedChild()).findViewById(getRID("enter_btn")).setVisibility(View.VISIBLE);
						} else {
							vf.getChildAt(vf.getDisplayedChild()).findViewById(getRID("enter_btn")).setVisibility(View.GONE);
						}
					}
				} else if (e1.getX() - e2.getX() < -120) {
					if (vf.getDisplayedChild() > 0) {
						vf.setInAnimation(AnimationUtils.loadAnimation(getExActivity(), getRAnimID("mjkf_teach_new_right_in")));
						vf.setOutAnimation(AnimationUtils.loadAnimation(getExActivity(), getRAnimID("mjkf_teach_new_right_out")));
						vf.showPrevious();
						
						showIndex(vf.getDisplayedChild());
						
						if (vf.getDisplayedChild() == vf.getChildCount() - 1) {
							vf.getChildAt(vf.getDisplayedChild()).findViewById(getRID("enter_btn")).setVisibility(View.VISIBLE);
						} else {
							vf.getChildAt(vf.getDisplayedChild()).findViewById(getRID("enter_btn")).setVisibility(View.GONE);
						}
					}
				} else {
					ret = false;
				}
			} catch (Exception e) {
				ret = false;
			}
			
			return ret;
		}
		
		@Override
		public boolean onDown(MotionEvent e) {return false;}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window flags and FEATURE_NO_TITLE come before super.onCreate and setContentView,
		// because requestWindowFeature must be called before any content is added.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Callers pass isFirst=false to reopen the guide on demand; a missing extra is treated as
		// a first-run guide.
		this.isFirst = this.getIntent().getBooleanExtra("isFirst", true);
		super.onCreate(savedInstanceState);
		
		setContentView(getRLayoutID("mjkf_teach_new"));
		
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		
		if (isFirst) {
			final int last_version_code = sp.getInt("last_version_code", 0);
			
			// On a first run, a stored code equal to the current version means the guide was
			// already seen, so it enters the target directly; a stored 0 means it was never seen.
			// With stored 5 and current 5 it enters, and with stored 4 it builds the guide.
			if (last_version_code == Config.VERSION_CODE) {
				enter();
			} else {
				this._create(sp);
			}
		} else {
			this._create(sp);
		}
	}
	
	@Override
	protected void onResumeFirst() {
		showToast(getRString("mjkf_teach_first_toast_string"));
	}

	private void _create(SharedPreferences sp) {
		// A subclass must have called config with at least one page and a target class before this
		// point.
		if (this.pages.size() == 0 || this.toActivityClz == null) {
			throw new RuntimeException("you must call config method first");
		}
		
		// The version is recorded before the pages are built, so the guide counts as seen once it
		// opens, even if the user leaves partway through.
		sp.edit().putInt("last_version_code", Config.VERSION_CODE).commit();
		
		vf = (ViewFlipper) findViewById(getRID("flipper"));
		teach_index_container = (LinearLayout) findViewById(getRID("teach_index_container"));
		// onTouchEvent feeds raw touches to this detector, which turns them into the onFling calls
		// above.
		detector = new GestureDetector(onGestureListener);
		
		for (Page page: this.pages) {
			this.addItem(page.imageResId, page.des);
		}
		
		// The last page's image id becomes the end marker that onClickListener compares against
		// button tags.
		this.lastId = this.pages.get(this.pages.size() - 1).imageResId;
		showIndex(0);
	}
	
	protected void config(ArrayList<Page> pages, Class<?> toActivityClz) {
		// addAll appends, so calling config twice gathers the pages from both calls.
		this.pages.addAll(pages);
		this.toActivityClz = toActivityClz;
		
		// Both button texts are read once here, and newItem picks one for every page according to
		// isFirst at build time.
		this.lastBtnFirstText = this.getRString("mjkf_teach_last_btn_first_text");
		this.lastBtnNoFirstText = this.getRString("mjkf_teach_last_btn_no_first_text");
	}
	
	/**
	 * Pairs an image resource id, which also serves as the page's identity, with its caption.
	 */
	public static class Page {
		int imageResId;
		String des;
		
		public Page(int imageResId, String des) {
			this.imageResId = imageResId;
			this.des = des;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return this.detector.onTouchEvent(event);
	}
	
	/**
	 * Resets every dot to its inactive child and then activates the dot at index; an index at or
	 * past the dot count leaves all dots inactive.
	 */
	private void showIndex(int index) {
		final int count = this.teach_index_container.getChildCount();
		
		for (int i = 0; i < count; i++) {
			LinearLayout ll = (LinearLayout) this.teach_index_container.getChildAt(i);
			ll.getChildAt(0).setVisibility(View.VISIBLE);
			ll.getChildAt(1).setVisibility(View.GONE);
		}
		
		if (count > index) {
			LinearLayout ll = (LinearLayout) this.teach_index_container.getChildAt(index);
			ll.getChildAt(0).setVisibility(View.GONE);
			ll.getChildAt(1).setVisibility(View.VISIBLE);
		}
	}
}
