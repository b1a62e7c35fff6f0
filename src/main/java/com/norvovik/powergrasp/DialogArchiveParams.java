/*
 * Asks the user for compression settings before items are pasted into an archive, then hands those
 * settings to the browser fragment that opened the dialog. newInstance packs the archive type, the
 * command and the destination folder into the fragment arguments and records the fragment as
 * target. onCreateDialog reads them back and picks a layout from the archive type. That layout
 * shows either a compression-level rating bar (ZIP, GZIP, TAR_GZ) or a dictionary-size spinner
 * with a solid-archive checkbox (7-Zip). The positive button edits the default option map from the
 * archive type in place and passes the whole map to pasteIntoArchive on the target fragment.
 */
package com.norvovik.powergrasp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.norvovik.archivetools.SevenZipPackingParameters;
import com.norvovik.archivetools.ZipPackingParameters;
import com.norvovik.powergrasp.file.ArchiveItemPath;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Dialog for selecting parameters for creating an archive.
 */
public class DialogArchiveParams extends DialogFragment {
  /**
   * Layout IDs indexed by archive type.
   */
  private static final Map<ArchiveType, Integer> layoutIdsByArchiveType =
      new HashMap<ArchiveType, Integer>();
  
  /**
   * Positive button label string IDs indexed by command type.
   */
  private static final Map<CommandType, Integer> commandLabelIds =
      new EnumMap<CommandType, Integer>(CommandType.class);
  
  static {
    // ZIP, GZIP and TAR_GZ share one layout with a single compression-level control; a type
    // missing from this map makes onCreateDialog throw an AssertionError.
    layoutIdsByArchiveType.put(SimpleArchiveType.ZIP, R.layout.params_archive_gzip);
    layoutIdsByArchiveType.put(SimpleArchiveType.GZIP, R.layout.params_archive_gzip);
    layoutIdsByArchiveType.put(SimpleArchiveType.SEVEN_ZIP, R.layout.params_archive_7zip);
    layoutIdsByArchiveType.put(CompoundArchiveType.TAR_GZ, R.layout.params_archive_gzip);

    // Both paste commands get a plain OK label; a command type missing from this map falls back to
    // the archive label in onCreateDialog.
    commandLabelIds.put(CommandType.PASTE_COPY, R.string.ok);
    commandLabelIds.put(CommandType.PASTE_CUT, R.string.ok);
    commandLabelIds.put(CommandType.ARCHIVE, R.string.menu_archive);
  }

  public enum Type {
    CREATE_ARCHIVE,
    MOVE_FILES
  }

  /**
   * <p>Object holding data for a spinner entry.</p>
   * 
   * <p>Overrides <code>toString</code> to provide the label for
   * the <code>ArrayAdapter</code>.</p>
   */
  private class SpinnerEntry {
    /** Entry label. */
    String label;
    /** Value of the entry. */
    int value;

    /**
     * Create a new entry
     * 
     * @param value      value of the entry
     * @param activity   activity used to create the label
     */
    public SpinnerEntry(int value, FragmentActivity activity) {
      super();
      this.value = value;
      // The label is built once from the value, so the spinner shows formatted text while value
      // keeps the raw size later handed to the 7-Zip builder.
      label = Formatter.formatSize(activity, value, false);
    }

    /**
     * Get the label.
     * 
     * @return the label
     */
    @Override
    public String toString() {
      return label;
    }
  }
  
  /**
   * Everything the dialog needs later goes into the arguments Bundle, which the fragment manager
   * keeps when the fragment is recreated; the browser fragment is set as target because both
   * positive buttons call pasteIntoArchive on it.
   */
  public static DialogArchiveParams newInstance(BrowserFragment fragment,
      ArchiveType type, ItemsCommand command, ArchiveItemPath archiveFolder) {
    DialogArchiveParams dialog = new DialogArchiveParams();
    Bundle arguments = new Bundle();
    arguments.putSerializable("ArchiveType", type);
    arguments.putParcelable("Command", command);
    arguments.putParcelable("DestinationArchiveFolder", archiveFolder);
    dialog.setArguments(arguments);
    dialog.setTargetFragment(fragment, 0);
    return dialog;
  }
  
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    FragmentActivity activity = getActivity();

    FragmentActivity context = getActivity();
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.dlg_archive_params);
    builder.setNegativeButton(R.string.cancel, null);

    final ArchiveType type = (ArchiveType) getArguments().getSerializable("ArchiveType");
    // The layout chosen here also decides the switch branch below, so a type with no entry fails
    // at once instead of inflating nothing.
    Integer layoutId = layoutIdsByArchiveType.get(type);
    if (layoutId == null) {
      throw new AssertionError("No layout for archive type " + type);
    }
    LayoutInflater inflater = DialogUtils.getInflater(context);
    View view = inflater.inflate(layoutId, null);
    
    Bundle args = getArguments();
    final ItemsCommand command = args.getParcelable("Command");
    final ArchiveItemPath destinationArchiveFolder =
        args.getParcelable("DestinationArchiveFolder");
    
    // Falls back to the archive label when the command type has no entry in commandLabelIds.
    Integer commandLabelId = commandLabelIds.get(command.getType());
    if (commandLabelId == null) {
      commandLabelId = R.string.menu_archive;
    }

    // Get default parameters
    final Map params = type.getOptions(context);

    switch (layoutId) {
    case R.layout.params_archive_gzip: {
      final TextView statusText = (TextView) view.findViewById(R.id.status);
      final String[] compressionLevelLabels =
          getResources().getStringArray(R.array.zip_compression_level_labels);
      final RatingBar compressionLevelRating =
          (RatingBar) view.findViewById(R.id.compression_level);

      compressionLevelRating.setOnRatingBarChangeListener(
          new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
              // Each rating passes through toRatingLevel to an index from 0 to 9 into the label
              // array, so that array needs at least ten entries.
              int level = toRatingLevel(rating);
              statusText.setText(compressionLevelLabels[level]);
            }
          });
      // Starting at 9 gives level 9, the highest compression toRatingLevel can return.
      compressionLevelRating.setRating(9);

      // Initialize OK button
      builder.setPositiveButton(commandLabelId, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Store parameters
          SimpleArchiveType gzipType = type instanceof SimpleArchiveType ?
              (SimpleArchiveType) type : ((CompoundArchiveType) type).getCompressionType();
          // The options map is keyed by compression type: a simple type keys itself, while TAR_GZ
          // looks up its compression type, so the builder fetched here is the one stored in
          // params.
          ZipPackingParameters.Builder zipPackingParams =
              (ZipPackingParameters.Builder) params.get(gzipType);
          zipPackingParams.setCompressionLevel(
              toRatingLevel(compressionLevelRating.getRating()));

          // Archive items
          BrowserFragment fragment = (BrowserFragment) getTargetFragment();
          // The edited builder is held inside params, so passing the whole map carries the chosen
          // level along with the other default options.
          fragment.pasteIntoArchive(command, type, destinationArchiveFolder, params);
        }
      });
      
      break;
    }
    case R.layout.params_archive_7zip: {
      // 7zip compression parameters
      final SevenZipPackingParameters.Builder sevenZipParams =
          (SevenZipPackingParameters.Builder) params.get(SimpleArchiveType.SEVEN_ZIP);

      // Initialize dictionary spinner
      final ArrayAdapter<SpinnerEntry> dictionarySizesAdapter =
          new ArrayAdapter<SpinnerEntry>(activity, android.R.layout.simple_spinner_item);
      dictionarySizesAdapter
          .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      // Entries are added in list order, so spinner positions line up one-to-one with
      // dictionarySizes indexes.
      List<Integer> dictionarySizes = sevenZipParams.getDictionarySizes();
      for (int dictionarySize: dictionarySizes) {
        dictionarySizesAdapter.add(new SpinnerEntry(dictionarySize, activity));
      }
      final Spinner dictionarySizesSpinner = (Spinner) view.findViewById(R.id.dictionary_sizes);
      dictionarySizesSpinner.setAdapter(dictionarySizesAdapter);
      // Default to the last dictionary size
      dictionarySizesSpinner.setSelection(dictionarySizes.size() - 1);
      
      // Initialize solid archive checkbox
      final CheckBox solidArchiveCheckBox = (CheckBox) view.findViewById(R.id.solid_archive);

      // Initialize OK button
      builder.setPositiveButton(commandLabelId, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Store parameters
          int selectedPosition = dictionarySizesSpinner.getSelectedItemPosition();
          // The selected position indexes the same adapter, and the entry's raw value, not its
          // formatted label, goes into the builder.
          SpinnerEntry spinnerEntry = dictionarySizesAdapter.getItem(selectedPosition);
          sevenZipParams.setDictionarySize(spinnerEntry.value);
          sevenZipParams.setSolid(solidArchiveCheckBox.isChecked());

          // Archive items
          BrowserFragment fragment = (BrowserFragment) getTargetFragment();
          // As in the gzip branch, the map holding the edited 7-Zip builder is passed whole to the
          // target fragment.
          fragment.pasteIntoArchive(command, type, destinationArchiveFolder, params);
        }
      });

      break;
    }
    default:
      // Reached only if a layout is mapped in layoutIdsByArchiveType without a matching branch
      // here.
      throw new AssertionError("Unknown layout id for archive type " + type);
    }

    // The view is set after the switch so both branches share it; the negative button needs no
    // listener because cancelling only dismisses the dialog.
    builder.setView(view);

    // Create dialog
    return builder.create();
  }

  /**
   * <p>Convert a rating given by a rating bar to a compression level in [0, 9].</p>
   * 
   * <p>The rating is rounded to the nearest integer and clamped to
   * the range.</p>
   * 
   * @param rating    rating given by the rating bar
   * @return the level
   */
  static int toRatingLevel(float rating) {
    // Adding 0.5 and then truncating rounds halves up for non-negative ratings: 4.5 gives 5, 4.4
    // gives 4, and 9.7 gives 10, which is clamped to 9; -0.7 gives 0 because the cast truncates
    // toward zero.
    return Math.min(9, Math.max(0, (int) (rating + 0.5f)));
  }
}
