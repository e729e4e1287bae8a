/*
 * Front end for the accelerometer recorder: its buttons start and stop GForceService, cycle the
 * graph's display mode, and load saved recordings from the app's external files directory. A
 * "more" dialog deletes, shares, relabels or explains the shown recording and edits the recording
 * settings kept in RecordSettings. Those settings are loaded in onCreate and saved in onPause.
 * State is shared through static fields rather than instances: graphView, titleBar, toasts and the
 * visible flag are read by the service and static helpers. GraphView.currentData and
 * GraphView.live decide which actions are allowed.
 */
package eu.draveto.gforcerec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Main activity - creates GraphView. Controls GForceService.
 */
public class GForceActivity extends Activity implements View.OnClickListener, TextView.OnEditorActionListener {
	
	/**
	 * Static so the service and the static helpers can reach the current view; it is rebound in
	 * onCreate and onConfigurationChanged.
	 */
	static GraphView graphView;
	
	/** Main buttons */
	
	public void startOnClick(View target) {
		SensorManager sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Checked here because the service registers its listener without testing for a missing
		// sensor.
		if(accelerometer == null) {
			Toast.makeText(this, "Accelerometer not found", Toast.LENGTH_LONG).show();
			return;
		}
		
		Intent intent = new Intent(this, GForceService.class);
		// Calling this while already recording does not restart anything; onStartCommand only
		// points the graph back at the live data.
		startService(intent);
	}
	
	public void stopOnClick(View target) {		
		Intent intent = new Intent(this, GForceService.class);
		stopService(intent);
	}
	
	public void viewOnClick(View target) {
		// Cycles through modes 0..3, so from 3 it wraps to 0; mode 1 also schedules a delayed
		// redraw.
		GraphView.graphMode = (GraphView.graphMode + 1) % 4;
		if(GraphView.graphMode == 1) graphView.scheduleRedraw(20);
		graphView.invalidate();
	}
	
	public void loadOnClick(View target) {
		File dir = getExternalFilesDir(null);
		// getExternalFilesDir returns null when shared storage is unavailable.
		if(dir == null) {
			Toast.makeText(this, "SD card missing", Toast.LENGTH_LONG).show();
			return;
		}
		
		final String[] files = dir.list();
		// Orders names newest first using the month-aware comparator below.
		Arrays.sort(files, new FileNameComparator());
		
		// prettyNames keeps the order of files, so the clicked position which indexes straight
		// into files.
		pickerBuilder.setItems(GForceRecording.prettyNames(files), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				GraphView.ready = true;
				GForceRecording.loadFile(dir, files[which]);
			}
		});
		
		// The builder is reused, and each show builds a new dialog with the current file list.
		pickerBuilder.show();
	}
	
	Spinner absTimeSpinner;
	Spinner stepTypeSpinner;	
	
	public void moreOnClick(View target) {
		// onCreateDialog runs only the first time; later shows reuse the cached dialog, so button
		// enablement must be refreshed before showing.
		updateButtons();
		showDialog(DIA_MORE);
	}
	
	@Override
	public void onClick(View target) {
		switch(target.getId()) {
		case R.id.delete_button:
			// Delete and send only act on a loaded recording, never on the live one, because only
			// saved data has a file.
			if(GraphView.currentData != null && !GraphView.live) {
				File path = getExternalFilesDir(null);
				File file = new File(path, GraphView.currentData.buildFileName());
				if(file.delete()) {
					Toast.makeText(this, "File deleted", Toast.LENGTH_LONG).show();
					GraphView.currentData = null;
					// After deletion nothing is loaded, so the title and graph fall back to their
					// empty state.
					GraphView.showLogo = true;
					updateTitle();
					refreshGraph();
				}
				else {
					Toast.makeText(this, "Delete failed", Toast.LENGTH_LONG).show();
				}
				dismissDialog(DIA_MORE);
			}
			break;
		case R.id.send_button:
			if(GraphView.currentData != null && !GraphView.live) {
				File path = getExternalFilesDir(null);
				File file = new File(path, GraphView.currentData.buildFileName());
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "g-Force Recorder: " + GForceRecording.prettyName(GraphView.currentData.buildFileName()));
				
				// The file is shared as a FileProvider content URI, and the read grant flag lets
				// the receiving app open it.
				sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "eu.draveto.gforcerec.fileprovider", file));
				sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(Intent.createChooser(sendIntent, "Send the recording via"));
				dismissDialog(DIA_MORE);
			}
			break;
		case R.id.edit_button:
			if(GraphView.currentData == null) break;
			// The edit dialog is cached after first creation, so its text must be refreshed with
			// the current label here.
			if(tagText != null) tagText.setText(GraphView.currentData.label);
			showDialog(DIA_EDIT);
			dismissDialog(DIA_MORE);
			break;
		case R.id.help_button:
			showDialog(DIA_HELP);
			dismissDialog(DIA_MORE);
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The activity is not recreated here, so the layout is re-inflated for the new
		// configuration and the static view references rebound; recording data lives in statics
		// and survives.
		setContentView(R.layout.main);
		graphView = findViewById(R.id.graph_view);
		titleBar = findViewById(R.id.title_bar);
	}

	/** Lifecycle callbacks */
	
	static boolean visible = false;
	/**
	 * visible is true between onStart and onStop; resumed is true between onResume and onPause.
	 */
	static boolean resumed = false;
	static Toast savedToast;
	static Toast saveFailedToast;
	static Toast loadFailedToast;
	
	/**
	 * Bound to the latest activity instance, so setLoading needs onCreate to have run first.
	 */
	static ProgressDialog loadingDialog;
	
	static void setLoading(final boolean load) {
		if(load) loadingDialog.show(); else loadingDialog.dismiss();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Statics outlive a destroyed activity, so the flags are reset for the new instance.
		visible = false;
		resumed = false;
		// Toasts are made once and shown later, from other code, through showToastIfVisible.
		savedToast = Toast.makeText(this, "File saved", Toast.LENGTH_LONG);
		saveFailedToast = Toast.makeText(this, "Save failed", Toast.LENGTH_LONG);
		loadFailedToast = Toast.makeText(this, "Load failed", Toast.LENGTH_LONG);
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setMessage("Loading...");
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		// Settings are loaded before the layout so the graph and dialogs start from saved values.
		RecordSettings.load(prefs);
		
		setContentView(R.layout.main);
		graphView = findViewById(R.id.graph_view);
		titleBar = findViewById(R.id.title_bar);
		
		pickerBuilder = new AlertDialog.Builder(this);
		pickerBuilder.setTitle("Pick a file");
		
		// Locale month abbreviations, used by monthIndex when sorting file names.
		shortMonths = new DateFormatSymbols().getShortMonths();
		
		// Only a fresh start resets the graph; a recreated activity gets its state back through
		// onRestoreInstanceState.
		if(savedInstanceState == null) graphView.resetState();
		
		// If the service outlived the old activity, this reattaches the graph to the running
		// recording without starting a new one.
		if(GForceService.recording) startOnClick(null);
	}
	
	static TextView titleBar;
	
	static void updateTitle() {
		// The static may be unset if called before any onCreate.
		if(titleBar == null) return;
		if(GraphView.currentData != null) {
			if(GraphView.live) titleBar.setText("g-Force LIVE Recording");
			else titleBar.setText("g-Force " + GForceRecording.prettyName(GraphView.currentData.buildFileName()));
		}
		else titleBar.setText("g-Force Recorder");
	}
	
	static void showToastIfVisible(Toast toast) {
		if(toast == null) return;
		// Toasts are suppressed while the activity is stopped.
		if(!visible) return;
		toast.show();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		visible = true;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		visible = false;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		graphView.saveState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		graphView.restoreState(state);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		resumed = true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		resumed = false;
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		// Saved on every pause so spinner changes persist even if the process is later killed.
		RecordSettings.save(prefs);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		resumed = false;
		visible = false;
	}
	
	/** g-Force recording I/O */
	
	static void refreshGraph() {
		graphView.invalidate();
	}
	
	/**
	 * Sorts descending: first by the 5 leading characters, then by the month abbreviation at
	 * positions 5..8 in calendar order, then by the rest. Example with equal prefixes: lhs month
	 * Jan (0) and rhs month Mar (2) give 2 - 0 = 2, so Mar sorts first.
	 */
	class FileNameComparator implements Comparator<String> {
		@Override
		public int compare(String lhs, String rhs) {
			// Names shorter than 10 characters cannot hold the fields compared below, so such
			// pairs are ordered by length alone, shortest first.
			if(rhs.length() < 10 || lhs.length() < 10) return lhs.length() - rhs.length();

			int result = rhs.substring(0, 5).compareTo(lhs.substring(0, 5));
			if(result != 0) return result;
			result = monthIndex(rhs.substring(5, 8)) - monthIndex(lhs.substring(5, 8));
			if(result != 0) return result;
			// substring(5) still includes the month, which is equal at this point, so only the
			// remaining characters decide.
			return rhs.substring(5).compareTo(lhs.substring(5));
		}
	};
	
	/** Plumbing */
	
	static final int DIA_MORE = 1;
	static final int DIA_EDIT = 2;
	static final int DIA_HELP = 4;
	
	/**
	 * Stays null until the edit dialog is first created.
	 */
	EditText tagText;
	
	AlertDialog.Builder pickerBuilder;
	
	String[] shortMonths;
	
	int monthIndex(String mm) {
		for(int i = 0; i < 12; i++)
			if(mm.equals(shortMonths[i])) return i;
		// Unknown abbreviations give 13, which is above every real month, so those names sort
		// first.
		return 13;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Stays null for DIA_EDIT when nothing is loaded, so no edit dialog is built then.
		Dialog dialog = null;
		switch(id) {
		case DIA_MORE:
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.more_dialog);
			dialog.setTitle(getResources().getText(R.string.dia_more));
			
			dialog.findViewById(R.id.delete_button).setOnClickListener(this);
			dialog.findViewById(R.id.edit_button).setOnClickListener(this);
			dialog.findViewById(R.id.send_button).setOnClickListener(this);
			dialog.findViewById(R.id.help_button).setOnClickListener(this);
			
			// Spinner references are kept because the dialog is built only once.
			sampleSpeedSpinner = dialog.findViewById(R.id.sample_speed);
			ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this, R.array.sample_array, R.layout.spinner_item);
			spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
			sampleSpeedSpinner.setAdapter(spinnerAdapter);
			// Spinner positions are stored directly as RecordSettings indexes: the service uses
			// sampleSpeed to index speedOrder and autoSave to index stepSeconds.
			sampleSpeedSpinner.setSelection(RecordSettings.sampleSpeed);
			sampleSpeedSpinner.setOnItemSelectedListener(new SampleSpeedListener());
			
			autoSaveSpinner = dialog.findViewById(R.id.auto_save);
			spinnerAdapter = ArrayAdapter.createFromResource(this, R.array.save_array, R.layout.spinner_item);
			spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
			autoSaveSpinner.setAdapter(spinnerAdapter);
			autoSaveSpinner.setSelection(RecordSettings.autoSave);
			autoSaveSpinner.setOnItemSelectedListener(new AutoSaveListener());
			
			absTimeSpinner = dialog.findViewById(R.id.abs_time);
			spinnerAdapter = ArrayAdapter.createFromResource(this, R.array.time_array, R.layout.spinner_item);
			spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
			absTimeSpinner.setAdapter(spinnerAdapter);
			// The boolean maps to positions 0 (false) and 1 (true).
			absTimeSpinner.setSelection(RecordSettings.absTime ? 1 : 0);
			absTimeSpinner.setOnItemSelectedListener(new AbsTimeListener());
			
			stepTypeSpinner = dialog.findViewById(R.id.step_type);
			spinnerAdapter = ArrayAdapter.createFromResource(this, R.array.step_array, R.layout.spinner_item);
			spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
			stepTypeSpinner.setAdapter(spinnerAdapter);
			stepTypeSpinner.setSelection(RecordSettings.stepType);
			stepTypeSpinner.setOnItemSelectedListener(new StepTypeListener());
			
			// Kept so updateButtons can change enablement on later shows.
			moreDialog = dialog;
			updateButtons();
			break;
		case DIA_EDIT:
			if(GraphView.currentData == null) break;
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.edit_dialog);
			dialog.setTitle(getResources().getText(R.string.dia_edit));
			
			tagText = dialog.findViewById(R.id.tag_text);
			tagText.setOnEditorActionListener(this);
			tagText.setText(GraphView.currentData.label);
			break;
		case DIA_HELP:
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.help_dialog);
			dialog.setTitle(getResources().getText(R.string.dia_help));
			
			WebView view = dialog.findViewById(R.id.help_view);
			// Help text comes from a bundled asset page.
			view.loadUrl("file:///android_asset/help.html");
		}
		return dialog;
	}
	
	Spinner sampleSpeedSpinner;
	Spinner autoSaveSpinner;
	
	class SampleSpeedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			// The service reads this only when it registers its listener, so a change applies from
			// the next recording.
			RecordSettings.sampleSpeed = pos;
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
	}
	
	class AutoSaveListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			// The service reads this on every sample, so a change also affects a recording in
			// progress.
			RecordSettings.autoSave = pos;
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
	}
	
	class AbsTimeListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			// Display-only setting, so a redraw is enough.
			RecordSettings.absTime = pos > 0;
			refreshGraph();
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
	}
	
	class StepTypeListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			RecordSettings.stepType = pos;
			// Only a loaded recording is resampled when the step type changes; live data is left
			// as it is.
			if(GraphView.currentData != null && !GraphView.live) {
				GraphView.currentData.resampleAsync();
				refreshGraph();
			}
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
	}
	
	Dialog moreDialog;
	
	void updateButtons() {
		boolean recordSelected = GraphView.currentData != null;
		boolean canEdit = recordSelected && !GraphView.live;
		
		if(moreDialog != null) {
			moreDialog.findViewById(R.id.delete_button).setEnabled(canEdit);
			moreDialog.findViewById(R.id.edit_button).setEnabled(recordSelected);
			moreDialog.findViewById(R.id.send_button).setEnabled(canEdit);
			// Sample speed is locked while recording because the rate is fixed when the listener
			// is registered.
			moreDialog.findViewById(R.id.sample_speed).setEnabled(!GForceService.recording);
		}
	}
	
	@Override
	public boolean onEditorAction(TextView view, int id, KeyEvent event) {
		if(GraphView.currentData != null) {
			File path = getExternalFilesDir(null);
			// The path is built before the label changes, so file still names the current file on
			// disk.
			File file = new File(path, GraphView.currentData.buildFileName());
			String oldLabel = GraphView.currentData.label;
			String label = ((EditText)view).getText().toString();
			// Spaces become underscores, then anything outside letters, digits and underscore is
			// removed; for example "My run #2" becomes "My_run_2".
			label = label.replace(' ', '_');
			GraphView.currentData.label = label.replaceAll("[^A-Za-z0-9_]", "");
			GraphView.currentData.fileName = null;
			updateTitle();

			// When a saved file can't be renamed, the old label and name are put back; a recording
			// not saved yet keeps the new label for its save.
			if(!file.renameTo(new File(path, GraphView.currentData.buildFileName())) && file.exists()) {
				GraphView.currentData.label = oldLabel;
				GraphView.currentData.fileName = file.getName();
				updateTitle();
			}
		}
		// Closed in every case; returning true consumes the editor action.
		dismissDialog(DIA_EDIT);
		return true;
	}
}
