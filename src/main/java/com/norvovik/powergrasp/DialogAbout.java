/*
 * Dialog fragment with no title that shows the app's version and two HTML-formatted text blocks.
 * onCreateView inflates the layout through DialogUtils' dialog-themed inflater. It then fills in
 * the version name and code from the package manager, and makes the links in one text view
 * clickable.
 */
package com.norvovik.powergrasp;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Displays version info.
 */
public class DialogAbout extends DialogFragment {
  public DialogAbout() {
    setStyle(STYLE_NO_TITLE, 0);
  }

  @Override
  public View onCreateView(LayoutInflater inflaterOriginal, ViewGroup container,
      Bundle savedInstanceState) {
    // Build dialog using common dialog themed inflater.
    LayoutInflater inflater = DialogUtils.getInflater(inflaterOriginal.getContext());
    View v = inflater.inflate(2130903063, container, false);

    // The version name and code are formatted into a string resource. If the package lookup fails,
    // the exception is logged and the version view keeps its layout text.
    try {
      PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(
          getActivity().getPackageName(), 0);
      String text = getString(2131689492, getString(2131689491), pInfo.versionName,
          pInfo.versionCode);
      ((TextView) v.findViewById(R.id.txt_version)).setText(text);
    } catch (PackageManager.NameNotFoundException e) {
      ExceptionReporter.logException(getActivity(), "Couldn't find package info", e);
    }

    TextView txtIcon = (TextView) v.findViewById(R.id.txt_icon_artist);
    txtIcon.setText(Html.fromHtml(getString(2131689730)));
    // LinkMovementMethod makes the links in the parsed HTML respond to taps.
    txtIcon.setMovementMethod(LinkMovementMethod.getInstance());

    ((TextView) v.findViewById(R.id.txt_graphs)).setText(Html.fromHtml(getString(2131689679)));

    return v;
  }
}
