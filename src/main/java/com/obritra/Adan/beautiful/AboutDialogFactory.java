package com.obritra.Adan.beautiful;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

final class AboutDialogFactory
{
    static AlertDialog createAboutDialog(Context context)
    {
        String dlgTitle = context.getString(R.string.about_dialog_title, context.getString(R.string.app_name));
        // The themed context is used for both inflation and the AlertDialog.Builder, so layout and
        // dialog share the AboutDialog style; the title is still resolved from the plain context.
        Context dlgContext = new ContextThemeWrapper(context, R.style.AboutDialog);

        View aboutDialogLayout = View.inflate(dlgContext, R.layout.about_dialog, null);

        TextView textView = (TextView) aboutDialogLayout.findViewById(R.id.app_version);
        if (textView != null)
        {
            String version = context.getString(R.string.about_dialog_app_version, getAppVersion(context));
            // Html.fromHtml renders any markup in the format resource instead of showing it as
            // literal tags.
            textView.setText(Html.fromHtml(version));
        }

        textView = (TextView) aboutDialogLayout.findViewById(R.id.app_developer);
        if (textView != null)
        {
            String developer = context.getString(R.string.about_dialog_developed_by, "<b>User</b>");
            textView.setText(Html.fromHtml(developer));
            // Made visible explicitly, so the developer line appears even if the layout hides it
            // by default.
            textView.setVisibility(View.VISIBLE);
        }

        textView = (TextView) aboutDialogLayout.findViewById(R.id.build_version);
        if (textView != null) textView.setText(context.getString(R.string.about_dialog_build_version, "4.6.1/334"));

        textView = (TextView) aboutDialogLayout.findViewById(R.id.copyright);
        if (textView != null) textView.setText(context.getString(R.string.about_dialog_copyright, "2016"));

        View view = aboutDialogLayout.findViewById(R.id.about_separator);
        if (view != null) view.setVisibility(View.VISIBLE);

        view = aboutDialogLayout.findViewById(R.id.about_andromo);
        // GONE, unlike INVISIBLE, removes these views from the layout so they leave no empty
        // space.
        if (view != null) view.setVisibility(View.GONE);

        view = aboutDialogLayout.findViewById(R.id.andromo_logo);
        if (view != null) view.setVisibility(View.GONE);

        view = aboutDialogLayout.findViewById(R.id.andromo_banner);
        if (view != null) view.setVisibility(View.GONE);

        TextView customTextView = (TextView) aboutDialogLayout.findViewById(R.id.custom_text);
        if (customTextView != null) customTextView.setVisibility(View.GONE);

        Analytics.isEnabled();
        view = aboutDialogLayout.findViewById(R.id.analytics_notice);
        if (view != null) view.setVisibility(View.GONE);

        // A positive button with a null listener simply dismisses the dialog when tapped.
        return new AlertDialog.Builder(dlgContext)
                .setTitle(dlgTitle)
                .setView(aboutDialogLayout)
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(R.drawable.ic_launcher_icon)
                .create();
    }

    /**
     * Reads versionName for this app's own package; if the package lookup throws
     * NameNotFoundException, an empty string is returned, so the version line shows its format
     * with no value.
     */
    private static String getAppVersion(Context context)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName;
        }
        catch (PackageManager.NameNotFoundException nameNotFoundException)
        {
            return "";
        }
    }
}
