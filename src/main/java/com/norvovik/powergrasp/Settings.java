/*
 * Central settings logic shared by the preference screens and by code that reads settings. Four
 * list settings are enums whose string values match the stored preference strings, and a static
 * descriptor map links each enum class to its key, its default and its entry/value array
 * resources. getListSetting turns a stored string into an enum constant, falling back to the
 * default and then to the first constant. A Settings instance is driven by a SettingsHost:
 * initPreferences runs first to inflate the screen, bind listeners, register the shared-preference
 * listener and bind the donation tracker. refreshSummaries then runs on each resume to update the
 * home-folder summary and the clear-cache button, and release unbinds the tracker.
 */
package com.norvovik.powergrasp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.norvovik.powergrasp.BrowserFragment.Position;
import com.norvovik.powergrasp.IconsRetriever.CacheCleaningTask;
import com.norvovik.powergrasp.IconsRetriever.CachePresenceCheckingListener;
import com.norvovik.powergrasp.IconsRetriever.CachePresenceCheckingTask;
import com.norvovik.powergrasp.tasks.TaskFragment;

import java.io.File;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class Settings {

	/**
	 * Implemented by each list-setting enum. getValue returns the exact string kept in shared
	 * preferences and listed in the descriptor's values array, which is how findListSettingByValue
	 * maps stored text back to a constant.
	 */
	interface ListSetting {
		String getValue();
	}

	/**
	 * Choice of main view layout. Each value must appear in the main-view values array, or
	 * getEntryForValue yields no label for it.
	 */
	public enum MainViewType implements ListSetting {
		LIST("list"), ICONS("icons");
		private final String value;

		MainViewType(String value) {
			this.value = value;
		}

		@Override
		public String getValue() {
			return value;
		}
	}

	/**
	 * Each constant fills its own style table through its populateStyles body, giving one style
	 * resource per ActivityStyle.
	 */
	public enum Theme implements ListSetting {
		LIGHT("light") {
			@Override
			void populateStyles(Map map) {
				map.put(ActivityStyle.NORMAL, R.style.Theme_PowerGrasp_Light);
				map.put(ActivityStyle.NORMAL_NATIVE, R.style.Theme_PowerGrasp_Light_Native);
				map.put(ActivityStyle.DIALOG, R.style.Theme_PowerGrasp_Dialog_Light);
				map.put(ActivityStyle.DIALOG_NO_TITLE, R.style.Theme_PowerGrasp_Dialog_Light_No_Title);
			}
		}, DARK("dark") {
			@Override
			void populateStyles(Map map) {
				map.put(ActivityStyle.NORMAL, R.style.Theme_PowerGrasp);
				map.put(ActivityStyle.NORMAL_NATIVE, R.style.Theme_PowerGrasp_Native);
				map.put(ActivityStyle.DIALOG, R.style.Theme_PowerGrasp_Dialog);
				map.put(ActivityStyle.DIALOG_NO_TITLE,
						R.style.Theme_PowerGrasp_Dialog_No_Title);
			}
		};

		private final String value;
		/**
		 * Raw EnumMap keyed by ActivityStyle. Both constants store all four styles, so the Integer
		 * unboxing in getThemeResId always finds a value.
		 */
		private final Map styles = new EnumMap(ActivityStyle.class);

		Theme(String value) {
			this.value = value;
			// Calling the abstract method from the enum constructor works because each constant's
			// body overrides it and only writes into the passed map, which is already created
			// since field initializers run before the constructor body.
			populateStyles(styles);
		}

		abstract void populateStyles(Map map);

		@Override
		public String getValue() {
			return value;
		}

		public int getThemeResId(ActivityStyle activityStyle) {
			return (Integer) styles.get(activityStyle);
		}

		public enum ActivityStyle {
			NORMAL, NORMAL_NATIVE, DIALOG, DIALOG_NO_TITLE
		}

		/**
		 * Reads the stored theme through getListSetting and sets the matching style. setTheme only
		 * affects views built afterwards, which is why SettingsActivity calls this before
		 * super.onCreate.
		 */
		public static void applyTheme(Activity activity,
				Theme.ActivityStyle activityStyle) {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(activity);
			Theme theme = (Theme) getListSetting(activity, preferences, Theme.class);
			activity.setTheme(theme.getThemeResId(activityStyle));
		}

	}

	public enum PanelPosition implements ListSetting {
		ABOVE_LIST("above_list"), BELOW_LIST("below_list");
		private final String value;

		PanelPosition(String value) {
			this.value = value;
		}

		@Override
		public String getValue() {
			return value;
		}
	}

	/**
	 * Pairs a thread count with its stored string. AUTO carries 0 rather than a fixed count.
	 */
	public enum ThreadCount implements ListSetting {
		AUTO(0, "auto"), SINGLE(1, "1"), DOUBLE(2, "2"), QUADRUPLE(4, "4"), OCTUPLE(
				8, "8");

		private final int threads;
		private final String value;

		ThreadCount(int threads, String value) {
			this.threads = threads;
			this.value = value;
		}

		public int getThreadCount() {
			return threads;
		}

		@Override
		public String getValue() {
			return value;
		}
	}

	/**
	 * Lets Settings inflate, look up and finish the screen the same way whether it lives in a
	 * PreferenceActivity or a PreferenceFragment.
	 */
	public interface SettingsHost {

		Context getContext();

		void finish();

		PreferenceScreen getPreferenceScreen();

		void addPreferencesFromResource(int preferencesResId);

		android.preference.PreferenceManager getPreferenceManager();

		Preference findPreference(CharSequence key);
	}

	/**
	 * Resource ids for one list setting: the preference key, the default stored value, and two
	 * parallel arrays in which the entry at index i is the display label for the value at index i.
	 */
	private static class ListSettingDescriptor {
		private final int keyResId;
		private final int defaultResId;

		private final int entriesResId;
		private final int valuesResId;

		ListSettingDescriptor(int keyResId, int defaultResId, int entriesResId,
				int valuesResId) {
			this.keyResId = keyResId;
			this.defaultResId = defaultResId;
			this.entriesResId = entriesResId;
			this.valuesResId = valuesResId;
		}

		public String getKey(Context context) {
			return context.getString(keyResId);
		}

		public String getDefaultValue(Context context) {
			return context.getString(defaultResId);
		}

		/**
		 * Callers pass the current setting, so the summary is the label paired with its stored
		 * value.
		 */
		public String getSummary(Context context, ListSetting defaultValue) {
			return getEntryForValue(context, defaultValue.getValue());
		}

		/**
		 * Linear search of the values array, then the same index selects the label from the
		 * entries array. Example: if the values array were {"list","icons"} and value were
		 * "icons", index becomes 1 and entries[1] is returned. A value not in the array gives
		 * null.
		 */
		public String getEntryForValue(Context context, String value) {
			final String[] values = context.getResources().getStringArray(
					valuesResId);
			int index = -1;
			for (int i = 0; i < values.length; i++) {
				if (values[i].equals(value)) {
					index = i;
					break;
				}
			}
			return index == -1 ? null : context.getResources().getStringArray(
					entriesResId)[index];
		}
	}

	/**
	 * Maps each list-setting enum class to its descriptor. getListSetting rejects any class not
	 * registered here, and bindListSettings walks these entries in HashMap order, not insertion
	 * order.
	 */
	private static final Map listSettingDescriptors = new HashMap();
	static {
		listSettingDescriptors.put(Theme.class, new ListSettingDescriptor(
				R.string.preference_theme_key, R.string.preference_theme_default,
				R.array.preference_theme_entries, R.array.preference_theme_values));

		listSettingDescriptors.put(MainViewType.class, new ListSettingDescriptor(
				R.string.preference_main_view_key,
				R.string.preference_main_view_default,
				R.array.preference_main_view_entries,
				R.array.preference_main_view_values));

		listSettingDescriptors.put(PanelPosition.class, new ListSettingDescriptor(
				R.string.preference_panel_position_key,
				R.string.preference_panel_position_default,
				R.array.preference_panel_position_entries,
				R.array.preference_panel_position_values));

		listSettingDescriptors.put(ThreadCount.class, new ListSettingDescriptor(
				R.string.preference_thread_count_key,
				R.string.preference_thread_count_default,
				R.array.preference_thread_count_entries,
				R.array.preference_thread_count_values));
	}

	final private SettingsHost host;
	/**
	 * Created in initPreferences and unbound in release, so release must not run before
	 * initPreferences.
	 */
	DonationTracker donationTracker;

	public Settings(SettingsHost host) {
		this.host = host;
	}

	/**
	 * Must run once before refreshSummaries: it inflates the preference XML first, since every
	 * findPreference call below depends on it. savedInstanceState is not read.
	 */
	public void initPreferences(Bundle savedInstanceState) {
		host.addPreferencesFromResource(R.xml.preferences);
		bindListSettings();
		boolean isTabletShortcuts = host.getContext().getResources()
				.getBoolean(R.bool.is_tablet_shortcuts);
		// When this boolean resource is true, the panel position preference is taken out of the
		// tree, searching nested groups.
		if (isTabletShortcuts) {
			removePreferenceByKey(host.getPreferenceScreen(),
					getString(R.string.preference_panel_position_key));
		}

		// Turning icon caching off starts a background cleanup with no completion callback.
		// Turning it on disables the clear-cache button until a later refreshSummaries presence
		// check enables it. Returning true lets the framework store the new value.
		host.findPreference(getString(R.string.preference_cache_icons_key))
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						if (newValue == Boolean.FALSE) {
							new CacheCleaningTask(host.getContext(), null)
									.execute((Void) null);
						} else {
							host.findPreference(
									getString(R.string.preference_clear_cache_key))
									.setEnabled(false);
						}
						return true;
					}
				});
		host.findPreference(getString(R.string.preference_clear_cache_key))
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Disabled at once so repeated taps do not start more cleanups. Only a
						// later refreshSummaries presence check enables it again.
						preference.setEnabled(false);
						new CacheCleaningTask(host.getContext(), new Runnable() {
							@Override
							public void run() {
								Toast.makeText(host.getContext(),
										R.string.message_cache_cleared, Toast.LENGTH_SHORT)
										.show();
							}
						}).execute((Void) null);
						return true;
					}
				});

		final Preference toggleRoot = host
				.findPreference(getString(R.string.preference_toggle_root_key));
		toggleRoot
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {

						// Reads the stored boolean for this preference. Root detection is
						// requested only when it is false, and only if a TaskFragment instance
						// exists.
						if (!PreferenceManager.getDefaultSharedPreferences(
								host.getContext()).getBoolean(preference.getKey(),
								false)) {
							TaskFragment taskFragment = TaskFragment.getInstance();
							if (taskFragment != null) {
								taskFragment.detectRoot(host.getContext(), false, true);
							}
						}
						return true;
					}
				});

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(host.getContext());
		// The title and summary are set once here and then kept current by preferenceListener
		// whenever the toggle key changes.
		updateToggleSummary(preferences, toggleRoot);
		preferences.registerOnSharedPreferenceChangeListener(preferenceListener);

		donationTracker = new DonationTracker(host.getContext(),
				new DonationTracker.BillingEventListener() {
					// Runs after the tracker's billing connection check. The donate preference is
					// enabled whatever the connected flag says, and the thanks summary is shown
					// when hasDonated reports true.
					@Override
					public void onConnectionChecked(boolean connected) {
						final Preference donatePreference = host
								.findPreference(getString(R.string.preference_donate_key));
						donatePreference.setEnabled(true);
						if (donationTracker.hasDonated()) {
							donatePreference.setSummary(R.string.summary_donate_thanks);
						}
					}
				});
		donationTracker.bind();
	}

	/**
	 * Kept in a field because shared preferences hold change listeners only weakly, and an inline
	 * anonymous listener could be collected and stop firing.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
				String key) {
			// Only the root toggle key is handled here. Other keys are left to their own
			// preferences.
			if (key.equals(getString(R.string.preference_toggle_root_key))) {
				final Preference togglePreference = host.findPreference(key);
				updateToggleSummary(sharedPreferences, togglePreference);
			}
		}
	};

	/**
	 * For each registered list setting, shows the label of the current choice as the summary and
	 * installs a change listener that handles theme changes differently from the others.
	 */
	private void bindListSettings() {
		for (Entry entry : (Set<Entry>) listSettingDescriptors
				.entrySet()) {
			final ListSetting setting = (ListSetting) getListSetting(host.getContext(),
					PreferenceManager.getDefaultSharedPreferences(host.getContext()),
					(Class) entry.getKey());
			final ListSettingDescriptor value = (ListSettingDescriptor) entry.getValue();
			final Preference preference = host.findPreference(value.getKey(host
					.getContext()));
			if (preference == null) {
				break;
			}
			preference.setSummary(value.getSummary(host.getContext(), setting));
			preference
					.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(final Preference preference,
								final Object new_) {
							if (setting instanceof Theme) {
								// The new theme is stored only once the user agrees to restart
								new AlertDialog.Builder(host.getContext())
										.setMessage(R.string.message_restart_to_apply_theme)
										.setPositiveButton(R.string.ok,
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog, int which) {
														final Context context = host
																.getContext();
														PreferenceManager
																.getDefaultSharedPreferences(
																		context)
																.edit()
																.putString(
																		preference
																				.getKey(),
																		new_.toString())
																.apply();
														// On OK the new theme was written by hand just
														// above. The main activity is then started with a
														// restart action and CLEAR_TOP, which removes
														// activities above an existing instance of it in the
														// task, and this screen is finished.
														final Intent intent = new Intent(
																context,
																PowerGraspActivity.class);
														intent.setAction("com.norvovik.powergrasp.ACTION_RESTART");
														intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
														context.startActivity(intent);
														host.finish();

													}
												})
										.setNegativeButton(R.string.cancel, null)
										.show();
								// Returning false rejects the change, so nothing is stored when
								// the dialog is cancelled or dismissed.
								return false;

							} else {
								// For the other list settings the summary is updated from the new
								// value, and returning true lets the framework store it.
								preference.setSummary(value.getEntryForValue(
										host.getContext(), (String) new_));
								return true;
							}
						}

					});
		}
	}

	/**
	 * Called from the hosts' onResume, so these summaries are rebuilt each time the screen returns
	 * to the foreground.
	 */
	public void refreshSummaries() {
		final Preference browseHome = host
				.findPreference(getString(R.string.preference_browse_home_key));
		// Setting the listener again on each call simply replaces the previous one.
		browseHome.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				final Context context = host.getContext();
				Intent intent = new Intent(context, HomeFolderSelectorActivity.class);
				intent.setAction("com.norvovik.powergrasp.PICK_FOLDER");
				context.startActivity(intent);

				return true;
			}
		});

		SharedPreferences preferences = host.getPreferenceManager()
				.getSharedPreferences();

		final String fallback = preferences.getString(
				getString(R.string.preference_browse_home_key), null);
		if (fallback != null) {
			Uri internal = Uri.parse(preferences.getString(
					getString(R.string.preference_browse_home_internal_key), fallback));
			Uri external = Uri.parse(preferences.getString(
					getString(R.string.preference_browse_home_external_key), fallback));
			StringBuilder summaryText = new StringBuilder();
			if (internal.equals(external)) {
				summaryText.append(internal.getPath());
			} else {
				summaryText.append(getString(R.string.summary_browse_home_internal))
						.append(internal.getPath()).append('\n')
						.append(getString(R.string.summary_browse_home_external))
						.append(external.getPath());
			}
			browseHome.setSummary(summaryText.toString());
		}

		// The clear-cache button's state is updated only when icon caching is enabled, from a
		// background check of whether a cache is present.
		if (getBooleanSetting(host.getContext(),
				PreferenceManager.getDefaultSharedPreferences(host.getContext()),
				R.string.preference_cache_icons_key,
				R.string.preference_cache_icons_default)) {
			new CachePresenceCheckingTask(host.getContext(),
					new CachePresenceCheckingListener() {
						@Override
						public void onPresenceChecked(boolean isPresent) {
							host.findPreference(
									getString(R.string.preference_clear_cache_key))
									.setEnabled(isPresent);
						}
					}).execute((Void) null);
		}
	}

	/**
	 * Requires initPreferences to have run, since that is where the tracker is created.
	 */
	public void release() {
		donationTracker.unbind();
	}

	/**
	 * Depth-first search through nested groups. It removes the first preference whose key equals
	 * the given key and returns true so callers up the recursion stop. A preference with no key is
	 * skipped, but if it is a group it is still searched.
	 */
	private static boolean removePreferenceByKey(PreferenceGroup preferenceGroup,
			CharSequence key) {
		int preferenceCount = preferenceGroup.getPreferenceCount();
		for (int i = 0; i < preferenceCount; i++) {
			Preference preference = preferenceGroup.getPreference(i);
			final String preferenceKey = preference.getKey();
			if ((preferenceKey != null) && preferenceKey.equals(key)) {
				preferenceGroup.removePreference(preference);
				return true;
			}
			if (preference instanceof PreferenceGroup) {
				if (removePreferenceByKey((PreferenceGroup) preference, key)) {
					return true;
				}
			}
		}
		return false;
	}

	public String getString(int keyResId) {
		return host.getContext().getString(keyResId);
	}

	/**
	 * When the stored flag is true, the title and summary describe turning it off and the editing
	 * preference is enabled. When it is false or missing, they describe turning it on and editing
	 * is disabled.
	 */
	private void updateToggleSummary(SharedPreferences sharedPreferences,
			final Preference toggleRoot) {
		final boolean toggle = sharedPreferences.getBoolean(toggleRoot.getKey(),
				false);
		toggleRoot.setTitle(toggle ? R.string.title_toggle_root_off
				: R.string.title_toggle_root_on);
		toggleRoot.setSummary(toggle ? R.string.summary_toggle_root_off
				: R.string.summary_toggle_root_on);
		host.findPreference(getString(R.string.preference_enable_editing_key))
				.setEnabled(toggle);
	}

	/**
	 * setDefaultValues re-reads the XML because readAgain is true, but it only fills keys that
	 * have no value yet. The home path is then seeded once: the external storage root when
	 * mounted, even read-only, otherwise the system root directory.
	 */
	public static void initDefaults(Context context) {
		PreferenceManager.setDefaultValues(context, R.xml.preferences, true);

		final SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		if (!preferences.contains(context
				.getString(R.string.preference_browse_home_key))) {
			String state = android.os.Environment.getExternalStorageState();
			boolean mExternalStorageAvailable = (Environment.MEDIA_MOUNTED
					.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY
					.equals(state));

			File rootDir = mExternalStorageAvailable ? Environment
					.getExternalStorageDirectory() : Environment.getRootDirectory();
			setStoragePath(context, preferences, Uri.fromFile(rootDir).toString());
		}
	}

	/**
	 * Sets the general home path and clears every per-position override.
	 */
	public static void setStoragePath(Context context,
			SharedPreferences preferences, final String path) {

		setStoragePathAt(context, preferences, path, null);
	}

	/**
	 * With a null position, every Position key is removed and the general home key is set. With a
	 * position, only that position's key is written and the general key is left alone. apply
	 * updates the in-memory values at once and writes to disk in the background.
	 */
	public static void setStoragePathAt(Context context,
			SharedPreferences preferences, final String path,
			Position rootPosition) {
		final Editor editor = preferences.edit();
		if (rootPosition == null) {
			for (Position position : Position.values()) {
				editor.remove(context.getString(position.keyResId));
			}
			editor.putString(context.getString(R.string.preference_browse_home_key),
					path);
		} else {
			editor.putString(context.getString(rootPosition.keyResId), path);
		}
		editor.apply();
	}

	/**
	 * The default comes from a string resource read by Boolean.parseBoolean, so only the text
	 * true, in any letter case, gives true. Any other text gives false.
	 */
	public static boolean getBooleanSetting(Context context,
			SharedPreferences preferences, int keyResId, int defaultResId) {
		final boolean fallback = Boolean.parseBoolean(context
				.getString(defaultResId));
		return preferences.getBoolean(context.getString(keyResId), fallback);
	}

	/**
	 * Resolution order is the stored string, then the descriptor's default string, then the enum's
	 * first constant, so an unknown stored value never yields null. Example: a stored theme of
	 * "blue" matches nothing, so the default string is tried, and if that also failed LIGHT would
	 * be returned. An unregistered class throws IllegalArgumentException.
	 */
	public static <E extends Enum> E getListSetting(Context context,
			SharedPreferences preferences, Class<E> clazz) {
		final ListSettingDescriptor descriptor = (ListSettingDescriptor) listSettingDescriptors
				.get(clazz);
		if (descriptor == null) {
			throw new IllegalArgumentException("Unknown list settings: " + clazz);
		}
		final String def = descriptor.getDefaultValue(context);
		Enum theSetting = findListSettingByValue(preferences.getString(
				descriptor.getKey(context), def), clazz);
		if (theSetting == null) {
			theSetting = findListSettingByValue(def, clazz);
		}
		if (theSetting == null) {
			theSetting = ((Enum[]) clazz.getEnumConstants())[0];
		}

		return (E) theSetting;
	}

	/**
	 * Compares against each constant's getValue, so clazz must be an enum that implements
	 * ListSetting or the cast throws. A null value matches nothing and returns null.
	 */
	private static Enum findListSettingByValue(String value, Class clazz) {
		final Enum[] e = (Enum[]) clazz.getEnumConstants();
		for (Enum theSetting : e) {
			if (((ListSetting) theSetting).getValue().equals(value)) {
				return theSetting;
			}
		}
		return null;
	}
}
