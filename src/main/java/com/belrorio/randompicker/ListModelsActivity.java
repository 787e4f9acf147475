package com.belrorio.randompicker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrorio.randompicker.adapter.ListModelsAdapter;
import com.belrorio.randompicker.dao.ModelDAO;
import com.belrorio.randompicker.dao.TemplateDAO;
import com.belrorio.randompicker.model.Model;
import com.belrorio.randompicker.util.AdsHelper;
import com.belrorio.randompicker.util.Constants;
import com.belrorio.randompicker.util.Globals;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.List;

public class ListModelsActivity extends AppCompatActivity implements ActivityDynamics, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnClickListener {

	public static final String TAG = ListModelsActivity.class.getSimpleName(), EXTRA_MODEL = "model", EXTRA_NEW_MODEL = "extra_key_new_model";
	private Activity activity;
	private ListView lModels;
	private TextView tEmptyListModels;
	private ModelDAO mModelDao;
	private TemplateDAO mTemplateDao;
	private List<Model> mListModels = new ArrayList<>();
	private long updatedModel = -1, mGroupId = -1, mListIndex;
	private String mGroupName = "", mGroupColor = Constants.STYLE_DEFAULT;
	private View lEmptyListModels;
	private ListModelsAdapter mAdapter;
	private boolean fullList = true;
	private Toolbar tTopBar;
	private ImageButton bCancelText, bSearchModel;
	private EditText eSetText;
	private int mListSize;
	Resources res;
	private ProgressDialog pDialog;

	//Ads resources
	private AdView mAdView;
	private FrameLayout adContainerView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_models);

		//Set the top bar
		tTopBar = findViewById(R.id.tTopBar);
		setSupportActionBar(tTopBar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		//Assign the activity to the generic variable
		activity = this;

		//Load the resources
		res = getResources();

		//Assign the elements of the layout
		initViews();

		//Create the Adapter
		mAdapter = new ListModelsAdapter(activity, mListModels);
		lModels.setAdapter(mAdapter);

		mTemplateDao = new TemplateDAO(this);
		mModelDao = new ModelDAO(this);

		//Get the extras values
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// When no extras arrive, the -1 group id and the defaults set on the fields stay in
			// place.
			mGroupId = extras.getLong(ListTemplatesActivity.EXTRA_SELECTED_GROUP_ID, -1);
			mGroupName = extras.getString(ListTemplatesActivity.EXTRA_SELECTED_GROUP_NAME, "");
			mGroupColor = extras.getString(ListTemplatesActivity.EXTRA_SELECTED_GROUP_COLOR, Constants.STYLE_DEFAULT);
			mListSize = extras.getInt(ListTemplatesActivity.EXTRA_LIST_SIZE, 0);
			mListIndex = extras.getLong(ListTemplatesActivity.EXTRA_LIST_INDEX, 0);
		}

		//Load the list of models
		createList(null);

		//Load the ads
		initAds(AdsHelper.isPersonalizedAds(activity));
	}

	/**
	 * Handles a new intent delivered to the running activity
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		Bundle extras = intent.getExtras();
		if (extras != null) {
			//Get the updated model
			updatedModel = extras.getLong(EXTRA_NEW_MODEL, -1);

			//Refresh the list if the model was updated
			if (updatedModel != -1) {
				createList(null);
			}
		}
	}

	//<editor-fold desc="Ads Management">

	public void initAds(boolean isPersonalizedAds) {

		//Check if the user has the Premium version to hide the ads
		if(Globals.isPremiumUser(activity)) return;

		try {
			//Initialize the Google Mobile Ads SDK
			MobileAds.initialize(this, new OnInitializationCompleteListener() {
				@Override
				public void onInitializationComplete(InitializationStatus initializationStatus) {
				}
			});

			//Assign the Adaptive Banner layout to the ad
			adContainerView = findViewById(R.id.ad_view_container);
			adContainerView.setVisibility(View.VISIBLE);
			// Posting defers the banner load until after the current onCreate pass, when the
			// container is attached.
			adContainerView.post(new Runnable() {
				@Override
				public void run() {
					loadBanner(isPersonalizedAds);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadBanner(boolean isPersonalizedAds) {

		mAdView = new AdView(this);

		//Assign the ad unit id
		mAdView.setAdUnitId(res.getString(R.string.ads_models_banner_id));

		//Assign the ad banner the size according to the current orientation
		adContainerView.removeAllViews();
		adContainerView.addView(mAdView);
		AdSize adSize = getAdSize();
		mAdView.setAdSize(adSize);

		//Load the ad
		AdRequest adRequest = AdsHelper.getAdRequest(isPersonalizedAds);
		mAdView.loadAd(adRequest);
	}

	private AdSize getAdSize() {
		//Determine the screen width to use for the ad width.
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		float widthPixels = outMetrics.widthPixels;
		float density = outMetrics.density;
		// The adaptive size needs dp, not pixels: 1080 px at density 3.0 gives 360 dp.
		int adWidth = (int) (widthPixels / density);

		//Return the AdSize object with selected size
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
	}

	//</editor-fold>

	public void createList(String filter) {
		new LoadList(filter).execute();
	}

	@Override
	public void onClick(View v) {

		//Retrieve the text for the listener event
		String mText = eSetText.getText().toString();

		//Process the selected view
		int viewId = v.getId();
		// The first tap on cancel only empties a non-empty search box; a tap with an empty box
		// reloads the full list and hides the keyboard.
		if (viewId == R.id.bCancelText) {
			//Check if the user is searching
			if (Globals.isValidValue(mText)) {
				//Clean the search text box
				eSetText.setText("");
			} else {
				createList(null);
				Globals.hideKeyboard(activity, eSetText);
			}
		} else if (viewId == R.id.bSearchModel) {
			//Check if the current text is not empty or null
			if (Globals.isValidValue(mText)) {
				//Filter the list
				createList(mText);
			} else {
				//Focus the search box
				eSetText.requestFocus();
				//Display the keyboard
				Globals.showKeyboard(activity, eSetText);
			}
		}
	}

	/**
	 * Load the progress dialog
	 *
	 * @param show shows the progress dialog, otherwise hides it
	 */
	public void setProgressDialog(boolean show) {
		try {

			//Check if the method received is to show the progress bar
			if (show) {

				//Create the progress bar if it does not exist yet
				if (pDialog == null) {
					// One dialog is created once and reused for every later load.
					pDialog = new ProgressDialog(activity);
				}

				//Set the content of the progress dialog
				pDialog.setMessage("Loading...");
				pDialog.setIndeterminate(false);
				pDialog.setCancelable(false);

				//Display the progress bar
				pDialog.show();

			} else {
				dismissProgressDialog();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void dismissProgressDialog() {
		try {
			//Hide the progress bar
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		//Release resources
		releaseResources();
	}

	@Override
	public boolean onKeyDown(int key, KeyEvent evt) {
		// Back is consumed here, so the system never closes the activity on its own.
		if (key == KeyEvent.KEYCODE_BACK) {
			onKeyDownAction();
			return true;
		}
		return super.onKeyDown(key, evt);
	}

	public void onKeyDownAction() {
		// Back first leaves a filtered view by reloading the full list and clearing the search
		// box; only an unfiltered view closes the activity.
		if (!fullList) {
			createList(null);
			eSetText.setText("");
		} else {
			finish();
		}
	}

	/**
	 * Assigns the view elements
     */
	private void initViews() {
		lModels = findViewById(R.id.lModels);
		tEmptyListModels = findViewById(R.id.tEmptyListModels);
		lEmptyListModels = findViewById(R.id.lEmptyListModels);

		//Assign the list events
		lModels.setOnItemClickListener(this);
		lModels.setOnItemLongClickListener(this);

		//Load the searchbar buttons
		bCancelText = findViewById(R.id.bCancelText);
		bCancelText.setOnClickListener(this);

		bSearchModel = findViewById(R.id.bSearchModel);
		bSearchModel.setOnClickListener(this);

		eSetText = findViewById(R.id.eSetText);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_list_models, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		Bundle args = new Bundle();

		int viewId = item.getItemId();
		if (viewId == android.R.id.home) {
			finish();
		} else if (viewId == R.id.deleteAllModels) {
			showDialogConfirmation(new Runnable(){
				@Override
				public void run() {
					deleteAllModels();
				}
			}, res.getString(R.string.delete_all), res.getString(R.string.delete_all_models_confirmation));
		} else if (viewId == R.id.addModel) {
			Globals.startGenericActivity(activity, args, Intent.FLAG_ACTIVITY_CLEAR_TOP, AddModelActivity.class);
		} else if (viewId == R.id.refreshModels) {
			eSetText.setText("");
			Globals.hideKeyboard(activity, eSetText);
			createList(null);
		}
		// Always false, even for items handled above.
		return false;
	}

	/**
	 * Checks if the list is empty to show a prompt
     */
	public void refreshList() {
		// An empty or null list shows the empty prompt instead of the list view.
		boolean emptyList = (mListModels == null || mListModels.isEmpty());
		lEmptyListModels.setVisibility(emptyList ? View.VISIBLE : View.GONE);
		lModels.setVisibility(emptyList ? View.GONE : View.VISIBLE);
	}

	public void restoreFullListContext() {
		// This only ever sets fullList back to true, and only once no stored models remain, so
		// back then closes instead of reloading.
		if (mModelDao.getModelsCount() <= 0) {
			fullList = true;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
		Model selected = mAdapter.getItem(position);
		String name = selected.getName();
		int counter;

		//Check that the text of the template is not null with spaces
		if (!Globals.isValidValue(name)) {
			return;
		}

		//Check that the item does not exist in the current list
		long id = mTemplateDao.templateExists(name, mGroupId);
		// -1 means no template with this name exists in the group yet; tapping a model already in
		// the group adds nothing and leaves its counter alone.
		if (id != -1) {
			return;
		}

		//Create the template and add it to the current group
		mTemplateDao.createTemplate(name, "", mGroupColor, 0, 0, 0L, "", mGroupId);

		//Update the counter of uses of the model
		counter = selected.getCounter() + 1;
		mModelDao.updateModel(counter, selected.getId());

		//Assign the updated model
		mAdapter.getItem(position).setCounter(counter);

		//Flag to refresh the current group
		ListTemplatesActivity.dataChanged = true;

		//Assign the mark item
		mAdapter.getItem(position).setAdded(true);

		//Refresh the list
		mAdapter.notifyDataSetChanged();

		//Display the confirmation message
		Globals.showToastMessage(res.getString(R.string.added_to) + " " + mGroupName, activity);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long rowId) {
		final Model clickedModel = mAdapter.getItem(position);
		showDialogConfirmation(new Runnable(){
			@Override
			public void run() {
				deleteModel(clickedModel);
			}
		}, res.getString(R.string.delete), clickedModel.getName());
		return true;
	}

	private void deleteModel(Model model) {
		if (mModelDao != null) {
			mModelDao.deleteModel(model);
			// This removes the same object taken from the adapter, so the shown list drops exactly
			// the deleted row.
			mListModels.remove(model);
			refreshList();
			restoreFullListContext();
			mAdapter.setItems(mListModels);
			mAdapter.notifyDataSetChanged();
			Toast.makeText(this, R.string.model_deleted_successfully, Toast.LENGTH_SHORT).show();
		}
	}

	private void deleteAllModels() {
		if (mListModels != null && !mListModels.isEmpty()) {
			// The DAO call removes every stored model, even when the list shows only search
			// results; nothing happens when the shown list is empty.
			mModelDao.deleteAllModels();
			mListModels.clear();
			refreshList();
			restoreFullListContext();
			mAdapter.setItems(mListModels);
			mAdapter.notifyDataSetChanged();
			Toast.makeText(this, R.string.models_deleted_successfully, Toast.LENGTH_SHORT).show();
		}
	}

	/** Called when leaving the activity */
	@Override
	public void onPause() {
		super.onPause();
		if (mAdView != null) {
			mAdView.pause();
		}
	}

	/** Called when returning to the activity */
	@Override
	public void onResume() {
		super.onResume();
		if (mAdView != null) {
			mAdView.resume();
		}
	}

	@Override
	public void releaseResources() {
		dismissProgressDialog();
		//Destroy the ad
        if (mAdView != null) {
            mAdView.destroy();
        }
		// Both DAOs are closed here in onDestroy, so no DAO call may follow the activity's
		// destruction.
		mTemplateDao.close();

		mModelDao.close();
	}

	class LoadList extends AsyncTask<Long, String, String> {
		String keyword = null;

		public LoadList() {
		}

		public LoadList(String search) {
			keyword = search;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// This resets to the full-list state before loading; doInBackground sets it to false
			// only when a search keyword is given.
			fullList = true;
			setProgressDialog(true);
		}

		@Override
		protected String doInBackground(Long... args) {
			try {
				// A fresh list leaves the one the shown adapter was built on untouched until
				// onPostExecute replaces the adapter.
				mListModels = new ArrayList<Model>();

				if (Globals.isValidValue(keyword)) {
					mListModels = mModelDao.getAllModels(keyword);
					fullList = false;
				} else {
					mListModels = mModelDao.getAllModels();
					fullList = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return(null);
		}

		@Override
		protected void onPostExecute(String args) {
			// A new adapter is needed because doInBackground replaced mListModels with a different
			// list object.
			mAdapter = new ListModelsAdapter(activity, mListModels);
			lModels.setAdapter(mAdapter);
			refreshList();
			setProgressDialog(false);
		}
	}

	private void showDialogConfirmation(final Runnable action, String title, String body) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(title);
		alert.setMessage(body);
		alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (action != null) {
					// The action runs before the dialog is dismissed.
					action.run();
				}
				dialog.dismiss();
			}
		});
		alert.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alert.create().show();
	}
}
