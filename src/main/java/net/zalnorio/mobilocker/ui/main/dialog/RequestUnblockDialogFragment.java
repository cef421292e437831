/*
 * Lists blocked apps in a ListView through BlockedAppAdapter and, when an app row is tapped, walks
 * the user through a two-step unblock request. onCreateView builds the adapter and registers this
 * fragment as the row click listener, so onItemClick always finds a populated blockedAdapter. A
 * tap stores the element in the item field, looks up server notes for its package, and shows a
 * confirmation dialog. Proceed then either opens an email chooser or a second dialog that sends a
 * typed reason to the server, depending on Constants.UNBLOCK_REQUEST_VIA_EMAIL. The options menu
 * is kept in the menu field so adapter callbacks can later change the sort item's visibility.
 */
package net.zalnorio.mobilocker.ui.main.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.List;

import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.api.ApiClient;
import net.zalnorio.mobilocker.api.AppInterface;
import net.zalnorio.mobilocker.db.DatabaseHelper;
import net.zalnorio.mobilocker.db.model.ServerApp;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.ui.main.adapter.AppAdapter;
import net.zalnorio.mobilocker.ui.main.adapter.AppListElement;
import net.zalnorio.mobilocker.ui.main.dialog.adapter.BlockedAppAdapter;

/**
 * Shows the list of blocked applications and lets the user request an unblock
 */
public class RequestUnblockDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener,
    AppAdapter.OnEventListener {


    /**
     * Tag passed to Logger for every log line written by this fragment.
     */
    private static final String TAG = "RequestUnblockDialogFragment";

    // App list model
    private BlockedAppAdapter blockedAdapter;

    // App Item which was clicked
    private AppListElement item;


    // Toast
    private Toast lockedToast;

    // Menu
    private Menu menu;

    public List<String> listServerApps;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root itself is cast to ListView, so fragment_applist must have a ListView
        // as its root element or the cast throws ClassCastException.
        View view = inflater.inflate(R.layout.fragment_applist, container, false);
        ListView listView = (ListView) view;

        // Create Adapter
        blockedAdapter = new BlockedAppAdapter(getActivity());
        listView.setAdapter(blockedAdapter);

        // List element click
        listView.setOnItemClickListener(this);

        // Fragment has options menu
        setHasOptionsMenu(true);

        // Set app bar title
        getActivity().setTitle(R.string.fragment_title_apps);

        return view;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)  {

        // Get Item
        item = blockedAdapter.getItem(position);
        // Only elements whose isApp() is true open a dialog; tapping any other element does
        // nothing beyond updating the item field.
        if(item.isApp()){
            String note = "";
            // When no server record exists for the package the lookup result is null, and reading
            // notes throws NullPointerException. That exception is caught, so note keeps its
            // initial value and the message simply ends after the colon.
            ServerApp serverApp = DatabaseHelper.getInstance(getActivity().getApplicationContext()).getServerAppByName(item.packageName);
                try {
                    note = serverApp.notes;
                } catch (NullPointerException e) {
            }
            // The nested click listeners read the item field when they run, not when they are
            // created, so they always act on the most recently tapped row.
            new AlertDialog.Builder(getActivity())
                    .setTitle("App Unlock Request")
                    .setMessage(item.title +"\n is BLOCKED by " + getString(R.string.app_name) + " :\n" + note)
                    .setCancelable(true)
                    .setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The flag picks the channel: true builds an email for support, false
                            // asks for a reason and sends it through the API client.
                            if(Constants.UNBLOCK_REQUEST_VIA_EMAIL){
                                // ACTION_SENDTO with a bare mailto: URI limits the chooser to
                                // email apps. Subject and body carry the title, package name and
                                // Constants.uuid so the request can be tied to this install.
                                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                                emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                emailIntent.setData(Uri.parse("mailto:"));
                                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.support_email_address)});
                                emailIntent.putExtra(Intent.EXTRA_SUBJECT,"Server Unlock Requested: " + item.title);
                                emailIntent.putExtra(Intent.EXTRA_TEXT,"Please unlock this app on the server.  \nTitle: " + item.title + " \nPackage: " + item.packageName  + " \nInstall UUID: " + Constants.uuid);
                                startActivity(Intent.createChooser(emailIntent, "Send Email Using: "));
                            }
                        else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                 // Declared final so the Send listener below can read the typed
                                 // text when it fires.
                                 final EditText edittext = new EditText(getContext());
                                 builder.setMessage("Please type reason");
                                 builder.setTitle("Unblock request");

                                 builder.setView(edittext);


                                 builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
                                     @Override
                                     public void onClick(DialogInterface dialog, int which) {
                                         // A new service proxy is created on every send, and
                                         // ApiClient.updateServer takes the returned call and
                                         // dispatches it. The typed reason is read at click time
                                         // and is passed as the second and fifth arguments.
                                         AppInterface apiService = ApiClient.getClient().create(AppInterface.class);
                                         ApiClient.updateServer(apiService.requestUnblock(Constants.uuid, edittext.getText().toString(), item.packageName, item.title, edittext.getText().toString()));
                                         Logger.log(TAG, "Triggering Unblock Request");
                                     }
                                 });
                                 builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                     @Override
                                     public void onClick(DialogInterface dialog, int which) {
                                         // Do nothing
                                     }
                                 });
                                 builder.show();

            }
        }
        })
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            // Cancel closes the first dialog without sending anything.
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        })
        .show();
        }
    }

    /**
     * Shows a toast, replacing any toast shown before
     *
     * @param message text to show
     */
    private void showToast(String message) {

        // There can only be one toast so more toasts won't queue
        if (lockedToast != null) {
            lockedToast.cancel();
        }

        // Show Message
        lockedToast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
        // The reference is kept so the next showToast call can cancel this toast before showing a
        // new one.
        lockedToast.show();
    }


    @SuppressWarnings("SameParameterValue")
    private void showToastSingle(boolean locked, String title) {
        // Chooses the locked or unlocked format string and fills in the title, e.g.
        // showToastSingle(true, "Chess") formats apps_toast_locked_single with "Chess" as its
        // argument.
        int resId = locked ? R.string.apps_toast_locked_single : R.string.apps_toast_unlocked_single;
        showToast(getString(resId, title));
    }

    /**
     * Logs the search action
     *
     * @param query text to search for
     */
    public void onSearch(String query) {
        // Only logs the query; nothing in this method changes the list.
        Logger.log(TAG, "onSearch (query=" + query + ")");

    }

    // Logic for options menu ------------------------------------------------------------------------------------------

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The menu is stored before updateMenuLayout runs, and onDirtyStateChanged later relies on
        // that stored reference.
        inflater.inflate(R.menu.apps, menu);

        // Update gui state and keep menu for future updates
        this.menu = menu;
        updateMenuLayout();
    }


    private void updateMenuLayout() {

        blockedAdapter.areAllAppsLocked();

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int menuId = item.getItemId();


        // Sort and Reload at once
        if (menuId == R.id.apps_menu_sort) {
            // Sorting is the only item handled here. Every item, including sort, is still passed
            // to super, and super's result is returned.
            blockedAdapter.sort();
        }

        return super.onOptionsItemSelected(item);
    }




    @Override
    public void onLoadComplete() {
        // Adapter callback; refreshes menu-dependent state once loading has finished.
        updateMenuLayout();
    }


    @Override
    public void onDirtyStateChanged(boolean dirty) {
        // The sort item is visible only while dirty is true. This needs onCreateOptionsMenu to
        // have run first; otherwise menu is null and this call throws.
        menu.findItem(R.id.apps_menu_sort).setVisible(dirty);
    }


}
