/*
 * Shows the stored items in a grid, either for one compartment at a time or for all compartments
 * in an overview, and swipes move between compartments. onCreate reads compartments and items from
 * the database under DatabaseSyncHelper.sDataLock, then sets up billing, schedules a periodic
 * background job that carries the registration data, shows a rating dialog on chosen start counts
 * and may load a banner ad. A long press stores the selected item in SelectHelper and the first
 * matching entry in the static editArtikel, and switches the options menu to multi-select mode.
 * The edit, eat and delete actions and the dialog callbacks all work on that shared selection.
 * refreshView reloads the items for the current compartment and runs on resume and after sorting.
 */
package net.pelvorio.tiko;

import android.app.DialogFragment;
import android.app.backup.BackupManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Implements the listener interfaces of the delete, sort, choose and rating dialogs, so each
 * dialog reports its button presses back through the callbacks below.
 */
public class MainActivity extends AppCompatActivity implements DeleteDialogFragment.DeleteDialogListener, SortDialogFragment.SortDialogListener, ChooseArtikelDialogFragment.ChooseArtikelDialogListener, RatingDialogFragment.RatingDialogListener {

    /**
     * Field initializers run in textual order, so db must be declared before sortOrder, whose
     * initializer calls db.sortNone().
     */
    private final DatabaseSyncHelper db = new DatabaseSyncHelper(this);
    private String mDebugTag = "MainActivityHelper";
    private String mDebugTagPref = "PreferencesHelper";
    private static final int REQUEST_OK = 90;
    private BaseAdapter adapter;
    /**
     * Items currently shown in the grid; each reload replaces the whole list.
     */
    private List<Artikel> artikel = null;
    private ArrayList<Fach> faecher = null;
    /**
     * Index into faecher of the compartment on screen; -1 means the overview of all compartments.
     */
    private int fach_pos = -1;
    /**
     * Starts as the database's "no sort" value; onCreate replaces it with the stored preference
     * only after the first item load.
     */
    private int sortOrder = db.sortNone();
    private TikoPreferences preferences = null;
    private JobScheduler mJobScheduler = null;
    /**
     * These static fields outlive any single activity instance; the billing callback writes
     * mPayedSync and mPayedOrderID, and the static getters near the end of the class expose the
     * billing client and product list.
     */
    public static boolean mNoActiveUser;
    public static boolean mPayedSync;
    public static String mPayedOrderID;
    public static DonateClient mDonateClient;
    private static List<SkuDetails> mPurchaseItems;
    public static IncomingMessageHandler mHandler;
    public static Fach sAktFach;
    private int draggedIndex = -1;
    private SelectHelper selectHelper = new SelectHelper();
    private AdView mAdView;
    /**
     * 15 * 60 * 1000 = 900000 ms, so the background job repeats every 15 minutes.
     */
    private static final long REFRESH_INTERVAL_LIVE = 15 * 60 * 1000;

    /**
     * The entry that the edit, eat and delete actions work on; it is set by a long press or by
     * choosing from the list of same-named entries.
     */
    public static Artikel editArtikel;

    Haloween haloween_joke = new Haloween();
    /**
     * Start counts at which the rating dialog appears; appStartCount stays -1 until onCreate reads
     * the stored count.
     */
    int[] ratingTrial = {30,75,150};
    int appStartCount = -1;

    public int sortOrder() {
        return sortOrder;
    }

    /**
     * Turns fach_pos into a compartment and caches it in the static sAktFach; the result is null
     * for the overview (-1) or for an index past the list, e.g. with 3 compartments fach_pos 3
     * gives null.
     */
    public Fach aktFach() {
        if (faecher != null && faecher.size() > 0 && fach_pos < faecher.size() && fach_pos != -1)
            sAktFach = faecher.get(fach_pos);
        else
            sAktFach = null;
        return sAktFach;

    }

    ReviewManager manager = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);


        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);

        // Opens the new-item screen for a result, so a RESULT_OK reply reloads compartments and
        // items in onActivityResult.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent startNewActivityOpen = new Intent(getApplicationContext(), NeuArtikel.class);
                startActivityForResult(startNewActivityOpen, REQUEST_OK);
            }

        });

        preferences = new TikoPreferences(this);

        final GridView gridview = (GridView) findViewById(R.id.gridview);


        haloween_joke.Check(findViewById(R.id.imageViewHalloween));

        // Database reads hold the shared sDataLock so they do not interleave with other code that
        // locks it; any exception is swallowed and leaves faecher null, which aktFach and the
        // swipe handlers check for.
        try {
            synchronized (DatabaseSyncHelper.sDataLock) {
                faecher = db.getFaecher();
            }
        } catch (Exception ex) {
        }
        adapter = new TikoImageAdapter(this, this);

        gridview.setAdapter(adapter);

        try {
            synchronized (DatabaseSyncHelper.sDataLock) {
                // This first load uses the default sort order, because the stored order is only
                // read further down.
                artikel = db.getAllArtikel(true, sortOrder, null, false);
            }
        } catch (Exception ex) {
        }

        // Puts the menu in normal mode and refreshes every visible cell before any item is
        // selected.
        selectHelper.setSettings(this, null);
        String registration = new String();
        String regCode = new String();
        String order_id = new String();
        // skuDetailsResult keeps the product list for getPurchaseItems; acknowledgedPurchase
        // records whether sync was paid and, on success with a purchase, keeps the order ID both
        // statically and in the database.
        mDonateClient = new DonateClient(this, new DonateClient.DonateClientListener() {
            @Override
            public void skuDetailsResult(List<SkuDetails> items) {
                mPurchaseItems = items;
            }

            @Override
            public void acknowledgedPurchase(boolean result, com.android.billingclient.api.Purchase purchase) {
                mPayedSync = result;
                if (result)
                    if (purchase != null)
                    {
                        mPayedOrderID = purchase.getOrderId();
                        db.setOrderID(purchase.getOrderId());
                    }
                mPayedSync = result;
            }
        }, true);
        if (mDonateClient != null) {
            mDonateClient.setupBillingClient();
        }

        manager = ReviewManagerFactory.create(this);

        if (preferences != null) {
            sortOrder = preferences.getSortOrder();
            registration = preferences.getRegistrierung();
            // A non-empty stored registration marks the adapter as having paid sync.
            if (registration.isEmpty() == false)
                ((TikoImageAdapter) adapter).setPayedSync(true);
            regCode = preferences.getRegCode();
            // One-time sync setup: the flag is written only when initDbSynchronisation returns
            // true, so a failed attempt runs again on the next start; on success compartments and
            // items are reloaded.
            if (preferences.getSyncDbInitV3() == 0) {
                if (db.initDbSynchronisation()) {
                    preferences.putSyncDbInitV3(1);
                    updateFaecher();
                }
            }
            // The stored count is incremented, but the check uses the value read before the
            // increment. Example: the stored value is 30, so 31 is saved and 30 matches
            // ratingTrial[0], so the dialog shows; the break keeps it to one dialog per start.
            appStartCount = preferences.getRatingV2();
            preferences.putRatingV2(appStartCount + 1);
             for(int ii = 0; ii < ratingTrial.length; ii++) {
                 if (ratingTrial[ii] == appStartCount)
                 {
                     DialogFragment newFragment = new RatingDialogFragment();
                     newFragment.show(getFragmentManager(), "fdd");
                     break;
                 }
             }
            preferences.convertToGlobal();
        } else
            {
                Log.d(mDebugTagPref, "Preferences empty");
            }

        // Registration, code and order ID go to the job as extras; order_id is whatever
        // mPayedOrderID holds at this moment, which is only set by the billing callback.
        PersistableBundle persBundle = new PersistableBundle();
        persBundle.putString("registration",registration);
        persBundle.putString("reg_code",regCode);
        persBundle.putString("order_id",mPayedOrderID);
        // Start service and provide it a way to communicate with this class.
        if (mHandler == null)
            mHandler = new IncomingMessageHandler(this);

        // Job id 1 is fixed; JobScheduler replaces a pending job with the same id, so each start
        // reschedules one job rather than adding a new one. The job needs any network connection.
        mJobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        JobInfo.Builder builder = new JobInfo.Builder(1,
                new ComponentName(getPackageName(), JobSchedulerService.class.getName()))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(REFRESH_INTERVAL_LIVE)
                .setExtras(persBundle);

        mJobScheduler.schedule(builder.build());

        AdRequest adRequest = new AdRequest.Builder()
                .build();

        // The ad view starts collapsed to zero height with the grid at the top; it only expands
        // once an ad has loaded.
        mAdView = (AdView)findViewById(R.id.adView);

        shrinkAdView(gridview);
        // Ads are only requested for unregistered users after more than 15 app starts.
        if (registration.isEmpty() && appStartCount > 15) {
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {

                    // Writes each mediation adapter's description and latency to the debug log.
                    Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                    for (String adapterClass : statusMap.keySet()) {
                        AdapterStatus status = statusMap.get(adapterClass);
                        Log.d("MyApp", String.format(
                                "Adapter name: %s, Description: %s, Latency: %d",
                                adapterClass, status.getDescription(), status.getLatency()));
                    }

                    AdRequest adRequest = new AdRequest.Builder().build();
                    if (mAdView != null) {
                        // When an ad loads, the banner gets its natural height and the grid moves
                        // down; when the ad is closed, both go back to the collapsed layout.
                        mAdView.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                super.onAdClosed();

                                shrinkAdView(gridview);
                            }


                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                                extendAdView(gridview);
                            }
                        });
                        mAdView.loadAd(adRequest);
                    }
                }
            });
        }

        // A tap lists every entry that shares the tapped item's name in the current compartment
        // and shows them in one long toast.
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                List<Artikel> artikel = new ArrayList();
                String neuString = new String();

                Artikel art = (Artikel) adapter.getItem(position);
                if (art != null) {
                    // The name heads the text once; the loop below then adds the type and the
                    // optional details of each entry.
                    artikel = db.getDetailArtikel(art.getName(), aktFach());
                    if (artikel.size() > 0)
                        neuString += artikel.get(0).getName() + "\r\n";
                    for (int ii = 0; ii < artikel.size(); ii++) {
                        String type = getString(R.string.s_typ) + " " + artikel.get(ii).getTypString(MainActivity.this);
                        neuString += type;


                        java.text.DateFormat sdf = android.text.format.DateFormat.getDateFormat(MainActivity.this);

                        // The best-before date is only shown for the best-before type and only
                        // when a date is set.
                        if (artikel.get(ii).getMHD() != null && artikel.get(ii).getTyp() == Artikel.TYP_MHD) {
                            String dd = sdf.format(artikel.get(ii).getMHD());
                            type = "\r\n" + getString(R.string.s_mhd) + " " + dd;
                            neuString += type;
                        }
                        // In the overview, entries can come from any compartment, so each one
                        // names its compartment.
                        if (aktFach() == null) {
                            neuString += "\r\n" + getString(R.string.s_fach) + " " + artikel.get(ii).getFach().getName();
                        }
                        if (artikel.get(ii).getAnzahl() > 1)
                            neuString += "\r\n" + getString(R.string.s_anzahl) + " " + artikel.get(ii).getAnzahl();

                        String week = "";

                        // Chooses the singular or plural word: 1 uses s_woche, while 0 or 2 use
                        // s_wochen.
                        if (artikel.get(ii).getWochen() != 1)
                            week = getString(R.string.s_wochen);
                        else
                            week = getString(R.string.s_woche);

                        type = "\r\n" + getString(R.string.s_lagerzeit) + " " + artikel.get(ii).getWochen() + " " + week;
                        neuString += type;

                        if (artikel.get(ii).getNotiz().length() > 0) {
                            type = "\r\n" + getString(R.string.s_notiz) + " " + artikel.get(ii).getNotiz();
                            neuString += type;
                        }
                        // The dash line goes only between entries, never after the last one.
                        if (ii < artikel.size() - 1) {
                            neuString += "\r\n" + "--------------" + "\r\n";
                        }

                    }

                    Toast toast = Toast.makeText(MainActivity.this, neuString, Toast.LENGTH_LONG);
                    toast.show();

                    // All other selected flags need to be set back
                    selectHelper.setSettings(MainActivity.this, v);
                }

            }
        });

        // A long press clears the marks on visible cells if something was already selected, marks
        // this cell, switches to the multi-select menu, and stores both the item and its first
        // detail entry. Returning true consumes the event, so the tap listener does not fire as
        // well.
        gridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {

                if (selectHelper.hasSelection() == true)
                    for (int ii = 0; ii < gridview.getCount(); ii++) {
                        // getChildAt only covers the cells currently on screen and returns null
                        // past them, hence the null check while looping over the full item count.
                        TikoImageAdapter ad = (TikoImageAdapter) gridview.getAdapter();

                        if (gridview.getChildAt(ii) != null)
                            ad.refresh(gridview.getChildAt(ii));
                    }
                if (v != null) {
                    // Set the flag
                    ((TikoImageAdapter.ViewHolder) v.getTag()).imgOverlayViewFlag.setImageResource(R.drawable.icon_select);
                    selectHelper.setMultiSelect(MainActivity.this);
                    Artikel artikel = (Artikel) adapter.getItem(position);
                    selectHelper.setArtikel(artikel);

                    if (artikel != null) {
                        List<Artikel> art = db.getDetailArtikel(artikel.getName(), aktFach());
                        if (art.size() > 0) {
                            editArtikel = art.get(0);
                        }
                    }

                }

                return true;
            }
        });

        // Swipes step through the compartments, with the overview placed before the first one.
        gridview.setOnTouchListener(new OnSwipeTouchListener(this) {
            public void onSwipeRight() {
                final GridView gridview = (GridView) findViewById(R.id.gridview);
                TikoImageAdapter ad = (TikoImageAdapter) gridview.getAdapter();
                // Swiping right from index 0 gives -1, the overview; at -1 the position stays the
                // same and only the grid is redrawn.
                if (fach_pos >= 0) {
                    fach_pos--;

                    try {
                        Fach fach = null;
                        // With fach_pos at -1, fach stays null, so all items load and the label
                        // shows the overview text.
                        if (faecher.size() > fach_pos && fach_pos != -1)
                            fach = faecher.get(fach_pos);

                        artikel = db.getAllArtikel(true, sortOrder, fach, false);
                        EditText edt = (EditText) findViewById(R.id.txtBackgroundFach);
                        if (fach == null)
                            edt.setText(R.string.s_overview);
                        else {
                            if (edt != null && fach.getName() != null)
                                edt.setText(fach.getName());
                        }
                    } catch (Exception e) {
                    }
                }
                // The adapter re-reads and redraws even when the position did not change or the
                // load threw.
                ad.refreshArtikel(gridview);
                ad.notifyDataSetChanged();
                gridview.invalidate();
            }

            public void onSwipeLeft() {
                final GridView gridview = (GridView) findViewById(R.id.gridview);
                TikoImageAdapter ad = (TikoImageAdapter) gridview.getAdapter();

                // Swiping left stops at the last compartment. Example with 3 compartments: -1 → 0
                // → 1 → 2, then no further change.
                if (faecher != null && fach_pos < faecher.size() - 1) {
                    fach_pos++;
                    try {
                        Fach fach = null;
                        // The guard above already needs at least one compartment to get here, so
                        // fach_pos is a valid index.
                        if (faecher.size() > 0)
                            fach = faecher.get(fach_pos);
                        artikel = db.getAllArtikel(true, sortOrder, fach, false);
                        EditText edt = (EditText) findViewById(R.id.txtBackgroundFach);
                        if (edt != null && fach.getName() != null)
                            edt.setText(fach.getName());
                    } catch (Exception e) {
                    }
                }
                ad.refreshArtikel(gridview);
                ad.notifyDataSetChanged();
                gridview.invalidate();
            }

        });

    }

    @Override
    public void onDestroy() {

        super.onDestroy();

    }

    /**
     * Reloads the compartment list and all items without a compartment filter, under the shared
     * lock. It does not redraw the grid; after a returning screen, onResume's refreshView does
     * that.
     */
    public void updateFaecher() {
        try {
            synchronized (DatabaseSyncHelper.sDataLock) {
                faecher = db.getFaecher();
                artikel = db.getAllArtikel(true, sortOrder, null, false);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Reloads the items for the current compartment with the current sort order, makes the adapter
     * re-read them, and sets the label to the compartment name or the overview text.
     */
    public void refreshView()
    {

        artikel = db.getAllArtikel(true, sortOrder, aktFach(), false);
        final GridView gridview = (GridView) findViewById(R.id.gridview);
        if (gridview != null) {

            TikoImageAdapter ad = (TikoImageAdapter) gridview.getAdapter();
            if (ad != null) {
                ad.refreshArtikel(gridview);
                ad.notifyDataSetChanged();
            }
            gridview.invalidate();
        }
        EditText edt = (EditText) findViewById(R.id.txtBackgroundFach);
        if (edt != null && aktFach() != null && aktFach().getName() != null)
            edt.setText(aktFach().getName());
        else if (edt != null)
            edt.setText(R.string.s_overview);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        if (selectHelper.isMultiSelect())
            getMenuInflater().inflate(R.menu.multi_select_bar, menu);
        // The menu shown depends on SelectHelper's mode; invalidateOptionsMenu calls rebuild it
        // through this method.
        if (selectHelper.isSettings())
            getMenuInflater().inflate(R.menu.main, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = null;
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        }
        final GridView gridview = (GridView) findViewById(R.id.gridview);

        // Each change to the search text is passed to the adapter's filter; returning false lets
        // SearchView also run its default handling.
        if (searchView != null) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String s) {

                    if (gridview != null) {
                    TikoImageAdapter ad = (TikoImageAdapter) gridview.getAdapter();
                    if (ad != null) {
                        ad.getFilter().filter(s);
                    }
                }

                return false;
            }
        })

        ;
    }

    return true;
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
    // Handle action bar item clicks here. The action bar will
    // automatically handle clicks on the Home/Up button, so long
    // as you specify a parent activity in AndroidManifest.xml.
    int id = item.getItemId();

    switch (id) {
        case R.id.help:
            startHelp(null);
            return true;
        case R.id.settings:
            startSettings(null);
            return true;
        // Confirming this dialog runs onDialogPositiveClick, which deletes editArtikel.
        case R.id.action_delete: {
            DialogFragment newFragment = new DeleteDialogFragment();
            newFragment.show(getFragmentManager(), "fdd");
            return true;
        }
        case R.id.sort_by: {
            // The current order is passed under "position"; the choice comes back through
            // onSortBy, which adds one.
            Bundle b = new Bundle();
            b.putInt("position", sortOrder);

            DialogFragment newFragment = new SortDialogFragment();
            newFragment.setArguments(b);
            newFragment.show(getFragmentManager(), "fdf");
            return true;
        }
        case R.id.faecher: {
            startFaecher(null);

            return true;
        }
        case R.id.action_edit: {
            List<Artikel> art;

            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);

            Bundle b = new Bundle();

            String name_edit = new String();
            if (editArtikel != null)
                name_edit = editArtikel.getName();
            // With no entry chosen, the name is empty and the lookup works with that empty name.
            art = db.getDetailArtikel(name_edit, aktFach());

            // When several entries share the name, the user picks one by its number. Each label
            // shows the best-before date for type 4 entries that have one, otherwise the type
            // text. A single entry opens straight in the editor, and no entries means nothing
            // happens.
            if (art.size() > 1) {
                DialogFragment newFragment = new ChooseArtikelDialogFragment();

                ArrayList<String> list = new ArrayList<>();
                for (int ii = 0; ii < art.size(); ii++) {
                    String frmDate = "";

                    // Labels count from 1, e.g. the second entry starts with " 2.    ", followed
                    // by its date or its type text.
                    frmDate = " " + (ii + 1) + ".    ";

                    if (art.get(ii).getTyp() == Artikel.TYP_MHD && art.get(ii).getMHD() != null)
                        frmDate += dateFormat.format(art.get(ii).getMHD());
                    else
                        frmDate += art.get(ii).getTypString(this);

                    list.add(frmDate);

                }
                // onChooseArtikel reads the same lookup again and takes the chosen index, so the
                // label order must follow the order of that query.
                b.putStringArrayList("artikel", list);
                newFragment.setArguments(b);

                newFragment.show(getFragmentManager(), "fdg");
            } else if (art.size() == 1) {
                editArtikel = art.get(0);
                startEditArtikel(null);

            }
            return true;
        }
        // Eating removes one unit from the entry that sorts first: highest getVerfall, then
        // earlier best-before date, then earlier date.
        case R.id.action_eat: {
            List<Artikel> art;
            String name_edit = new String();
            if (editArtikel != null)
                name_edit = editArtikel.getName();
            art = db.getDetailArtikel(name_edit, aktFach());


            // Sorts by getVerfall descending, e.g. 3 comes before 1; on a tie the earlier
            // best-before date comes first when both are set, otherwise the earlier getDatum.
            Collections.sort(art, new Comparator<Artikel>() {
                @Override
                public int compare(Artikel obj1, Artikel obj2) {
                    if (obj2.getVerfall() != obj1.getVerfall()) {
                        return obj2.getVerfall() - obj1.getVerfall();
                    } else {
                        if (obj2.getMHD() != null && obj1.getMHD() != null && obj1.getMHD().compareTo(obj2.getMHD()) != 0) {
                            return obj1.getMHD().compareTo(obj2.getMHD());
                        }

                        return obj1.getDatum().compareTo(obj2.getDatum());
                    }
                }
            });

            int first = -1;
            int second = -1;
            if (art.size() >= 1)
                first = 0;

            if (art.size() >= 2)
                second = 1;

            // id is reused to hold the removal result, so it is reset from the menu item id first.
            id = 0;
            if (first != -1) {
                // A single entry with a count of 1 would disappear completely, so the delete
                // confirmation is shown instead of removing it at once.
                if (art.get(first).getAnzahl() == 1)
                    if (second == -1) {
                        DialogFragment newFragment = new DeleteDialogFragment();
                        newFragment.show(getFragmentManager(), "fdd");
                        return true;
                    }
                // A result of -1 skips the grid update, 0 takes the removal path below, and any
                // other value is used as the first entry's remaining count.
                id = db.RemoveOldestArtikel(art.get(first));
            }

            if (id != -1) {
                if (selectHelper.hasSelection() == true) {
                    final GridView gridview = (GridView) findViewById(R.id.gridview);
                    Artikel artikel = selectHelper.getArtikel();
                    if (gridview != null) {
                        TikoImageAdapter ad = (TikoImageAdapter) gridview.getAdapter();
                        // Decrement the count or remove the entry
                        if (id != 0) {
                            if (art.size() > 1) {
                                for (int ii = 1; ii < art.size(); ii++) {
                                    if (art.get(ii).getAnzahl() > 0)
                                        id += art.get(ii).getAnzahl();
                                    else
                                        id++;
                                }
                            }
                            ad.updateCount(selectHelper.getArtikel(), id, null);
                            ad.refreshAll(gridview);
                        } else {
                            if (artikel != null && art.size() == 1)
                                ad.remove(selectHelper.getArtikel());
                            if (artikel != null && art.size() == 1)
                                this.artikel.remove(selectHelper.getArtikel()); // Global
                            if (artikel != null && art.size() > 1) {
                                for (int ii = 1; ii < art.size(); ii++) {
                                    if (art.get(ii).getAnzahl() > 0)
                                        id += art.get(ii).getAnzahl();
                                    else
                                        id++;
                                }

                                if (second != -1) {
                                    ad.updateCount(selectHelper.getArtikel(), id, art.get(second));
                                    ad.refreshAll(gridview);
                                }

                            }
                        }
                        ad.notifyDataSetChanged();
                    }
                }
            }
            // Puts the menu back in normal mode and clears the marks on visible cells.
            selectHelper.setSettings(this, null);
            return true;
        }
        case R.id.neu_artikel:
            startNeuArtikel(null);
            return true;

        default:
            return super.onOptionsItemSelected(item);

    }
}

/**
 * Confirming a delete removes editArtikel from the database and the selected item from the adapter
 * and the list. It then tells the backup service that the data changed, so a backup can be
 * scheduled.
 */
@Override
public void onDialogPositiveClick(DialogFragment dialog) {
    String name_edit = new String();
    List<Artikel> art;

    if (editArtikel != null)
        name_edit = editArtikel.getName();
    art = db.getDetailArtikel(name_edit, aktFach());

    if (editArtikel != null)
        db.deleteArtikel(editArtikel);


    if (selectHelper.hasSelection() == true) {
        final GridView gridview = (GridView) findViewById(R.id.gridview);
        Artikel artikel = selectHelper.getArtikel();
        if (gridview != null) {
            TikoImageAdapter ad = (TikoImageAdapter) gridview.getAdapter();
            ad.remove(artikel);
            this.artikel.remove(selectHelper.getArtikel()); // Global
            ad.notifyDataSetChanged();
        }
    }
    BackupManager bmgr = new BackupManager(db.getContext());
    bmgr.dataChanged();
    selectHelper.setSettings(this,null);
}

    /**
     * Cancelling only puts the menu back in normal mode; nothing is deleted.
     */
    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        selectHelper.setSettings(this,null);
    }

    @Override
    public void onRatingDialogPositiveClick(DialogFragment dialog) {
            // Starts the in-app review flow.
            rateApp();
    }

    @Override
    public void onRatingDialogNegativeClick(DialogFragment dialog) {

    }

    @Override
    public void onSortPositiveClick(DialogFragment dialog) {

    }

    /**
     * The dialog reports a 0-based position and sortOrder is one higher, e.g. position 0 gives 1.
     * The order is stored, then the items are reloaded; refreshView loads them once more.
     */
    @Override
    public void onSortBy(int item) {
        // select corresponding integer in array
        sortOrder = item + 1;
        storeSettings();
        artikel = db.getAllArtikel(true, sortOrder, aktFach(), false);
        refreshView();

    }

    /**
     * The index refers to a fresh lookup of the same name and compartment, which must match the
     * order of the labels built for the choose dialog.
     */
    @Override
    public void onChooseArtikel(int item) {
        if (db != null && editArtikel != null) {
            editArtikel = db.getDetailArtikel(editArtikel.getName(), aktFach()).get(item);
            startEditArtikel(null);
        }
    }

    @Override
    public void onChooseArtikelPositiveClick(DialogFragment dialog) {

    }

    /**
     * Reloads on every return to the screen, so changes made in other screens appear.
     */
    @Override
    protected void onResume() {
        super.onResume();

        refreshView();
    }

    /**
     * Opens the new-item screen without asking for a result and puts the menu back in normal mode.
     */
    public void startNeuArtikel(View v) {
        Intent startNewActivityOpen = new Intent(getApplicationContext(), NeuArtikel.class);
        selectHelper.setSettings(this, v);
        if (aktFach() != null)
            startActivity(startNewActivityOpen);
        else
            startActivity(startNewActivityOpen);

    }

    /**
     * Opened for a result, so a RESULT_OK reply reloads compartments and items.
     */
    public void startFaecher(View v) {
        Intent startNewActivityOpen = new Intent(getApplicationContext(), Faecher.class);
        startActivityForResult(startNewActivityOpen, REQUEST_OK);

    }

    public void startSettings(View v) {

        Intent startNewActivityOpen = new Intent(getApplicationContext(), Settings.class);
        startActivityForResult(startNewActivityOpen, REQUEST_OK);

    }

    public void startHelp(View v) {
        Intent startNewActivityOpen = new Intent(getApplicationContext(), HelpActivity.class);
        startActivity(startNewActivityOpen);

    }

    public void startKategorien(View v) {
        Intent startNewActivityOpen = new Intent(getApplicationContext(), Kategorien.class);
        startActivityForResult(startNewActivityOpen, REQUEST_OK);
    }

    /**
     * Only REQUEST_OK with RESULT_OK reloads data; any other request or result is ignored here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case REQUEST_OK: {
                if (resultCode == RESULT_OK) {
                    updateFaecher();
                }
                break;
            }
        }
    }

    /**
     * Callers set editArtikel before calling this; the menu is put back in normal mode before the
     * edit screen opens.
     */
    public void startEditArtikel(View v) {
        Intent startNewActivityOpen = new Intent(getApplicationContext(), EditArtikel.class);
        selectHelper.setSettings(this,v);
        startActivity(startNewActivityOpen);

    }

    /**
     * Saves the sort order so the next onCreate reads it back.
     */
    public void storeSettings() {
        TikoPreferences pref = new TikoPreferences(this);
        pref.putSortOrder(sortOrder);
    }

    /**
     * Requests review info and, only when that succeeds, launches the review flow; a failed
     * request is ignored.
     */
    public void rateApp() {
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We got the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);
                flow.addOnCompleteListener(task2 -> {
                    // The flow has finished. The API does not indicate whether the user
                    // reviewed or not, or even whether the review dialog was shown. Thus, no
                    // matter the result, we continue our app flow.
                });
            }
        });
    }

    /**
     * Gives the banner its natural height and moves the grid down 50 dp, converted to pixels by
     * screen density, e.g. density 2.0 gives 100 px. The casts need both views to sit in a
     * RelativeLayout.
     */
    void extendAdView(View v) {
        // Chosen view gridviw
            if (mAdView != null && v != null) {
            ViewGroup.LayoutParams params = mAdView.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mAdView.setLayoutParams((RelativeLayout.LayoutParams) params);
            float density = v.getContext().getResources().getDisplayMetrics().density;
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
            lp.topMargin = (int) (50.0f * density);
            v.setLayoutParams(lp);
        }
    }


    /**
     * Collapses the banner to zero height and puts the grid back at the top.
     */
    void shrinkAdView(View v) {
        // Chosen view gridviw
        if (mAdView != null && v != null)    {
            ViewGroup.LayoutParams params = mAdView.getLayoutParams();
            params.height = 0;
            mAdView.setLayoutParams((RelativeLayout.LayoutParams) params);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
            lp.topMargin = 0;
            v.setLayoutParams(lp);
        }
    }


    /**
     * Static, so other screens can reach the billing client and product list without a
     * MainActivity reference.
     */
    public static DonateClient getDonateClient() {
        return mDonateClient;
    }

    public static List<SkuDetails> getPurchaseItems() {
        return mPurchaseItems;

    }

    /**
     * Holds the menu mode (0 for the normal menu, 1 for multi-select) and the item picked by a
     * long press.
     */
    private class SelectHelper {
        private int m_index;
        private Artikel m_artikel;
        private int m_menuType;

        public SelectHelper() {
            m_index = -1;
            m_artikel = null;
            m_menuType = 0;
        }
        boolean isSettings() { return (m_menuType == 0);}
        boolean isMultiSelect() {return (m_menuType == 1);}
        boolean hasSelection() { return (m_artikel != null);}
        public void setArtikel(Artikel art) { m_artikel = art;}
        public Artikel getArtikel() { return m_artikel;}
        /**
         * Goes back to the normal menu and refreshes every visible cell to clear its mark;
         * m_artikel is kept, so hasSelection stays true. findViewById here is the enclosing
         * activity's method, so the grid must already be laid out.
         */
        void setSettings(MainActivity act, View v) {
            m_index = -1;
            m_menuType = 0;
            act.invalidateOptionsMenu();
            final GridView gridview = (GridView) findViewById(R.id.gridview);
                for (int ii = 0; ii < gridview.getCount(); ii++) {
                    TikoImageAdapter ad = (TikoImageAdapter) gridview.getAdapter();
                    if (gridview.getChildAt(ii) != null)
                        ad.refresh(gridview.getChildAt(ii));
            }

        }
        /**
         * Switches to the multi-select menu; the menu rebuild inflates multi_select_bar.
         */
        void setMultiSelect(MainActivity act) {
            m_index = -1;
            m_menuType = 1;
            act.invalidateOptionsMenu();
        }
    }

}
