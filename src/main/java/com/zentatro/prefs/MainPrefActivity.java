/*
 * Builds the main settings screen in code. A header with a label and a tappable icon that opens
 * EffectPrefs sits above a list bound to a preference hierarchy for output type, USB volumes,
 * latency, sample rate, zoom, an acknowledgement dialog and debug info. onCreate first sets titles
 * and the USB out volume's enabled state from the saved shared preferences. After that, the change
 * listeners keep them in step by reaching back into the package-visible preference fields.
 * onCreate assigns those fields before the screen is shown, so they are set before any listener
 * can fire.
 */
package com.zentatro.prefs;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zentatro.R;

public class MainPrefActivity extends PreferenceActivity {
	
	/**
	 * Package-visible so OutputTypeChangeListener can retitle it.
	 */
	ListPreference outputTypePref;

    /**
     * Retitled by LatencyChangeListener after each change.
     */
    ListPreference latencyPref;
    
    /**
     * Retitled by SampleRateChangeListener after each change.
     */
    ListPreference sampleRatePref;

	/**
	 * Defaults to 60; nothing in this class changes its enabled state.
	 */
	VolumePreference usbInVolumePref;
	
	/**
	 * Enabled and drawn only while the output type is USB; set at startup here and afterwards by
	 * OutputTypeChangeListener.
	 */
	VolumePreference usbOutVolumePref;
	
	private LinearLayout rootLayout;
	
	private ListView listView;
	
	/**
	 * Header row holding the title text and the config icon, placed above the list.
	 */
	private LinearLayout headerLayout;
	
	/**
	 * Static so that AcknowledgementClickListener can show the dialog with the activity as its
	 * context. The Ok button just closes the dialog.
	 */
	static void showAcknowledgement(final MainPrefActivity mainPrefActivity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mainPrefActivity);
		builder.setTitle("Acknowledgement");
		String msg = "This app uses libusb which is covered by the LGPL version 2.1 " +
				"license see http://www.gnu.org/licenses/lgpl-2.1.txt.  The usbEffects application " +
				"itself is proprietary software, copyright 2012 Acme Software.\n\n" +
				"Acme Software acknowledges the assistance of Sample Consulting without " +
				"whom this app would not have been completed.";
		builder.setMessage(msg);
		builder.setPositiveButton("Ok", new AcknowledgementDialogListener(mainPrefActivity));
		builder.show();
	}
    
    
    @Override
    @SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
    	// Window features must be requested before the content view is set, which happens at the
    	// end of onCreate.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        rootLayout = new LinearLayout(this);
        android.view.ViewGroup.LayoutParams rootLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
        		ViewGroup.LayoutParams.FILL_PARENT);
        rootLayout.setLayoutParams(rootLayoutParams);
        rootLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout hl = new LinearLayout(this);

        // Header height: a seventh of the display, kept between 64 and 256 pixels
        int displayHeight = getWindowManager().getDefaultDisplay().getHeight();
        // Example: a 1280-pixel display gives 1280/7 = 182; 400 gives 57, raised to 64; 2000 gives
        // 285, capped at 256.
        int size = Math.min(256, Math.max(64, displayHeight/7));

        ViewGroup.LayoutParams headerLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, size);
        hl.setLayoutParams(headerLayoutParams);
        TextView tv = new TextView(this);
        tv.setText("Channels");
        // The label is half as tall as the header.
        ViewGroup.LayoutParams tvParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, size/2);
        tv.setLayoutParams(tvParams);
        tv.setPadding(20, 5, 20, 5);

        ImageView iv = new ImageView(this);
        // Square box with the header height on each side, so the icon fills the header's height.
        ViewGroup.LayoutParams ivParams = new ViewGroup.LayoutParams(size, size);
        iv.setLayoutParams(ivParams);

        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);

        iv.setPadding(20, 5, 20, 5);
        iv.setOnClickListener(new ConfigIconClickListener(this));

        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.channel_config_icon);
        Log.d("usbEffects", "size: " + size + " height: " + bm.getHeight() + " width: " + bm.getWidth());
        // Scales the bitmap to the header height and keeps its aspect ratio. Multiplying before
        // dividing keeps integer precision: a 128-wide, 64-high bitmap with size 182 becomes
        // (182*128)/64 = 364 wide by 182 high.
        bm = Bitmap.createScaledBitmap(bm, (size * bm.getWidth()) / bm.getHeight(), size, false);

        iv.setImageBitmap(bm);

        hl.addView(tv);
        hl.addView(iv);

        headerLayout = hl;

        listView = new ListView(this);
        ViewGroup.LayoutParams listParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
        		ViewGroup.LayoutParams.FILL_PARENT);

        listView.setLayoutParams(listParams);
        // PreferenceActivity finds its list by android.R.id.list, so the hand-built list needs
        // this id to act as the activity's list.
        listView.setId(android.R.id.list);
        
        
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
        // Read directly so that titles and enabled states match the saved values before the
        // preferences are shown.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(
        		getBaseContext());
        
        PreferenceCategory outputCat = new PreferenceCategory(this);
        outputCat.setTitle("Output");
        outputCat.setKey("output_category");
        root.addPreference(outputCat);
        outputTypePref = new ListPreference(this);
        outputTypePref.setKey("output_type");
        outputTypePref.setTitle("Output Type");
        outputTypePref.setSummary("Select output type");
        outputTypePref.setDefaultValue("standard_output");
        
        String[] entries = {"Standard", "Native", "USB"};
        outputTypePref.setEntries(entries);
        
        // Matched to the labels above by index; the value from this array is what gets stored.
        String[] entryValues = {"standard_output", "native_output", "usb_output"};
        outputTypePref.setEntryValues(entryValues);
        
        outputTypePref.setOnPreferenceChangeListener(new OutputTypeChangeListener(this));
        
        outputCat.addPreference(outputTypePref);

        usbInVolumePref = new VolumePreference(this, "");
        usbInVolumePref.setKey("usbInVolume");
        usbInVolumePref.setTitle("USB In Volume");
        usbInVolumePref.setDefaultValue(60);

        outputCat.addPreference(usbInVolumePref);

        usbOutVolumePref = new VolumePreference(this, "");
        usbOutVolumePref.setKey("usbOutVolume");
        usbOutVolumePref.setTitle("USB Out Volume");
        usbOutVolumePref.setDefaultValue(100);
        // Makes the row's views appear disabled whenever the preference is disabled.
        usbOutVolumePref.setShouldDisableView(true);

        outputCat.addPreference(usbOutVolumePref);

        // The USB out volume is only usable with USB output
        String outputType = sharedPrefs.getString("output_type", "standard_output");
        if ("usb_output".equals(outputType)) {
        	outputTypePref.setTitle("Output Type (USB)");
        	usbOutVolumePref.setEnabled(true);
        	usbOutVolumePref.setDrawEnabled(true);
        } else if ("native_output".equals(outputType)) {
            outputTypePref.setTitle("Output Type (Native)");
            usbOutVolumePref.setEnabled(false);
            usbOutVolumePref.setDrawEnabled(false);
        } else {
            // Any other stored value, including the default "standard_output", gets the standard
            // label and a disabled slider.
            outputTypePref.setTitle("Output Type (Std.)");
        	usbOutVolumePref.setEnabled(false);
        	usbOutVolumePref.setDrawEnabled(false);
        }

        latencyPref = new ListPreference(this);
        latencyPref.setKey("latencyKey");
        latencyPref.setTitle("Latency");
        latencyPref.setSummary("Select latency");
        latencyPref.setDefaultValue("medium");
        
        String[] entries2 = {"Very Low", "Low", "Med Low", "Medium", "High", "Very High"};
        
        latencyPref.setEntries(entries2);
        
        // The stored values that both LatencyChangeListener and the block below turn into titles.
        String[] entryValues2 = {"very_low", "low", "medium_low", "medium", "high", "very_high"};
        latencyPref.setEntryValues(entryValues2);
        
        latencyPref.setOnPreferenceChangeListener(new LatencyChangeListener(this));
        
        outputCat.addPreference(latencyPref);

        // Saved latency, or "medium" when none is stored; any value not listed below shows as very
        // high.
        String stringPref = sharedPrefs.getString("latencyKey", "medium");
        
        if ("very_low".equals(stringPref)) {
        	latencyPref.setTitle("Latency (V. Low)");
        } else if ("low".equals(stringPref)) {
            latencyPref.setTitle("Latency (Low)");
        } else if ("medium_low".equals(stringPref)) {
            latencyPref.setTitle("Latency (Med Low)");
        } else if ("medium".equals(stringPref)) {
        	latencyPref.setTitle("Latency (Medium)");
        } else if ("high".equals(stringPref)) {
            latencyPref.setTitle("Latency (High)");
        } else {
            latencyPref.setTitle("Latency (V. High)");
        }

        Preference acknowledgementPref = new Preference(this);
        acknowledgementPref.setTitle("Acknowledgement");
        acknowledgementPref.setOnPreferenceClickListener(new AcknowledgementClickListener(this));
        outputCat.addPreference(acknowledgementPref);

        Preference debugInfoPref = new Preference(this);
        debugInfoPref.setTitle("Debug Info");
        debugInfoPref.setOnPreferenceClickListener(new DebugInfoClickListener(this));
        outputCat.addPreference(debugInfoPref);

        sampleRatePref = new ListPreference(this);
        sampleRatePref.setKey("sampleRatePrefKey");
        sampleRatePref.setTitle("Sample Rate (Default)");
        sampleRatePref.setSummary("Select sample rate");


        // The variable is reused for the saved sample rate, which falls back to "default_rate"
        // when absent.
        stringPref = sharedPrefs.getString("sampleRatePrefKey", "default_rate");

        if ("default_rate".equals(stringPref)) {
        	sampleRatePref.setTitle("Sample Rate (Default)");
        } else if ("44100_rate".equals(stringPref)) {
			sampleRatePref.setTitle("Sample Rate (44100)");
        } else {
            sampleRatePref.setTitle("Sample Rate (48000)");
        }
        // The saved value, or "default_rate" if none exists, also becomes the preference's
        // default.
        sampleRatePref.setDefaultValue(stringPref);

        String[] sampleRateEntries = {"Default", "44100", "48000"};
        
        sampleRatePref.setEntries(sampleRateEntries);
        
        String[] sampleRateEntryValues = {"default_rate", "44100_rate", "48000_rate"};
        sampleRatePref.setEntryValues(sampleRateEntryValues);
        
        sampleRatePref.setOnPreferenceChangeListener(new SampleRateChangeListener(this));
        
        outputCat.addPreference(sampleRatePref);

        CheckBoxPreference stayZoomedCB = new CheckBoxPreference(this);
        stayZoomedCB.setKey("stayZoomed");
        stayZoomedCB.setTitle("Stay Zoomed");
        
        // The checkbox starts from the saved flag, which is false when absent.
        boolean stayZoomed = sharedPrefs.getBoolean("stayZoomed", false);
        stayZoomedCB.setChecked(stayZoomed);
        stayZoomedCB.setSummary("Stay Zoomed on effect pedal");

        outputCat.addPreference(stayZoomedCB);

        // Binding the screen to the custom list shows the preferences inside this layout, under
        // the header.
        root.bind(listView);

        listView.setAdapter(root.getRootAdapter());

        // Header first, then the list, stacked in the vertical root.
        rootLayout.addView(headerLayout);
        rootLayout.addView(listView);

        setContentView(rootLayout);

        // Runs after setContentView, so the list with android.R.id.list is already in place when
        // the screen is attached.
        setPreferenceScreen(root);
    }
    
    @Override
    protected void onRestart() {
    	super.onRestart();
    }
}
