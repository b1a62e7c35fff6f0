/*
 * Turns failures from archive work, I/O and activity launches into localized text for the user,
 * and records each failure as a non-fatal analytics hit. Static EnumMaps, built once when the
 * class loads, map each operation reason or unsupported feature to a string resource id. On the
 * main path, logAndShowError logs first. Then, for a non-null exception, it resolves the text
 * through getErrorMessage and shows it as a long toast. getErrorMessage dispatches by exception
 * class to the archive, operation and unsupported-format helpers. Apart from these lookup tables,
 * which are only read after setup, the class keeps no state.
 */
package com.norvovik.powergrasp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.widget.Toast;

import com.google.android.gms.analytics.ExceptionParser;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.norvovik.archivetools.ArchiveException;
import com.norvovik.archivetools.ArchiveOperationException;
import com.norvovik.archivetools.InvalidArchiveException;
import com.norvovik.archivetools.InvalidArchiveStructureDataException;
import com.norvovik.archivetools.InvalidCompressedDataException;
import com.norvovik.archivetools.UnsupportedFormatException;
import com.norvovik.archivetools.UnsupportedRarFormatException;
import com.norvovik.archivetools.UnsupportedSevenZipFormatException;
import com.norvovik.archivetools.UnsupportedTarFormatException;
import com.norvovik.archivetools.UnsupportedZipCompressionTypeException;
import com.norvovik.archivetools.UnsupportedZipFormatException;
import com.norvovik.archivetools.ZipHeader;

import java.io.EOFException;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

public class ExceptionReporter {

    /**
     * getArchiveOperationMessage looks up this table with the exception's reason and passes the
     * Integer on as an int resource id, so every reason that can reach that method needs an entry
     * here.
     */
    private static final Map<ArchiveOperationException.Reason, Integer> archiveErrorMessages;
    /**
     * getUnsupportedFormatMessage reads these per-format tables after casting getFeature() to that
     * format's enum; the same rule holds: every feature that can be thrown must have an entry.
     */
    private static final Map<UnsupportedZipFormatException.ZipFeature, Integer> zipFeatureMessages;
    private static final Map<UnsupportedRarFormatException.RarFeature, Integer> rarFeatureMessages;
    private static final Map<UnsupportedTarFormatException.TarFeature, Integer> tarFeatureMessages;
    private static final Map<UnsupportedSevenZipFormatException.SevenZipFeature, Integer> sevenZipFeatureMessages;

    static {
        // Each table is filled only in this block and never written afterwards.
        archiveErrorMessages = new EnumMap<>(ArchiveOperationException.Reason.class);
        archiveErrorMessages.put(
                ArchiveOperationException.Reason.ARCHIVE_TOO_LARGE,
                R.string.error_message_archive_too_large);
        archiveErrorMessages.put(
                ArchiveOperationException.Reason.COMMENT_EXCEEDED_LIMIT,
                R.string.error_message_archive_comment_too_long);
        archiveErrorMessages.put(
                ArchiveOperationException.Reason.FILE_COUNT_EXCEEDED_LIMIT,
                R.string.error_message_number_of_files_exceeded);
        archiveErrorMessages.put(
                ArchiveOperationException.Reason.FILE_SIZE_EXCEEDED_LIMIT,
                R.string.error_message_file_too_big);
        archiveErrorMessages.put(
                ArchiveOperationException.Reason.ITEM_PATH_TOO_LONG,
                R.string.error_message_filename_too_long);
        archiveErrorMessages.put(
                ArchiveOperationException.Reason.EMPTY_ARCHIVE,
                R.string.error_message_archive_empty);
        archiveErrorMessages.put(
                ArchiveOperationException.Reason.FOLDERS_NOT_SUPPORTED,
                R.string.error_message_archive_contains_folders);

        zipFeatureMessages = new EnumMap<>(UnsupportedZipFormatException.ZipFeature.class);
        zipFeatureMessages.put(
                UnsupportedZipFormatException.ZipFeature.ENCRYPTION,
                R.string.error_message_zip_encryption_unsupported);
        zipFeatureMessages.put(
                UnsupportedZipFormatException.ZipFeature.PATCH,
                R.string.error_message_zip_patch_unsupported);
        zipFeatureMessages.put(
                UnsupportedZipFormatException.ZipFeature.FILES_FROM_STDIN,
                R.string.error_message_zip_files_from_stdin_unsupported);
        zipFeatureMessages.put(
                UnsupportedZipFormatException.ZipFeature.ZIP64,
                R.string.error_message_zip64_unsupported);
        zipFeatureMessages.put(
                UnsupportedZipFormatException.ZipFeature.SPANNED,
                R.string.error_message_zip_spanned_unsupported);
        zipFeatureMessages.put(
                UnsupportedZipFormatException.ZipFeature.COMPRESSION,
                R.string.error_message_zip_compression_unsupported);

        rarFeatureMessages = new EnumMap<>(UnsupportedRarFormatException.RarFeature.class);
        rarFeatureMessages.put(
                UnsupportedRarFormatException.RarFeature.OLD_ARCHIVE,
                R.string.error_message_rar_old_archive_unsupported);
        rarFeatureMessages.put(
                UnsupportedRarFormatException.RarFeature.OLD_COMPRESSION,
                R.string.error_message_rar_old_compression_unsupported);
        rarFeatureMessages.put(
                UnsupportedRarFormatException.RarFeature.SPANNED,
                R.string.error_message_rar_spanned_unsupported);
        rarFeatureMessages.put(
                UnsupportedRarFormatException.RarFeature.UNKNOWN_COMPRESSION,
                R.string.error_message_rar_compression_unsupported);
        rarFeatureMessages.put(
                UnsupportedRarFormatException.RarFeature.LONG_PASSWORDS_IN_HEADERS,
                R.string.error_message_rar_long_password_in_headers_unsupported);
        rarFeatureMessages.put(
                UnsupportedRarFormatException.RarFeature.LONG_PASSWORDS_IN_NON_NATIVE_UNPACKER,
                R.string.error_message_rar_long_password_in_unpacker_unsupported);

        tarFeatureMessages = new EnumMap<>(UnsupportedTarFormatException.TarFeature.class);
        tarFeatureMessages.put(
                UnsupportedTarFormatException.TarFeature.SYMBOLIC_LINK,
                R.string.error_message_symbolic_link_unsupported);

        // The seven-zip resources may be used as format strings: getUnsupportedFormatMessage
        // passes the exception's detail as an argument whenever it is non-null.
        sevenZipFeatureMessages = new EnumMap<>(
                UnsupportedSevenZipFormatException.SevenZipFeature.class);
        sevenZipFeatureMessages.put(
                UnsupportedSevenZipFormatException.SevenZipFeature.NEW_VERSION,
                R.string.error_message_torrentzip);
        sevenZipFeatureMessages.put(
                UnsupportedSevenZipFormatException.SevenZipFeature.MULTIPLE_UNPACKED_STREAMS,
                R.string.error_message_sevenzip_solid_unsupported);
        sevenZipFeatureMessages.put(
                UnsupportedSevenZipFormatException.SevenZipFeature.CODER_TYPE,
                R.string.error_message_sevenzip_coder_type_unsupported);
        sevenZipFeatureMessages.put(
                UnsupportedSevenZipFormatException.SevenZipFeature.CODER_FORMAT,
                2131689683);
    }

    /**
     * All members are static, so no instances are created.
     */
    private ExceptionReporter() {
    }

    /**
     * Resolves the base text from a string resource before delegating; unlike logException, this
     * dereferences the context at once, so it needs a non-null context.
     */
    public static void reportError(final Context context, final int baseMessageId,
            final Exception ex) {
        ExceptionReporter.logAndShowError(context, context.getString(baseMessageId), ex);
    }

    /**
     * Logging always comes before the toast. The toast text is derived only from the exception,
     * and with a null exception nothing is logged or shown.
     */
    public static void logAndShowError(final Context context, final String baseMessage,
            final Exception ex) {
        logException(context, baseMessage, ex);

        if (ex != null) {
            final String errorMessage = getErrorMessage(context, ex);
            final Toast toast = Toast.makeText(context, errorMessage, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Sends an exception to Google Analytics
     *
     * @param context context to get application name, etc.
     * @param ex the exception to record
     */
    public static void logException(final Context context, final String baseMessage,
            final Exception ex) {
        // A null context or a null exception silently skips the report instead of throwing.
        if (context != null && ex != null) {
            final ExceptionParser exceptionParser =
                    new StandardExceptionParser(context, null);
            final StringBuilder description =
                    new StringBuilder(exceptionParser.getDescription(Thread.currentThread().getName(), ex));
            // For unsupported-format exceptions, " - " and the feature are appended, then "
            // (detail)" when a detail exists, so reports can tell which feature failed.
            if (ex instanceof UnsupportedFormatException) {
                final UnsupportedFormatException unsupportedEx =
                        (UnsupportedFormatException) ex;
                description.append(" - ").append(unsupportedEx.getFeature());
                if (unsupportedEx.getDetail() != null) {
                    description.append(" (").append(unsupportedEx.getDetail()).append(')');
                }
            }

            // The hit is marked non-fatal and sent through the tracker held by
            // PowerGraspApplication.
            final Map<String, String> hit = new HitBuilders.ExceptionBuilder()
                    .setDescription(description.toString())
                    .setFatal(false).build();
            PowerGraspApplication.getTracker().send(hit);
        }
    }

    /**
     * ArchiveException is tested before IOException, so an archive exception type that also
     * extends IOException still gets the archive-specific text.
     */
    public static String getErrorMessage(final Context context, final Exception ex) {
        final String errorMessage;
        if (ex instanceof ArchiveException) {
            errorMessage = getArchiveExceptionMessage(context, (ArchiveException) ex);
        } else if (ex instanceof IOException) {
            // EOFException is an IOException, so it is picked out inside this branch to get its
            // own end-of-file text; every other IOException shares one id.
            errorMessage = context.getResources().getString(
                    ex instanceof EOFException ? R.string.error_message_unexpected_end_of_file : 2131689716);
        } else if (ex instanceof ActivityNotFoundException) {
            // Every ActivityNotFoundException gets this same text, whatever intent failed to
            // resolve.
            errorMessage = context.getResources().getString(R.string.error_message_no_application_to_browse_internet);
        } else {
            // Anything else, including a null exception, falls through to the general message.
            errorMessage = context.getResources().getString(R.string.error_message_general);
        }

        return errorMessage;
    }

    /**
     * Branches are tried in order and the first match wins. InvalidArchiveException is tested
     * after the more specific types.
     */
    private static String getArchiveExceptionMessage(final Context context,
            final ArchiveException ex) {
        final String errorMessage;
        if (ex instanceof ArchiveOperationException) {
            errorMessage = getArchiveOperationMessage(context, (ArchiveOperationException) ex);
        } else if (ex instanceof InvalidArchiveStructureDataException) {
            // The structure offset and the unpacked byte count are passed as format arguments, so
            // the text can show how far reading got before the data went bad.
            errorMessage = context.getString(R.string.error_message_invalid_archive_data,
                    ((InvalidArchiveStructureDataException) ex).getOffset());
        } else if (ex instanceof InvalidCompressedDataException) {
            errorMessage = context.getString(R.string.error_message_invalid_compressed_data,
                    ((InvalidCompressedDataException) ex).getBytesUnpacked());
        } else if (ex instanceof UnsupportedFormatException) {
            errorMessage = getUnsupportedFormatMessage(context, (UnsupportedFormatException) ex);
        } else if (ex instanceof InvalidArchiveException) {
            errorMessage = context.getString(2131689701);
        } else {
            // Every ArchiveException subclass must be handled above. An unhandled one reaches this
            // explicit AssertionError, which is thrown whether or not assertions are enabled.
            throw new AssertionError("Unknown error class: " + ex.getClass());
        }

        return errorMessage;
    }

    /**
     * Builds the feature-specific sentence, then always appends the feel-free-to-ask text, so
     * every unsupported-format message ends with the same suffix.
     */
    private static String getUnsupportedFormatMessage(final Context context,
            final UnsupportedFormatException ex) {
        final StringBuilder message = new StringBuilder();
        if (ex instanceof UnsupportedZipFormatException) {
            // Checked inside the zip branch. Its text is formatted with the compression's display
            // name taken from DialogProperties.compressionNames, not with a table entry.
            if (ex instanceof UnsupportedZipCompressionTypeException) {
                final ZipHeader.Compression compression =
                        ((UnsupportedZipCompressionTypeException) ex).getCompression();
                message.append(context.getString(
                        R.string.error_message_zip_compression_unsupported,
                        DialogProperties.compressionNames.get(compression)));
            } else {
                // The cast assumes zip exceptions report a ZipFeature, and the looked-up id is
                // unboxed, so each feature that can be thrown needs an entry in
                // zipFeatureMessages.
                final UnsupportedZipFormatException.ZipFeature feature =
                        (UnsupportedZipFormatException.ZipFeature) ex.getFeature();
                message.append(context.getString(zipFeatureMessages.get(feature)));
            }
        } else if (ex instanceof UnsupportedRarFormatException) {
            final UnsupportedRarFormatException.RarFeature feature =
                    (UnsupportedRarFormatException.RarFeature) ex.getFeature();
            message.append(context.getString(rarFeatureMessages.get(feature)));
        } else if (ex instanceof UnsupportedTarFormatException) {
            final UnsupportedTarFormatException.TarFeature feature =
                    (UnsupportedTarFormatException.TarFeature) ex.getFeature();
            message.append(context.getString(tarFeatureMessages.get(feature)));
        } else if (ex instanceof UnsupportedSevenZipFormatException) {
            final UnsupportedSevenZipFormatException.SevenZipFeature feature =
                    (UnsupportedSevenZipFormatException.SevenZipFeature) ex.getFeature();
            // Unboxing here requires the thrown seven-zip feature to be present in
            // sevenZipFeatureMessages.
            final int resourceId = sevenZipFeatureMessages.get(feature);
            // With a detail, the resource is formatted with it; without one, it is loaded plain.
            // Each seven-zip string must therefore read correctly in both forms.
            message.append(ex.getDetail() == null
                    ? context.getString(resourceId)
                    : context.getString(resourceId, ex.getDetail()));
        } else {
            throw new AssertionError(
                    "Unknown unsupported format exception class: " + ex.getClass());
        }

        // Appended with no separator, so any spacing between the two sentences must come from the
        // resource strings.
        message.append(context.getString(R.string.error_message_feel_free_to_ask));

        return message.toString();
    }

    /**
     * Joins the cannot-proceed text and the reason text, then adds limit information only when it
     * is known. Example: limit 65535 and value 70000 give ". " plus error_message_max_value
     * formatted with (65535, 70000). Limit 65535 and value -1 give ". " plus
     * error_message_max_value_known with 65535. Limit -1 adds nothing.
     */
    private static String getArchiveOperationMessage(final Context context,
            final ArchiveOperationException ex) {
        final StringBuilder errorMessage = new StringBuilder();

        errorMessage.append(context.getString(R.string.error_message_cannot_proceed));
        errorMessage.append(
                context.getString(archiveErrorMessages.get(ex.getReason())));

        if (ex.getLimit() >= 0) {
            errorMessage.append(". ");
            if (ex.getValue() >= 0) {
                errorMessage.append(
                        context.getString(R.string.error_message_max_value,
                                ex.getLimit(), ex.getValue()));
            } else {
                errorMessage.append(
                        context.getString(R.string.error_message_max_value_known,
                                ex.getLimit()));
            }
        }

        return errorMessage.toString();
    }
}
