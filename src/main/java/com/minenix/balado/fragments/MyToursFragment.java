/*
 * Shows the user's saved tours in a list; a long press opens a dialog to delete a tour, start an
 * update, or cancel a running preload. The fragment binds to PreloadTourService to start and
 * cancel preloads and to read which tour is in progress. It also listens for the service's local
 * broadcasts and maps each one onto the matching PreloadedTourFull's updating flag and progress,
 * then asks the host activity to refresh through NotifyDataSetChangedListener. Deletion runs in
 * DeleteTourService, which replies through a Messenger to a weakly held handler that closes the
 * progress dialog. setData must run after onCreateView, because it toggles the views found there.
 */
package com.minenix.balado.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.minenix.balado.R;
import com.minenix.balado.activities.BaseActivity;
import com.minenix.balado.activities.MyTourDetailsActivity;
import com.minenix.balado.adapters.MyToursAdapter;
import com.minenix.balado.database.BaladoDatabaseManager;
import com.minenix.balado.models.PreloadedTourFull;
import com.minenix.balado.models.TourFull;
import com.minenix.balado.models.TourManager;
import com.minenix.balado.services.DeleteTourService;
import com.minenix.balado.services.preload.PreloadTourService;
import com.minenix.balado.utilities.AnalyticsUtils;
import com.minenix.balado.utilities.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MyToursFragment extends ListFragment {
    private static final String TAG = MyToursFragment.class.getCanonicalName();

    private ProgressBar progressBar;
    private LinearLayout tips;
    private ListView list;
    private LinearLayout blankStateNoToursLayout;

    private MyToursAdapter adapter;
    /**
     * The fragment's own copy of the last non-empty list passed to setData. List positions from
     * clicks and long presses index into it, and an empty list from setData leaves it unchanged.
     */
    private List<PreloadedTourFull> toursList;

    private NotifyDataSetChangedListener listener;
    /**
     * Stays null until onServiceConnected runs, because binding completes asynchronously after
     * onActivityCreated. setData checks it for null before asking which tour is preloading.
     */
    private PreloadTourService preloadTourService;

    /**
     * Dialog labels are read from resources in onCreateView, so they follow the current
     * configuration's language.
     */
    private String lblDelete;
    private String lblUpdate;
    private String lblCancel;

    public static MyToursFragment newInstance() {
        return new MyToursFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement NotifyDataSetChangedListener; otherwise this cast
        // throws ClassCastException when the fragment attaches.
        listener = (NotifyDataSetChangedListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the binding made in onActivityCreated with the same connection object.
        requireActivity().unbindService(preloadTourServiceConnection);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        /*
        This makes MyToursFragment retain its instance on orientation change.
         */
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Intent preloadServiceIntent = new Intent(requireActivity(), PreloadTourService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. The service reference arrives
        // later, through preloadTourServiceConnection.
        requireActivity().bindService(preloadServiceIntent, preloadTourServiceConnection, Context.BIND_AUTO_CREATE);

        adapter = new MyToursAdapter(requireActivity());
        setListAdapter(adapter);

        getListView().setLongClickable(true);
        // Returning true consumes the long press, so onListItemClick does not also open the
        // details screen for the same row.
        getListView().setOnItemLongClickListener((parent, v, position, id) -> {
            showActionsDialog(toursList.get(position));
            return true;
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(broadcastReceiver);
        if (chooseActionDialog != null) chooseActionDialog.dismiss();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        PreloadedTourFull tour = toursList.get(position);

        // A tour in the updating state cannot be opened; the tap is ignored until a broadcast ends
        // the preload and clears the flag.
        if (tour.isUpdating()) return;

        Intent intent = new Intent(requireActivity(), MyTourDetailsActivity.class);
        intent.putExtra("tourId", tour.getId());
        startActivity(intent);
    }

    public void refreshData() {
        // Only redraws rows from the adapter's current data. Nothing is reloaded from the database
        // or the service.
        adapter.notifyDataSetChanged();
    }

    public void setData(List<PreloadedTourFull> allTours) {
        // -1 means no preload is running, or the service has not connected yet, so no row is
        // marked as updating.
        int preloadingTourId = -1;
        if(preloadTourService != null) {
            preloadingTourId = preloadTourService.getPreloadingTourId();
        }
        // An empty list shows only the blank state. toursList and the adapter keep whatever they
        // held before.
        if (allTours.size() == 0) {
            blankStateNoToursLayout.setVisibility(View.VISIBLE);

            list.setVisibility(View.GONE);
            tips.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        } else {
            // Only the list is copied; the tour objects are shared. Flags set on them below
            // therefore also show in the adapter, which receives allTours.
            toursList = new ArrayList<>(allTours.size());
            toursList.addAll(allTours);

            // Restores the in-progress state after a reload. For example, if the service reports
            // tour 12 at progress 40, the row with id 12 is marked updating with progress 40, so
            // it keeps its progress display.
            if (preloadingTourId != -1) {
                for (PreloadedTourFull tour : toursList) {
                    if (tour.getId() == preloadingTourId) {
                        tour.setUpdating(true);
                        tour.setUpdateProgress(preloadTourService.getPreloadProgress());
                    }
                }
            }

            adapter.setData(allTours);

            BaladoDatabaseManager manager = new BaladoDatabaseManager(requireActivity());
            try {
                // Update marks come from the database. If the lookup throws, the error is logged
                // and the list still shows without the marks, and the manager is closed either
                // way.
                ArrayList<String> toursIdsWithUpdateAvailable = manager.getAllUpdateAvailable();

                if (toursIdsWithUpdateAvailable.size() > 0) {
                    adapter.updateData(toursIdsWithUpdateAvailable);
                }
            } catch (Exception e) {
                Utils.error(TAG, e.toString());
            }
            manager.close();

            // Show the list and hide the empty list message
            list.setVisibility(View.VISIBLE);
            tips.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

            blankStateNoToursLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_tours, container, false);

        Resources res = getResources();
        lblDelete = res.getString(R.string.lbl_my_circuits_delete);
        lblUpdate = res.getString(R.string.lbl_my_circuits_update);
        lblCancel = res.getString(R.string.lbl_my_circuits_cancel);

        progressBar = rootView.findViewById(R.id.progress_bar);
        tips = rootView.findViewById(R.id.tips);
        list = rootView.findViewById(android.R.id.list);
        blankStateNoToursLayout = rootView.findViewById(R.id.layout_no_tours_blank_state_container);

        // Hidden until setData finds an empty list.
        blankStateNoToursLayout.setVisibility(View.GONE);

        // The receiver is registered here and removed in onDestroyView, so preload broadcasts are
        // handled only while the view exists.
        IntentFilter preloadIntentFilter = new IntentFilter();
        preloadIntentFilter.addAction(PreloadTourService.BROADCAST_PRELOAD_FINISHED);
        preloadIntentFilter.addAction(PreloadTourService.BROADCAST_PRELOAD_STARTED);
        preloadIntentFilter.addAction(PreloadTourService.BROADCAST_PRELOAD_CANCELLED);
        preloadIntentFilter.addAction(PreloadTourService.BROADCAST_PRELOAD_TIMEDOUT);
        preloadIntentFilter.addAction(PreloadTourService.BROADCAST_PRELOAD_FAILED);
        preloadIntentFilter.addAction(PreloadTourService.BROADCAST_PRELOAD_PROGRESS);
        preloadIntentFilter.addAction(PreloadTourService.BROADCAST_PRELOAD_INSTALLING);
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(broadcastReceiver, preloadIntentFilter);

        return rootView;
    }

    @SuppressWarnings("ConstantConditions")
    private void clearSelectedItems() {
        // Runs when the action dialog is cancelled or dismissed, and clears any checked-item state
        // left on the list.
        ListView lv = getListView();
        if (lv != null) lv.clearChoices();
    }

    private void showActionsDialog(PreloadedTourFull tour) {
        // Actions are chosen by item id, not position, because the set of items shown depends on
        // the tour's state: 0 deletes, 1 updates, 2 cancels the preload.
        MaterialSimpleListAdapter actionsAdapter = new MaterialSimpleListAdapter((dialog, index, item) -> {
            switch ((int) item.getId()) {
                case 0:
                    // Delete: clicked
                    showDeleteProgressDialogFragment();
                    // The progress dialog opens first; deleteSuccess or deleteFailure removes it
                    // by its tag when the service replies.
                    startDeleteService(tour);
                    // Also drops any preload notifications the service holds for this tour.
                    preloadTourService.clearPreloadNotifications(tour.getId());
                    break;
                case 1:
                    // Update: clicked
                    ConnectivityManager chkConectivity = (ConnectivityManager) requireActivity().
                            getSystemService(Context.CONNECTIVITY_SERVICE);
                    //noinspection ConstantConditions
                    if (Utils.isNetworkAvailable(chkConectivity)) {
                        // With no network, no update starts, and the host activity shows its
                        // connection error dialog instead.
                        triggerUpdate(tour);
                    } else {
                        ((BaseActivity) requireActivity()).showConnexionErrorDialog();
                    }
                    break;
                case 2:
                    // Cancel preload: clicked
                    preloadTourService.cancelPreload();
                    //We check here if the cancelled pre-load is an update or a download, in order to perform
                    //the corresponding actions (deleting the tour)
                    if (!tour.isUpdating())
                        startDeleteService(tour);
                    break;
            }
            // Every choice closes the dialog, which also fires the dismiss listener and clears the
            // list selection.
            if (dialog != null) dialog.dismiss();
        });

        // A tour in the updating state is offered only cancel. Otherwise it gets delete, plus
        // update when one is available; for example, updating=false and updateAvailable=true gives
        // delete and update.
        if (!tour.isUpdating()) {
            // Delete: if it's not already in "updating" state
            actionsAdapter.add(new MaterialSimpleListItem.Builder(requireActivity())
                    .id(0)
                    .content(lblDelete)
                    .icon(R.drawable.ic_delete_gray_24dp)
                    .backgroundColor(Color.WHITE)
                    .build());
        }
        if (!tour.isUpdating() && tour.isUpdateAvailable()) {
            // Update: if it's not already in "updating" state, and if it has update available
            actionsAdapter.add(new MaterialSimpleListItem.Builder(requireActivity())
                    .id(1)
                    .content(lblUpdate)
                    .icon(R.drawable.ic_refresh_gray_24dp)
                    .backgroundColor(Color.WHITE)
                    .build());
        }
        if (tour.isUpdating()) {
            // Cancel preload: if it's in "updating" state
            actionsAdapter.add(new MaterialSimpleListItem.Builder(requireActivity())
                    .id(2)
                    .content(lblCancel)
                    .icon(R.drawable.ic_delete_gray_24dp)
                    .backgroundColor(Color.WHITE)
                    .build());
        }

        // Kept in a field so onDestroyView can dismiss it if it is still open.
        chooseActionDialog = new MaterialDialog.Builder(requireActivity())
                .title(R.string.my_tours_choose_an_action)
                .adapter(actionsAdapter, null)
                .cancelListener(dialog -> clearSelectedItems())
                .dismissListener(dialog -> clearSelectedItems())
                .show();
    }

    private void triggerUpdate(PreloadedTourFull tour) {
        AnalyticsUtils.trackEvent("ui_action", "button_press", "My tours updating - " + tour.getName());
        // Hands the service the tour's full-data URL built on the API base URL. Rows change only
        // when the service's broadcasts come back.
        preloadTourService.startPreload(Utils.getApiUrl(requireActivity()) + "getFullCircuit/" + tour.getId() + "/?callback=no",
                tour.getId(), true);
    }

    /**
     * While progress changes, the listener is asked for a light refresh (false). Once a preload
     * ends it is asked for a full reload (true), except after a failure.
     */
    private void updateStarted(PreloadedTourFull tour) {
        tour.setUpdating(true);
        listener.notifyDataSetChanged(false);
    }

    private void updateProgress(PreloadedTourFull tour, int progress) {
        tour.setUpdating(true);
        tour.setUpdateProgress(progress);
        listener.notifyDataSetChanged(false);
    }

    private void downloadTimedout(PreloadedTourFull tour) {
        tour.setUpdating(false);
        tour.setUpdateProgress(PreloadTourService.PROGRESS_NONE);
        listener.notifyDataSetChanged(true);
        showDownloadTimedOutDialog();
    }

    private void downloadCancelled(PreloadedTourFull tour) {
        // Read before the flags are reset, because setUpdating(false) would lose which kind of
        // preload was running.
        boolean isUpdatingFromUpdate = tour.isUpdating() && tour.isUpdateAvailable();
        tour.setUpdating(false);
        tour.setUpdateProgress(PreloadTourService.PROGRESS_NONE);

        // A cancelled update leaves the update still available, so the row offers it again.
        if (isUpdatingFromUpdate) {
            tour.setUpdateAvailable(true);
        }

        listener.notifyDataSetChanged(true);
    }

    private void downloadSuccess(PreloadedTourFull tour) {
        // An updating tour with an update available gets the update message; any other tour gets
        // the first-download message.
        boolean isUpdatingFromUpdate = tour.isUpdating() && tour.isUpdateAvailable();
        tour.setUpdating(false);
        tour.setUpdateProgress(PreloadTourService.PROGRESS_NONE);
        listener.notifyDataSetChanged(true);
        if (isUpdatingFromUpdate) {
            showUpdateSuccessDialog();
        } else {
            showPreloadSuccessDialog();
        }
    }

    private void downloadFailure(PreloadedTourFull tour) {
        boolean isUpdatingFromUpdate = tour.isUpdating() && tour.isUpdateAvailable();
        tour.setUpdating(false);
        tour.setUpdateProgress(PreloadTourService.PROGRESS_NONE);

        if (isUpdatingFromUpdate) {
            tour.setUpdateAvailable(true);
        }

        // Unlike the other end states, a failure asks only for a light refresh.
        listener.notifyDataSetChanged(false);
        if (isUpdatingFromUpdate) {
            showUpdateErrorDialog();
        } else {
            showPreloadErrorDialog();
        }
    }

    /**
     * Holds the fragment weakly so a pending delete reply does not keep a destroyed fragment
     * alive. A reply that arrives after the fragment is gone is dropped.
     */
    private static class deleteHandler extends Handler {
        private final WeakReference<MyToursFragment> mTarget;

        deleteHandler(MyToursFragment target) {
            mTarget = new WeakReference<>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            final MyToursFragment target = mTarget.get();
            if (target == null) return;
            // The service's result comes in arg1. Values other than RESULT_OK and RESULT_CANCELED
            // are ignored.
            switch (msg.arg1) {
                case Activity.RESULT_OK:
                    // Delete completed
                    target.deleteSuccess();
                    break;
                case Activity.RESULT_CANCELED:
                    // Delete failed
                    target.deleteFailure();
                    break;
            }
        }
    }

    private void startDeleteService(TourFull tour) {
        AnalyticsUtils.trackEvent("ui_action", "button_press", "My tours deleting - " + tour.getName());
        Intent intent = new Intent(requireActivity(), DeleteTourService.class);
        // The handler is created on the calling thread's looper, so the service's reply is handled
        // on that thread.
        intent.putExtra(DeleteTourService.ARG_MESSENGER, new Messenger(new deleteHandler(this)));
        intent.putExtra(DeleteTourService.ARG_TOUR_ID, tour.getId());
        requireActivity().startService(intent);
    }

    private void deleteSuccess() {
        // A full reload removes the deleted tour from the list. The progress dialog is found by
        // the tag used in showDeleteProgressDialogFragment.
        listener.notifyDataSetChanged(true);
        FragmentManager fragMani = requireActivity().getSupportFragmentManager();
        DialogFragmentProgress dialog = (DialogFragmentProgress)
                fragMani.findFragmentByTag("showDeleteProgressDialogFragment");
        // commitAllowingStateLoss lets the removal run even after the activity has saved its
        // state, where a plain commit would throw.
        if (dialog != null)
            fragMani.beginTransaction()
                    .remove(dialog)
                    .commitAllowingStateLoss();
    }

    private void deleteFailure() {
        // Apart from this log line, a failure is handled like success: the list reloads and the
        // progress dialog closes either way.
        Log.e(TAG, "error in delete service");
        listener.notifyDataSetChanged(true);
        FragmentManager fragMani = requireActivity().getSupportFragmentManager();
        DialogFragmentProgress dialog = (DialogFragmentProgress)
                fragMani.findFragmentByTag("showDeleteProgressDialogFragment");
        if (dialog != null)
            fragMani.beginTransaction()
                    .remove(dialog)
                    .commitAllowingStateLoss();
    }

    private void showDeleteProgressDialogFragment() {
        FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();

        final DialogFragmentProgress dialog = new DialogFragmentProgress();
        // Cannot be cancelled, so it stays up until the delete reply removes it.
        dialog.setCancelable(false);
        dialog.setDialogTitle(getResources().getString(R.string.hdr_downloading));
        dialog.setDialogMessage(getResources().getString(R.string.dia_deleting));
        dialog.show(fragmentManager, "showDeleteProgressDialogFragment");
    }

    private void showDownloadTimedOutDialog() {
        FragmentManager fm = requireActivity().getSupportFragmentManager();

        final DialogFragmentAlertOneButton dialog = new DialogFragmentAlertOneButton();
        dialog.setCancelable(true);
        dialog.setDialogTitle(getResources().getString(R.string.hdr_error));
        dialog.setDialogMessage(getResources().getString(R.string.lbl_circuit_download_timeout));
        dialog.setDismissButtonLabel("Ok");
        dialog.setIsClosingActivity(false);
        // Added through a transaction that allows state loss, so a broadcast arriving after the
        // activity saved its state does not throw.
        fm.beginTransaction().add(dialog, null).commitAllowingStateLoss();
    }

    private void showUpdateSuccessDialog() {
        showDownloadSuccessDialog(R.string.circuit_updated_hdr, R.string.lbl_circuit_updated);
    }

    private void showPreloadSuccessDialog() {
        showDownloadSuccessDialog(R.string.circuit_preloaded_hdr, R.string.lbl_circuit_preloaded);
    }

    /**
     * Shared by both success dialogs; only the title and message resources differ.
     */
    private void showDownloadSuccessDialog(int title, int message) {
        FragmentManager fm = requireActivity().getSupportFragmentManager();

        final DialogFragmentAlertOneButton dialog = new DialogFragmentAlertOneButton();
        dialog.setCancelable(true);
        dialog.setDialogTitle(getResources().getString(title));
        dialog.setDialogMessage(getResources().getString(message));
        dialog.setDismissButtonLabel("Ok");
        dialog.setIsClosingActivity(false);
        fm.beginTransaction().add(dialog, null).commitAllowingStateLoss();
    }

    private void showUpdateErrorDialog() {
        showDownloadErrorDialog(R.string.lbl_circuit_update_error);
    }

    private void showPreloadErrorDialog() {
        showDownloadErrorDialog(R.string.lbl_circuit_preload_error);
    }

    /**
     * Shared by both error dialogs, which always use the error title; only the message resource
     * differs.
     */
    private void showDownloadErrorDialog(int message) {
        FragmentManager fm = requireActivity().getSupportFragmentManager();

        final DialogFragmentAlertOneButton dialog = new DialogFragmentAlertOneButton();
        dialog.setCancelable(true);
        dialog.setDialogTitle(getResources().getString(R.string.hdr_error));
        dialog.setDialogMessage(getResources().getString(message));
        dialog.setDismissButtonLabel("Ok");
        dialog.setIsClosingActivity(false);
        fm.beginTransaction().add(dialog, null).commitAllowingStateLoss();
    }

    private final ServiceConnection preloadTourServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Casts the binder to the service's LocalBinder, so the service must run in this
            // process.
            preloadTourService = ((PreloadTourService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (intent.getAction() != null) {
                    // A missing tourId becomes -1. It is logged, then looked up like any other id.
                    final int tourId = intent.getIntExtra("tourId", -1);

                    if (tourId == -1) {
                        Log.e(TAG, "No 'tourId' in preloading broadcast");
                    }

                    PreloadedTourFull tour = TourManager.getPreloadedTour(tourId);
                    // Broadcasts for tours that TourManager does not know are ignored.
                    if (tour == null) return;

                    // Actions with no case here, such as BROADCAST_PRELOAD_INSTALLING, change
                    // nothing.
                    switch (intent.getAction()) {
                        case PreloadTourService.BROADCAST_PRELOAD_FINISHED: {
                            downloadSuccess(tour);
                            break;
                        }
                        case PreloadTourService.BROADCAST_PRELOAD_FAILED: {
                            downloadFailure(tour);
                            break;
                        }
                        case PreloadTourService.BROADCAST_PRELOAD_PROGRESS: {
                            // Becomes -1 when the extra is missing, and is passed on as the
                            // progress value.
                            int progress = intent.getIntExtra("progress", -1);
                            updateProgress(tour, progress);
                            break;
                        }
                        case PreloadTourService.BROADCAST_PRELOAD_STARTED: {
                            updateStarted(tour);
                            break;
                        }
                        case PreloadTourService.BROADCAST_PRELOAD_CANCELLED: {
                            downloadCancelled(tour);
                            break;
                        }
                        case PreloadTourService.BROADCAST_PRELOAD_TIMEDOUT: {
                            downloadTimedout(tour);
                            break;
                        }
                    }

                }
            }
        }
    };

    /**
     * Set by showActionsDialog and null until the first long press.
     */
    private MaterialDialog chooseActionDialog;

    /**
     * Implemented by the host activity. fullReload is true when a delete or a non-failed preload
     * has ended, and false for progress changes and failed preloads.
     */
    public interface NotifyDataSetChangedListener {
        void notifyDataSetChanged(boolean fullReload);
    }

}
