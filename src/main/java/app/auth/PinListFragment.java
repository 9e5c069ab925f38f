package app.auth;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import appcontext.AppContextHolder;
import com.mobeta.android.dslv.DragSortListView;
import config.AppConfig;
import hk.com.lanberel.LanberelAuthenticator.CountdownIndicator;
import hk.com.lanberel.LanberelAuthenticator.LanberelFragmentMainActivity;
import hk.com.lanberel.pchk.token.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The PIN list of the main screen: the current PIN of every saved account, refreshed at each time
 * step. In edit mode rows show their delete and drag controls; a drop saves the new order.
 */
public final class PinListFragment extends Fragment implements DragSortListView.DropListener {
    public static final String TAG = "PinListFragment";
    /**
     * The fragment last constructed or started.
     */
    public static PinListFragment instance;
    /** False until the rows are read from the database; false again makes the next refresh re-read them. */
    public static boolean isLoaded;
    public static boolean editMode;
    public static DragSortListView pinListView;
    /** PINs last drawn, keyed "site&&acc" (fields 1 and 0 of the account name). */
    public static HashMap<String, String> cachedPins = new HashMap<>();

    public final ArrayList<AccountRow> rows = new ArrayList<>();
    public UserListAdapter adapter;
    public AccountDatabase accountDatabase = AccountDatabase.getInstance();
    public final TimeStep timeStep = new TimeStep(AppConfig.otpPeriod);
    public final TimeCorrectionPrefs timeCorrection = new TimeCorrectionPrefs(AppContextHolder.getContext());
    public final CountdownCallback countdownCallback = new CountdownCallback(this);
    public CountdownTicker ticker;
    public boolean countdownRunning;
    /** Fraction of the time step left, drawn by the countdown indicators. */
    public double phase = 1.0;
    public boolean useCachedPins;
    public Intent dialogIntent;

    /** "mainEditBtnClick": the edit button now shows the tick while editing, the pen otherwise. */
    public final BroadcastReceiver editReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The edit button's tag holds the id of the drawable it shows. tick means editing.
            editMode = ((Integer) LanberelFragmentMainActivity.editButton.getTag()) == R.drawable.tick;
            useCachedPins = true;
            adapter.notifyDataSetChanged();
        }
    };

    public PinListFragment() {
        // Set here so that getInstance returns the fragment the system created.
        instance = this;
    }

    public static PinListFragment getInstance() {
        if (instance == null) {
            new PinListFragment();
        }
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so edit clicks still arrive while the fragment
        // is stopped.
        ReceiverRegistrar.register(getActivity(), editReceiver, new IntentFilter("mainEditBtnClick"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pin_list_fragment, container, false);
        pinListView = (DragSortListView) view.findViewById(R.id.user_list);
        adapter = new UserListAdapter(this, getActivity(), rows);
        pinListView.setAdapter(adapter);
        pinListView.setDropListener(this);
        pinListView.setOnItemClickListener(new OtpItemClickListener());
        registerForContextMenu(pinListView);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        instance = this;
        pinListView = (DragSortListView) getView().findViewById(R.id.user_list);
        countdownCallback.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshList(false);
        // Back from the PIN screen in mode "D" with the app PIN given: the account is deleted.
        String name = AppConfig.getInstance().getUserToBeDelete();
        // Needs both the "delete_user" action and a pending name. Clearing the name first stops a
        // later onResume with the same intent from deleting again.
        if ("delete_user".equals(getActivity().getIntent().getAction()) && !AppConfig.getInstance().isEmpty(name)) {
            AppConfig.getInstance().setUserToBeDelete("");
            // Acts as if the positive button of a confirm dialog was pressed; no dialog is passed.
            new DialogClickListener(this, name, 2).onClick(null, AlertDialog.BUTTON_POSITIVE);
        }
    }

    @Override
    public void onStop() {
        if (ticker != null) {
            // Marks the running ticker as stopped.
            ticker.mStopped = true;
        }
        countdownCallback.onFinished();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Pairs with the register call in onCreate.
        getActivity().unregisterReceiver(editReceiver);
        super.onDestroy();
    }

    /**
     * true (the countdown starts) runs a new ticker over the time steps; false (a step has ended)
     * makes the PINs of the new step.
     */
    public void setTimerActive(boolean active) {
        if (active) {
            // A new ticker is made on every start; an old one is only stopped in onStop.
            ticker = new CountdownTicker(timeStep, timeCorrection);
            ticker.mListener = countdownCallback;
            countdownRunning = true;
            ticker.mHandler.post(ticker);
        } else {
            refreshList(false);
        }
    }

    public void setProgress(double phase) {
        this.phase = phase;
        // Only rows laid out on screen are children. The value also stays in phase.
        ListView list = (ListView) getView().findViewById(R.id.user_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View indicator = list.getChildAt(i).findViewById(R.id.countdown_icon);
            // Rows without an indicator are skipped.
            if (indicator != null) {
                ((CountdownIndicator) indicator).setPhase(phase);
            }
        }
    }

    /**
     * Makes the PIN of every row; the rows are read again from the database when accountsChanged,
     * when not loaded yet, or when their number changed.
     */
    public void refreshList(boolean accountsChanged) {
        ArrayList<String> names = new ArrayList<>();
        accountDatabase.loadAccounts(names);
        // The count check picks up accounts added or removed elsewhere. A rename keeps the count,
        // so it needs accountsChanged.
        if (accountsChanged || !isLoaded || names.size() != rows.size()) {
            rows.clear();
            for (String name : names) {
                AccountRow row = new AccountRow();
                row.userInfo = name;
                // HOTP rows keep this placeholder until a code is asked for.
                row.pin = "_ _ _ _ _ _";
                rows.add(row);
            }
            isLoaded = true;
        }
        for (AccountRow row : rows) {
            // Recomputes TOTP codes only. HOTP counters are not advanced here.
            generatePin(row, false);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        View view = getView();
        // The view is null before onCreateView and after it is destroyed, but the rows are still
        // updated.
        if (view != null) {
            // The main screen hides the list with "refreshing" while paused; it is shown again here.
            view.findViewById(R.id.user_list).setVisibility(rows.isEmpty() ? View.GONE : View.VISIBLE);
            view.findViewById(R.id.null_user_list).setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
            ((TextView) view.findViewById(R.id.blank_list_textview)).setText(R.string.pinlist_no_account);
        }
    }

    /**
     * TOTP rows get the code of the current time step; an HOTP row keeps its code until
     * computeHotp, which advances its counter first.
     */
    public void generatePin(AccountRow row, boolean computeHotp) {
        String name = row.userInfo;
        // Set on every call, so a type change shows at the next refresh.
        row.showNextOtp = accountDatabase.getType(name) == AccountKey.HOTP;
        if (row.showNextOtp && !computeHotp) {
            return;
        }
        try {
            row.pin = accountDatabase.nextCode(name, timeStep, timeCorrection);
        } catch (DecodingException e) {
            // On a bad secret the row keeps its previous PIN, which is the placeholder for a new
            // row.
            Log.e(TAG, "No PIN for " + name, e);
        }
    }

    /** Saves the account (a rename with oldName) and draws the list again. */
    public void addAccount(String name, String secret, String oldName, AccountKey type, Integer counter) {
        accountDatabase.saveAccount(name, secret, oldName, type, counter);
        // true rebuilds the rows, because a rename keeps the same count.
        refreshList(true);
    }

    /**
     * otpauth://totp/LABEL?secret=BASE32&issuer=...: LABEL ("acc&&site&&broker&&regId&&x") is the
     * account name; an hotp URI may give its counter. The period is AppConfig.otpPeriod.
     */
    public void addFromUri(Context context, Uri uri) {
        // A missing counter starts at 0. A non-numeric one throws NumberFormatException.
        String counter = uri.getQueryParameter("counter");
        // getPath() begins with "/": "/a&&b" becomes "a&&b". Only the authority "hotp" makes an
        // HOTP account.
        addAccount(uri.getPath().substring(1), uri.getQueryParameter("secret"), null,
                "hotp".equals(uri.getAuthority()) ? AccountKey.HOTP : AccountKey.TOTP,
                counter == null ? 0 : Integer.valueOf(counter));
    }

    /** A row dragged in edit mode: the accounts are written again in the new order (read by _id). */
    @Override
    public void drop(int from, int to) {
        // Moving from 0 to 2 turns [A, B, C] into [B, C, A].
        rows.add(to, rows.remove(from));
        for (AccountRow row : rows) {
            String name = row.userInfo;
            String secret = accountDatabase.getSecret(name);
            AccountKey type = accountDatabase.getType(name);
            Integer counter = accountDatabase.getCounter(name);
            // Delete then insert gives each account a new, larger _id in list order, so reading by
            // _id follows the new order. The values are read before the delete.
            accountDatabase.delete(name);
            accountDatabase.saveAccount(name, secret, null, type, counter);
        }
        // The redraw keeps the PINs shown rather than making new ones.
        useCachedPins = true;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Item id 1 in group 0 is the only entry, so onContextItemSelected does not check which
        // item it got.
        menu.add(0, 1, 0, R.string.accounts_rename);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu position indexes rows, the list the adapter draws.
        String name = rows.get(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position).userInfo;
        EditText edit = new EditText(getActivity());
        edit.setText(name);
        new AlertDialog.Builder(getActivity()).setTitle(R.string.accounts_rename).setView(edit)
                .setPositiveButton(android.R.string.ok, new RenameAccountListener(this, edit, name, getActivity(), 1))
                .setNegativeButton(android.R.string.cancel, null).show();
        return true;
    }
}
