/*
 * Activity for editing the selected channel's name and the effect type of its four slots, using
 * the shared controller from ChannelManager. onCreate builds a name field and four rows. Each row
 * holds a spinner whose choices come from buildOptionList, so no effect type other than None is
 * offered for two slots. Taps in the bottom fifth of the screen step the selected channel back or
 * forward, and refreshSpinners then reloads the name and the spinners from the controller. The
 * spinner and adapter lists are filled in slot order and read later by that index.
 */
package com.zentatro.prefs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zentatro.R;
import com.zentatro.control.ChannelManager;
import com.zentatro.control.EffectController;
import com.zentatro.control.EffectType;
import com.zentatro.effects.EffectSlot;

import java.util.ArrayList;
import java.util.Iterator;

public class EffectPrefs extends Activity {
	/**
	 * Read from the display in onCreate. screenWidth is narrowed there on wide screens, and the
	 * touch zones and drawing positions use the narrowed value.
	 */
	int screenWidth;
	int screenHeight;
	private int itemWidth;


	EffectController controller;
	
    private EditText editText;
	/**
	 * Time of the last accepted bottom-area tap, used for the 330 ms debounce in handleTouch.
	 */
	private long lastTouchTime = 0;

	Paint paint = new Paint();
	/**
	 * Cached label for drawChannelName; lastCount holds the channel number it was built for.
	 */
	String displayText = null;
	int lastCount = -1;
	
	/**
	 * Parallel lists indexed by slot row. addChannelRow adds one entry to each per row, in order 0
	 * to 3, and refreshSpinners fetches them by that index.
	 */
	private ArrayList spinners = new ArrayList();
	private ArrayList adapters = new ArrayList();
	
	/**
	 * Stays false until onCreate has set the content, so refreshSpinners does nothing before the
	 * rows exist.
	 */
	boolean initialized = false;
	
	ScrollView scrollView;
	
	private LinearLayout contentLayout;
	private TableLayout tableLayout;

	/**
	 * Walks every EffectType in declaration order, appends display names to result, and returns
	 * the index the current type received. The current type is always kept, even if another slot
	 * also uses it. Any other type is dropped if usedTypes contains it, except None, which is
	 * always offered. For example, with types None, P and Q, current Q and used [P, Q, None,
	 * None], the result is None, Q and the return value is 1. If currentType matches no value, the
	 * return value stays 0.
	 */
	private static int buildOptionList(EffectType currentType, ArrayList usedTypes, ArrayList result) {
		int pos = 0;
		EffectType[] allEffects = EffectType.values();
		for (int i = 0; i < allEffects.length; i++) {
			boolean add = true;
			EffectType curr = allEffects[i];
			if (curr == currentType) {
				// the current type is always offered
				add = true;
				// The index this name will take, since it is added just below.
				pos = result.size();
			} else {
				// types already used by another channel are left out
				for (int k = 0; k < usedTypes.size(); k++) {
					if (usedTypes.get(k) == curr && curr != EffectType.None) {
						add = false;
					}
				}
			}
			if (add) {
				result.add(curr.getDisplayName());
			}
		}
		return pos;
	}



	/**
	 * One entry per slot, in slot order, with None for empty slots so the indexes line up with
	 * slot positions.
	 */
	private static ArrayList effectTypesOf(EffectSlot[] slots) {
		ArrayList types = new ArrayList();
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] != null) {
				types.add(slots[i].getEffectType());
			} else {
				types.add(EffectType.None);
			}
		}
		return types;
	}

	
    final void refreshSpinners() {
		if (this.initialized == false) {
			return;
		}
		if (editText != null) {
			editText.setText(controller.getChannelName());
		}
		EffectSlot[] slots = controller.getSlots();
		// Types are collected once, before the loop, so every row excludes the same set.
		ArrayList usedTypes = effectTypesOf(slots);
		for (int i = 0; i < 4; i++) {
			EffectType currentType = slots[i].getEffectType();
			ArrayList options = new ArrayList();
			int pos = buildOptionList(currentType, usedTypes, options);
			ArrayAdapter adapter = (ArrayAdapter)adapters.get(i);
			// Options are replaced on the existing adapter, and the selection then points at the
			// current type's new index.
			adapter.clear();
			Iterator iter = options.iterator();
			while (iter.hasNext()) {
				adapter.add((String)iter.next());
			}
			Spinner spinner = (Spinner)spinners.get(i);
			spinner.setSelection(pos);		
		}
		if (this.scrollView != null) {
			this.scrollView.invalidate();
		}
    }
	
	/**
	 * Adds one table row holding the slot index label and a spinner preloaded with that slot's
	 * options; type picks the initial item and usedTypes decides what is excluded.
	 */
	private void addChannelRow(int i, TableLayout tableLayout, EffectType type, ArrayList usedTypes) {
		TableRow row = new TableRow(this);
		row.setPadding(5,5,5,5);
		row.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
		LinearLayout sublayout = new LinearLayout(this);
		sublayout.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
		sublayout.setOrientation(LinearLayout.VERTICAL);
		TextView channelLabel = new TextView(this);
		channelLabel.setText(i + "");
		channelLabel.setPadding(5,5,5,5);
		channelLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		sublayout.addView(channelLabel);
		row.addView(sublayout);
		LinearLayout inputLayout = new LinearLayout(this);
		inputLayout.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
		inputLayout.setOrientation(LinearLayout.VERTICAL);

		Spinner spinner = new Spinner(this);
		spinner.setFocusable(true);
		final ArrayList options = new ArrayList();
		int pos = buildOptionList(type, usedTypes, options);
		// One-element holder seeded with the initially selected name and handed to the listener
		// together with the options and the slot index.
		final String[] selectedType = {(String)options.get(pos)};
		
		final ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, options);
		// Added in call order, so for rows built 0 to 3 the adapter and spinner both land at list
		// index i.
		this.adapters.add(adapter);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinner.setAdapter(adapter);
		spinner.setSelection(pos);
		spinner.setOnItemSelectedListener(new SpinnerSelectionListener(this, options, selectedType, i));
		spinners.add(spinner);
		inputLayout.addView(spinner);

		row.addView(inputLayout);
		tableLayout.addView(row);
	}

	// Draws the parameter count and the name near the bottom of the panel
	static void drawChannelName(EffectPrefs prefs, Canvas canvas) {
		// Rebuilds the label when it is missing, when the channel number has changed, or when it
		// is not equal to the controller's name.
		int count = prefs.controller.getSelectedChannel();
		if (prefs.displayText == null || prefs.lastCount != count || !prefs.displayText.equals(prefs.controller.getChannelName())) {
			prefs.displayText = count + " ";
			// A length of 2 means a one-digit number plus a space, so a second space is added: 3
			// gives "3  Name" and 12 gives "12 Name".
			if (prefs.displayText.length() == 2) {
				prefs.displayText = prefs.displayText + " ";
			}
			prefs.displayText = prefs.displayText + prefs.controller.getChannelName();
			prefs.lastCount = count;
		}
		prefs.paint.setColor(Color.WHITE);
		// Text size scales with height: 45 at 1280 pixels, and 28 at 800 (36000/1280, truncated).
		int textSize = prefs.screenHeight * 45 / 1280;
		prefs.paint.setTextSize(textSize);
		// Drawn at 5/16 of the width and 14/16 of the height, inside the bottom band that
		// handleTouch reacts to.
		canvas.drawText(prefs.displayText, prefs.screenWidth * 5 / 16, prefs.screenHeight * 14 / 16, prefs.paint);
	}
    
	private boolean handleTouch(MotionEvent ev) {
		boolean inc = false;
		boolean dec = false;
		// Masking strips the pointer index bits; a second finger produces ACTION_POINTER_DOWN,
		// which this method does not act on.
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		float wx = ev.getX();
		float wy = ev.getY();
		if (action == MotionEvent.ACTION_DOWN) {
			Log.e("usbEffects", "Got touch");
			// Only the bottom fifth counts: with a height of 1280, y must exceed 1024.
			if (wy > screenHeight * 4/5) {
				Log.e("usbEffects", "Got touch 2");
				long clockMillis = System.currentTimeMillis();
				// Taps within 330 ms of the last accepted one are consumed without acting and do
				// not move lastTouchTime.
				if (clockMillis < lastTouchTime + 330) {
					// too fast, ignore
					return true;
				}
				lastTouchTime = clockMillis;
				// The right quarter sets both flags (forward), the left quarter sets only dec
				// (back), and the middle half does nothing. With a width of 675, x above 506 is
				// right and x up to 168 is left.
				if (wx > (screenWidth * 3 / 4)) {
					inc = true;
					dec = true;
				} else if (wx > (screenWidth / 4)) {
					// middle area: no action
				} else {
					Log.e("usbEffects", "Got touch 3");
					dec = true;
				}
				// Both flags are checked first, so a right-quarter tap is never taken as backward.
				// Forward takes one step below channel 2 and two steps from 2 up; backward takes
				// one step above 1 and two steps at 1 or below.
				if (dec == true && inc == true) {
					if (controller.getSelectedChannel() < 2) {
						controller.nextChannel();
					} else {
						controller.nextChannel();
						controller.nextChannel();
					}
				} else if (dec == true) {
					if (controller.getSelectedChannel() > 1) {
						controller.previousChannel();
					} else {
						controller.previousChannel();
						controller.previousChannel();
					}
				}
				// The name and spinners are reloaded only after a side tap has changed the
				// channel.
				if (dec == true || inc == true) {
					// Need to rebuild some things
					refreshSpinners();
				}
			}
		}
		try {
			// Every event, down or not, pauses the calling thread for 50 ms and is reported as
			// consumed.
			Thread.sleep(50);
		} catch (InterruptedException ex) {}
		return true;
	}

	/**
	 * Package-level entry point so other classes can route touch events into the private handler.
	 */
	static boolean dispatchTouch(EffectPrefs prefs, MotionEvent ev) {
		return prefs.handleTouch(ev);
	}

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		// Fetched before super.onCreate; a selected channel of 0 is replaced by the controller's
		// default before any UI reads it.
		this.controller = ChannelManager.getInstance(this, null, 48000);
		if (this.controller.getSelectedChannel() == 0) {
			this.controller.selectDefaultChannel();
		}
        
		// Must come before any content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();
		screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		boolean constrain = false;
		// A width above 7/8 of the height narrows the panel to 5/8 of the height. For 1920x1080,
		// 1920 exceeds 945, so the width becomes 675 and itemWidth is min(675, 1080)/5 = 135,
		// capped to 127.
		if (screenWidth > (screenHeight * 7/8)) {
			constrain = true;
			// wide screen, limit to 5/8 of height
			screenWidth = (int)(screenHeight * .625);
		}
		itemWidth = Math.min(screenWidth, screenHeight)/5;
		itemWidth = Math.min(itemWidth, 127);
		
		this.scrollView = new EffectScrollView(this, this);
		// Only the narrowed case gets a fixed size; otherwise the scroll view keeps default
		// sizing.
		if (constrain) {
			this.scrollView.setLayoutParams(new ViewGroup.LayoutParams(screenWidth, screenHeight));
		}
		this.contentLayout = new EffectLinearLayout(this, this);
		this.contentLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		this.contentLayout.setOrientation(LinearLayout.VERTICAL);

		this.scrollView.setBackgroundResource(R.drawable.channel_config_panel2);
		
		this.tableLayout = new TableLayout(this);
		
		LinearLayout nameInputLayout = new LinearLayout(this);
		nameInputLayout.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
		nameInputLayout.setOrientation(LinearLayout.VERTICAL);

		String nameString = controller.getChannelName();
		editText = new EditText(this);
		editText.setSingleLine();
		// IME_ACTION_UNSPECIFIED is 0, so the OR leaves only the Done action.
		editText.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_ACTION_UNSPECIFIED);
		InputFilter[] fa = new InputFilter[1];
		// Cuts the name input, typed or set, to at most 10 characters.
		fa[0] = new InputFilter.LengthFilter(10);
		editText.setFilters(fa);
		editText.setText(nameString);
		editText.setPadding(5,5,5,5);
		editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		editText.setOnEditorActionListener(new EditorActionListener(this));
		editText.setOnFocusChangeListener(new FocusChangeListener(this));
		nameInputLayout.addView(editText);
		tableLayout.addView(nameInputLayout);

		
		EffectSlot[] slots = controller.getSlots();
		ArrayList usedTypes = effectTypesOf(slots);
		// Null slots still get a row set to None, so four rows, four adapters and four spinners
		// always exist.
		for (int i = 0; i < 4; i++) {
			if (slots[i] != null) {
				addChannelRow(i, tableLayout, slots[i].getEffectType(), usedTypes);
			} else {
				addChannelRow(i, tableLayout, EffectType.None, usedTypes);
			}
		}
		this.contentLayout.addView(this.tableLayout);
		
		this.scrollView.addView(this.contentLayout);
		
		// In the narrowed case the fixed-size scroll view is placed inside a plain LinearLayout,
		// which becomes the content view.
		if (constrain) {
			LinearLayout parentLL = new LinearLayout(this);
			parentLL.addView(this.scrollView);
			setContentView(parentLL);
		} else {
			setContentView(this.scrollView);
		}
		// Set only after the view tree exists; from here on refreshSpinners does its work.
		this.initialized = true;
		
		// Touches on the scroll view go through TouchListener, and onTouchEvent also calls
		// handleTouch for events no view consumes.
		this.scrollView.setOnTouchListener(new TouchListener(this));
        
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed on key-down; navigation happens on release in onKeyUp.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
        } else {
			return super.onKeyDown(keyCode, event);
        }
		
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back event return to main preferences activity
			Intent intent = new Intent(this, MainPrefActivity.class);
			startActivity(intent);
			// Finishing removes this screen, so it is not left under the preferences activity.
			this.finish();
			return true;
        } else {
			return super.onKeyUp(keyCode, event);
        }
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

    
    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
    
    @Override
	protected void onStop() {
		super.onStop();
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		return handleTouch(ev);
    }

}
