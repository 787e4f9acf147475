/*
 * Shows the templates of one group, loads them from the database in a background LoadList task,
 * and rebuilds the list adapter from the result on the UI thread. The group id, name, colour and
 * increment value come from intent extras in onCreate and drive every query, the title and the
 * new-tournament draw. Buttons, the options menu, the per-item dialogs reached through a broadcast
 * and the back key change the database and then call createList to reload. The public static flags
 * dataChanged and selectionContext carry state across calls: onResume reloads when dataChanged is
 * set, and selectionContext makes delete-all and back act on selected items only.
 */
package com.belrorio.randompicker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrorio.randompicker.adapter.ListTemplatesAdapter;
import com.belrorio.randompicker.dao.DBHelper;
import com.belrorio.randompicker.dao.GroupDAO;
import com.belrorio.randompicker.dao.ModelDAO;
import com.belrorio.randompicker.dao.TemplateDAO;
import com.belrorio.randompicker.model.Template;
import com.belrorio.randompicker.util.AdsHelper;
import com.belrorio.randompicker.util.Constants;
import com.belrorio.randompicker.util.Globals;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements ActivityDynamics, which requires releaseResources, and serves as the click listener
 * for the four buttons wired in initViews.
 */
public class ListTemplatesActivity extends AppCompatActivity implements ActivityDynamics, View.OnClickListener
{
	public static final String TAG = "ListTemplatesActivity";
	/**
	 * Read in onNewIntent, where any value other than -1 triggers a reload of the list.
	 */
	public static final String EXTRA_NEW_TEMPLATE = "extra_key_new_template";
	public static final String EXTRA_SELECTED_GROUP_ID = "extra_key_selected_group_id";
	public static final String EXTRA_SELECTED_GROUP_NAME = "extra_key_selected_group_name";
	public static final String EXTRA_SELECTED_GROUP_COLOR = "extra_key_selected_group_color";
	public static final String EXTRA_SELECTED_GROUP_INCREMENT_VALUE = "extra_key_selected_group_increment_value";
	public static final String EXTRA_NEW_TOURNAMENT = "extra_new_tournament";
	/**
	 * Key under which editTemplate passes the whole serialized Template to AddTemplateActivity.
	 */
	public static final String EXTRA_TEMPLATE = "template";
	/**
	 * Current template count, passed to the models, add and edit screens.
	 */
	public static final String EXTRA_LIST_SIZE = "extra_list_size";
	public static final String EXTRA_LIST_INDEX = "extra_list_index";
	public static final String EXTRA_LIST_POSITION = "extra_list_position";

	private Activity activity;
	Resources res;

	/**
	 * Static, so it is shared by every instance. onResume reloads the list while it is true, and
	 * LoadList.onPostExecute resets it to false.
	 */
	public static boolean dataChanged = false;
	/**
	 * While true, delete-all removes only the selected templates and back leaves selection mode
	 * instead of closing the screen. releaseSelectionContext is the only shown code that clears
	 * it.
	 */
	public static boolean selectionContext = false;

	/**
	 * Each LoadList run replaces this reference, so onPostExecute builds a new adapter rather than
	 * notifying the old one.
	 */
	private List<Template> mListTemplates = new ArrayList<Template>();
	private TemplateDAO mTemplateDao;
	private ModelDAO mModelDao;
	private GroupDAO mGroupDao;
	private ListTemplatesAdapter mAdapter;
	/**
	 * Stays -1 when no group id extra is given, and is passed to every group query, insert, update
	 * and delete.
	 */
	private long mGroupId = -1;
	private String mGroupName = "";
	private String mGroupColor = Constants.STYLE_DEFAULT;
	/**
	 * Number of templates newTournament places in the draw. It is also shown in the title.
	 */
	private int mGroupIncrementValue = 1;
	private boolean newTournament = false;
	/**
	 * Id of a template reported through onNewIntent, or -1 when none was reported.
	 */
	private long updatedTemplate = -1;

	private TextView tEmptyListTemplates;
	private ListView lTemplates;
	private View lEmptyListTemplates;
	private ImageButton bModels;
	private ImageButton bCancelText;
	private ImageButton bAddTemplate;
	private ImageButton bNewTournament;
	private AutoCompleteTextView eSetText;
	private ArrayAdapter<String> mModelsAdapter;
	private ProgressDialog pDialog;
	private Toolbar tTopBar;
	private BroadcastReceiver notificationReceiver;

	// Banner ad
	private FrameLayout adContainerView;
	private AdView mAdView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The receiver is registered before the layout is set, and releaseResources unregisters
		// it.
		super.onCreate(savedInstanceState);

		notificationReceiver = new Receiver();
		IntentFilter filter = new IntentFilter(Constants.BROADCAST_ACTION_TEMPLATE_EXTRA_OPTIONS);
		this.registerReceiver(notificationReceiver, filter);

		// initViews must run after setContentView, because it looks up the views in this layout.
		setContentView(R.layout.activity_list_templates);
		tTopBar = findViewById(R.id.tTopBar);
		setSupportActionBar(tTopBar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		activity = this;
		res = getResources();

		// Init views
		initViews();

		mAdapter = new ListTemplatesAdapter(activity, mListTemplates, mTemplateDao);
		lTemplates.setAdapter(mAdapter);

		// Instantiate DAO objects
		mTemplateDao = new TemplateDAO(this);
		mModelDao = new ModelDAO(this);
		mGroupDao = new GroupDAO(this);

		// Get extras data
		Bundle extras = getIntent().getExtras();

		// Check if extras is not null
		if (extras != null)
		{
			// Only the name is read without a default, so a missing name extra leaves mGroupName
			// as whatever getString returns.
			mGroupId = extras.getLong(EXTRA_SELECTED_GROUP_ID, -1);
			mGroupName = extras.getString(EXTRA_SELECTED_GROUP_NAME);
			mGroupColor = extras.getString(EXTRA_SELECTED_GROUP_COLOR, Constants.STYLE_DEFAULT);
			mGroupIncrementValue = extras.getInt(EXTRA_SELECTED_GROUP_INCREMENT_VALUE, 1);
			newTournament = extras.getBoolean(EXTRA_NEW_TOURNAMENT, false);
		}

		// init is true here because mListTemplates is still empty, so a requested draw first
		// reloads the group from the database.
		createList(newTournament, true);

		/** INITIALIZE ADS **/
		initAds(AdsHelper.isPersonalizedAds(activity));
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// Only EXTRA_NEW_TEMPLATE is read here. The group fields from the first intent stay as
		// they are.
		super.onNewIntent(intent);

		// get updated template
		Bundle extras = intent.getExtras();

		if (extras != null)
		{
			updatedTemplate = extras.getLong(EXTRA_NEW_TEMPLATE, -1);

			if (updatedTemplate != -1)
			{
				// Leaves selection mode before reloading, so the new list does not open with that
				// mode still on.
				releaseAdvancedContexts();
				createList();
			}
		}
	}

	/**
	 * Premium users return before the container is made visible, so no banner is added. Any
	 * exception during setup is printed and the ads are skipped.
	 */
	public void initAds(boolean personalizedAds)
	{
		// Disable on premium
		if (Globals.isPremiumUser(activity))
			return;

		try
		{
			// Initialize the Google Mobile Ads SDK.
			MobileAds.initialize(this, new OnInitializationCompleteListener() {
				@Override
				public void onInitializationComplete(InitializationStatus initializationStatus) {
				}
			});

			adContainerView = findViewById(R.id.ad_view_container);
			adContainerView.setVisibility(View.VISIBLE);

			// Since we're loading the banner based on the adContainerView size, we need to wait until this
			// view is laid out before we can get the width.
			adContainerView.post(new Runnable() {
						 @Override
						 public void run() {
							 // Runs on the UI thread after layout, once the container has a
							 // measured width.
							 loadBanner(personalizedAds);
						 }
					 });
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private void loadBanner(boolean personalizedAds)
	{
			// Creates a new AdView on each call. removeAllViews below keeps at most one banner in
			// the container.
			mAdView = new AdView(this);
			mAdView.setAdUnitId(res.getString(R.string.ads_templates_banner_id));

			adContainerView.removeAllViews();
			adContainerView.addView(mAdView);

			AdSize adSize = getAdSize();
			mAdView.setAdSize(adSize);

			// Start loading the ad in the background.
			mAdView.loadAd(AdsHelper.getAdRequest(personalizedAds));
	}

	/**
	 * Converts the display width from pixels to dp for the adaptive banner. For example, 1080 px
	 * at density 3.0 gives an adWidth of 360.
	 */
	private AdSize getAdSize() {
		// Determine the screen width (less decorations) to use for the ad width.
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float widthPixels = outMetrics.widthPixels;
		float density = outMetrics.density;

		int adWidth = (int) (widthPixels / density);

		// Get adaptive ad size and return for setting on the ad view.
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
				this, adWidth);
	}

	public void createList()
	{
		// Plain reload with no draw and no scroll target.
		new LoadList().execute();
	}

	public void createList(long selectTemplate)
	{
		// Reload that afterwards scrolls to the template with this id.
		new LoadList(selectTemplate).execute();
	}

	public void createList(boolean newTourney, boolean clear)
	{
		// Reload that runs newTournament first. clear decides whether the draw re-queries the
		// group or uses the list already in memory.
		new LoadList(newTourney, clear).execute();
	}

	/**
	 * Reuses one ProgressDialog, created on first show. Any exception, such as one thrown while
	 * the window is gone, is only printed.
	 */
	public void setProgressDialog(boolean displayed)
	{
		try
		{
			if (displayed)
			{
				if (pDialog == null)
					pDialog = new ProgressDialog(activity);

				pDialog.setMessage(res.getString(R.string.loading));
				pDialog.setIndeterminate(false);
				pDialog.setCancelable(false);
				pDialog.show();
			}
			else
				dismissProgressDialog();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void dismissProgressDialog()
	{
		try
		{
			// Dismisses only a dialog that exists and is showing, so calling it twice is harmless.
			if (pDialog != null && pDialog.isShowing())
				pDialog.dismiss();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v)
	{
		// The text is read once, before the switch, because both the cancel and add branches test
		// it.
		String templateName = eSetText.getText().toString();

		switch (v.getId())
		{
			case R.id.bModels:
				// The models screen opens only when at least one model exists. Otherwise a "no
				// data" toast is shown.
				if (mModelDao.getModelsCount() > 0)
				{
					// Put bundle arguments
					Bundle arguments = new Bundle();
					arguments.putLong(EXTRA_SELECTED_GROUP_ID, mGroupId);
					arguments.putString(EXTRA_SELECTED_GROUP_NAME, mGroupName);
					arguments.putString(EXTRA_SELECTED_GROUP_COLOR, mGroupColor);
					// Put extra arguments
					arguments.putInt(EXTRA_LIST_SIZE, mListTemplates != null ? mListTemplates.size() : 0);

					Globals.startGenericActivity(activity, arguments, Intent.FLAG_ACTIVITY_CLEAR_TOP, ListModelsActivity.class);
				}
				else
					Globals.showToastMessage(res.getString(R.string.no_data), activity);
				break;

			case R.id.bCancelText:
				// A first press clears any text. A press with no text hides the keyboard instead.
				if (Globals.isValidValue(templateName))
					eSetText.setText("");
				else
					Globals.hideKeyboard(activity, eSetText);
				break;

			case R.id.bAddTemplate:
				if (Globals.isValidValue(templateName))
				{
					// templateExists returns the matching id or -1. A name that already exists in
					// this group gets a toast and no database write.
					long templateId = mTemplateDao.templateExists(templateName, mGroupId);

					if (templateId != -1)
					{
						Toast.makeText(this, "\"" + templateName + "\" " +
												res.getString(R.string.template_already_exists),
								Toast.LENGTH_LONG).show();
						return;
					}

					// The new template takes the group colour and zeros for its numeric fields.
					// The same name is also stored as a model, which is the source
					// afterTextChanged queries for suggestions.
					Template template = mTemplateDao.createTemplate(templateName, "", mGroupColor, 0, 0, 0, "", mGroupId);
					mModelDao.createNewModel(templateName, "", 1);

					releaseAdvancedContexts();
					// Passing the new id makes LoadList scroll to the new row once loading ends.
					createList(template.getId());
					eSetText.setText("");
				}
				else
				{
					// With no text, the field takes focus and the keyboard opens, so the user can
					// type a name.
					eSetText.requestFocus();
					Globals.showKeyboard(activity, eSetText);
				}
				break;

			case R.id.bNewTournament:
				releaseAdvancedContexts();
				// clear is false, so the draw uses the templates already in mListTemplates without
				// querying again.
				createList(true, false);
				break;
			default:
				break;
		}
	}

	/**
	 * Sets the flag on one item and then scans for any selected item. For example, with two items
	 * selected, clearing one keeps selection mode, and clearing the last one leaves it.
	 */
	private void onSelectionStatusChanged(int position, boolean value)
	{
		mListTemplates.get(position).setSelected(value);
		boolean selection = false;

		for (Template template : mListTemplates)
		{
			if (template.isSelected())
			{
				selection = true;
				break;
			}
		}

		if (!selection)
			releaseSelectionContext();

		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		releaseResources();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed here, so the system default (finishing the activity)
		// runs only through onKeyDownAction.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onKeyDownAction();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onKeyDownAction() {
		// In selection mode, back only leaves the mode and redraws. Outside it, back closes the
		// screen.
		if (selectionContext) {
			releaseAdvancedContexts();
			refreshList();

			if (mAdapter != null)
				mAdapter.notifyDataSetChanged();
		} else
			finish();
	}

	private void initViews()
	{
		lTemplates = findViewById(R.id.lTemplates);
		tEmptyListTemplates = findViewById(R.id.tEmptyListTemplates);
		lEmptyListTemplates = findViewById(R.id.lEmptyListTemplates);

		bModels = findViewById(R.id.bModels);
		bModels.setOnClickListener(this);

		bCancelText = findViewById(R.id.bCancelText);
		bCancelText.setOnClickListener(this);

		bAddTemplate = findViewById(R.id.bAddTemplate);
		bAddTemplate.setOnClickListener(this);

		bNewTournament = findViewById(R.id.bNewTournament);
		bNewTournament.setOnClickListener(this);

		eSetText = findViewById(R.id.eSetText);
		eSetText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Skips the model query for empty or invalid text.
				if (!Globals.isValidValue(s.toString()))
					return;

				String[] suggestions = mModelDao.getAllModelsSuggestions(s.toString());

				if (!Globals.isValidValue(suggestions))
					return;

				// Builds a new dropdown adapter on every valid text change, holding the model
				// names that match the typed text.
				mModelsAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_dropdown_item_1line, suggestions);
				mModelsAdapter.notifyDataSetChanged();
				eSetText.setAdapter(mModelsAdapter);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Call super method
		super.onCreateOptionsMenu(menu);

		// Inflate menu
		getMenuInflater().inflate(R.menu.menu_list_templates, menu);
		return true;
	}

	/**
	 * Implements menu options functions
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		String title;
		String message;
		Bundle arguments = new Bundle();

		switch (item.getItemId())
		{
		case android.R.id.home:
			finish();
			break;
		case R.id.deleteAllTemplates:
			title = res.getString(R.string.delete_all);
			message = res.getString(R.string.delete_all_templates_confirmation);

			// check for selection context
			if (selectionContext)
			{
				title = res.getString(R.string.delete_selected);
				message = res.getString(R.string.delete_all_selected_templates_confirmation);
			}

			showDialogConfirmation(new Runnable() {
				@Override
				public void run() {
					deleteAllTemplates();
				}
			}, title, message);
			break;
		case R.id.refreshTemplates:
			// Leaves selection mode and reloads from the database without a draw.
			releaseAdvancedContexts();
			createList();
			break;
		case R.id.resetAllTemplates:
			title = res.getString(R.string.reset_all);
			message = res.getString(R.string.reset_all_templates_confirmation);
			showDialogConfirmation(new Runnable() {
				@Override
				public void run() {
					resetAllTemplates();
				}
			}, title, message);
			break;
		case R.id.addTemplate:

			// Put bundle arguments
			arguments.putLong(EXTRA_SELECTED_GROUP_ID, mGroupId);
			arguments.putString(EXTRA_SELECTED_GROUP_NAME, mGroupName);
			arguments.putString(EXTRA_SELECTED_GROUP_COLOR, mGroupColor);
			// Put extra arguments
			arguments.putInt(EXTRA_LIST_SIZE, mListTemplates != null ? mListTemplates.size() : 0);

			Globals.startGenericActivity(activity, arguments, Intent.FLAG_ACTIVITY_CLEAR_TOP, AddTemplateActivity.class);
			break;
		default:
			break;
		}

		return false;
	}

	public void startPremiumActivity()
	{
		Bundle bundle = new Bundle();
		bundle.putString(PremiumActivity.EXTRA_PREMIUM_TITLE, res.getString(R.string.unlimited_services));
		bundle.putString(PremiumActivity.EXTRA_PREMIUM_MESSAGE, res.getString(R.string.unlimited_templates_detail));

		// Opens the premium screen with the unlimited-templates title and message, using
		// FLAG_ACTIVITY_NEW_TASK.
		Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_NEW_TASK, PremiumActivity.class);
	}

	/**
	 * The constructor chosen sets the behaviour: a template id to scroll to afterwards, or a draw
	 * to run (and whether it re-queries the group first) before loading.
	 */
	class LoadList extends AsyncTask<Long, String, String>
	{
		/**
		 * -1 means no row is scrolled to after loading.
		 */
		long selection = -1;
		boolean newTournament = false;
		boolean init = false;

		public LoadList()
		{
		}

		public LoadList(long select)
		{
			this.selection = select;
		}

		public LoadList(boolean newTourney, boolean init)
		{
			this.newTournament = newTourney;
			this.init = init;
		}

		/**
		 * Before starting background thread
		 * Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// The dialog cannot be cancelled, so the user cannot act on the list while it is
			// reloading.
			setProgressDialog(true);
		}

		/**
		 * Loads the templates of the group from the database
		 * */
		@Override
		protected String doInBackground(Long... args)
		{
			// The draw runs before the query, so the list that is loaded already holds the new
			// team ids and positions.
			try
			{
				// check if new tourney
				if (newTournament)
					newTournament(init);

				// Initialize templates list, leaving the shown adapter's list untouched
				mListTemplates = new ArrayList<Template>();
				// Get all templates of the group
				mListTemplates = mTemplateDao.getTemplatesOfGroup(mGroupId);
			}
			catch (Exception e)
			{
				// Errors are only printed. Because the field was reset to an empty list first, a
				// failed query leaves the screen in its empty state.
				e.printStackTrace();
			}

			return null;
		}

		/**
		 * After completing background task
		 * Dismiss the progress dialog
		 * **/
		@Override
		protected void onPostExecute(String result)
		{
			// Creating adapter for templates list view
			mAdapter = new ListTemplatesAdapter(activity, mListTemplates, mTemplateDao);

			// Updating templates list view
			lTemplates.setAdapter(mAdapter);
			// Switches between the list and the empty view, and updates the title.
			refreshList();
			// Resets dataChanged flag
			dataChanged = false;

			// Linear search for the requested id. For example, if id 42 sits at index 3, the list
			// scrolls to row 3. With no match, the scroll position is left unchanged.
			if (mAdapter != null && selection != -1)
				for (int i = 0; i < mListTemplates.size(); i++)
					if (mListTemplates.get(i).getId() == selection)
					{
						lTemplates.setSelection(i);
						break;
					}

			// Dismiss progress dialog
			setProgressDialog(false);
		}
	}

	public void refreshList()
	{
		// A null or empty list shows the empty layout and hides the ListView. Otherwise the
		// reverse.
		boolean shouldShow = mListTemplates == null || mListTemplates.isEmpty();
		lEmptyListTemplates.setVisibility(shouldShow ? View.VISIBLE: View.GONE);
		lTemplates.setVisibility(shouldShow ? View.GONE: View.VISIBLE);

		setActivityTitle();
	}

	private void setActivityTitle()
	{
		// For example, the group "Football" with an increment value of 2 gives the title "Football
		// (2)".
		String title = mGroupName + " (" + mGroupIncrementValue + ")";
		activity.setTitle(title);
	}

	private void showItemOptionsSelector(final Template clickedTemplate, final int position)
	{
		// A team id of -1 marks a template that is outside the current draw, so the Reset option
		// is offered only for drawn templates.
		if (clickedTemplate.getTeamId() == -1)
			showEditDeleteSelector(clickedTemplate, position);
		else
			showEditResetDeleteSelector(clickedTemplate, position);
	}

	private void showEditDeleteSelector(final Template clickedTemplate, final int index)
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		// Setting Dialog Title
		alertDialog.setTitle(clickedTemplate.getName());
		String items[] = new String[] {res.getString(R.string.edit),
									   res.getString(R.string.delete)};
		
		alertDialog.setItems(items, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// which is the item's index in items, so the order of the array and of the cases
				// must match.
				switch (which)
				{
				case 0:
					editTemplate(clickedTemplate);
					break;
				case 1:
					showDialogConfirmation(new Runnable() {
						@Override
						public void run() {
							deleteTemplate(clickedTemplate);
						}
					}, res.getString(R.string.delete), clickedTemplate.getName());
					break;
				default:
					break;
				}
			}
		});

		AlertDialog alert = alertDialog.create();
		alert.show();
	}

	private void showEditResetDeleteSelector(final Template clickedTemplate, final int index)
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		// Setting Dialog Title
		alertDialog.setTitle(clickedTemplate.getName());
		String items[] = new String[] {res.getString(R.string.edit),
									   res.getString(R.string.reset),
									   res.getString(R.string.delete)};

		alertDialog.setItems(items, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The three indices follow the edit, reset, delete order of items.
				switch (which)
				{
				case 0:
					editTemplate(clickedTemplate);
					break;
				case 1:
					resetTemplate(clickedTemplate);
					break;
				case 2:
					showDialogConfirmation(new Runnable() {
						@Override
						public void run() {
							deleteTemplate(clickedTemplate);
						}
					}, res.getString(R.string.delete), clickedTemplate.getName());
					break;
				default:
					break;
				}
			}
		});

		AlertDialog alert = alertDialog.create();
		alert.show();
	}

	private void resetTemplate(Template template)
	{
		try
		{
			// Sets team id -1 and index 0, the same values newTournament gives to templates beyond
			// the increment count. It then reloads.
			mTemplateDao.updateTemplate(-1, template.getId(), DBHelper.COLUMN_TEMPLATE_TEAM_ID);
			mTemplateDao.updateTemplate(0, template.getId(), DBHelper.COLUMN_TEMPLATE_INDEX);
			
			releaseAdvancedContexts();
			createList();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void editTemplate(Template template)
	{
		// Put bundle arguments
		Bundle arguments = new Bundle();
		arguments.putSerializable(EXTRA_TEMPLATE, template);

		// Takes the group from the template itself rather than from this screen's fields. No
		// colour extra is passed.
		arguments.putLong(EXTRA_SELECTED_GROUP_ID, template.getGroup().getId());
		arguments.putString(EXTRA_SELECTED_GROUP_NAME, template.getGroup().getName());
		// Put extra arguments
		arguments.putInt(EXTRA_LIST_SIZE, mListTemplates != null ? mListTemplates.size() : 0);

		Globals.startGenericActivity(activity, arguments, Intent.FLAG_ACTIVITY_NEW_TASK, AddTemplateActivity.class);
	}

	private void resetAllTemplates()
	{
		if (mTemplateDao != null)
		{
			// Group-wide form of resetTemplate, applied in the database before a reload.
			mTemplateDao.updateAllTemplates(-1, DBHelper.COLUMN_TEMPLATE_TEAM_ID, mGroupId);
			mTemplateDao.updateAllTemplates(0, DBHelper.COLUMN_TEMPLATE_INDEX, mGroupId);

			releaseAdvancedContexts();
			createList();
		}
	}

	private void deleteTemplate(Template template)
	{
		if (mTemplateDao != null)
		{
			// Deletes the row, then updates the list in memory instead of reloading. remove relies
			// on how Template defines equality.
			mTemplateDao.deleteTemplate(template);
			mListTemplates.remove(template);
			refreshList();
			mAdapter.setItems(mListTemplates);

			// release advanced contexts when at most one template is left
			if (mListTemplates == null || mListTemplates.size() <= 1)
				releaseAdvancedContexts();

			if (mAdapter != null)
				mAdapter.notifyDataSetChanged();

			Toast.makeText(this, R.string.template_deleted_successfully, Toast.LENGTH_SHORT).show();
		}
	}

	private void selectTemplate(int position)
	{
		// Checking for context selection mode
		if (selectionContext)
		{
			boolean value =	!mAdapter.getItem(position).isSelected();
			// selectionContext is already true inside this branch, so the assignment leaves it
			// unchanged.
			selectionContext = true;

			// Selection is not changed here. The toggled value and position are sent as a
			// broadcast.
			Intent intent = new Intent();
			intent.setAction(Constants.BROADCAST_ACTION_SELECTION_STATUS_CHANGED);
			intent.putExtra("SELECTION_STATUS", value);
			intent.putExtra("POSITION", position);
			sendBroadcast(intent);
		}
	}

	private void deleteAllTemplates()
	{
		// Does nothing for an empty list, so no toast appears.
		if (mListTemplates == null || mListTemplates.isEmpty())
			return;

		if (selectionContext)
		{
			// Each selected template is deleted one by one, and the list is then reloaded from the
			// database.
			for (Template template : mListTemplates)
				if (template.isSelected())
					mTemplateDao.deleteTemplate(template);

			createList();
		}
		else
		{
			// Without selection, one group-wide delete runs and the list is cleared in place, with
			// no reload.
			mTemplateDao.deleteAllTemplates(mGroupId);
			mListTemplates.clear();
			refreshList();
			mAdapter.setItems(mListTemplates);
		}

		// Selection mode ends in both branches.
		releaseAdvancedContexts();

		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
		
		Toast.makeText(this, R.string.templates_deleted_successfully, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Stop keeping the screen on
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (mAdView != null)
			mAdView.pause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Keep the screen on while visible
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Check if model data changed and reload the list if so
		if (dataChanged)
		{
			releaseAdvancedContexts();
			createList();
		}

		if (mAdView != null)
			mAdView.resume();
	}

	@Override
	public void releaseResources()
	{
		dismissProgressDialog();
		releaseAdvancedContexts();

		try
		{
			unregisterReceiver(notificationReceiver);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (mAdView != null)
			mAdView.destroy();

		// Close database
		mTemplateDao.close();
		mModelDao.close();
		mGroupDao.close();
	}

	public void releaseAdvancedContexts()
	{
		// Selection mode is the only context this releases.
		releaseSelectionContext();
	}

	public void releaseSelectionContext()
	{
		selectionContext = false;
	}

	/**
	 * The action runs only on the positive button, and the neutral button serves as "no". Both
	 * buttons close the dialog.
	 */
	private void showDialogConfirmation(final Runnable action, String title, String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);

		// Yes button clicked
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (action != null)
					action.run();

				dialog.dismiss();
			}
		});

		// No button clicked (do nothing)
		builder.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});

		// Create the alert dialog
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void newTournament(boolean init)
	{
		try
		{
			// With init set, the group is re-queried first. The first launch needs this because
			// the list is still empty.
			if (init)
			{
				mListTemplates = new ArrayList<Template>();
				mListTemplates = mTemplateDao.getTemplatesOfGroup(mGroupId);
			}

			// A null or empty list leaves the database untouched.
			if (!Globals.isValidValue(mListTemplates))
				return;

			int size = mListTemplates.size();
			// Works on a copy and removes each picked template, so every template is updated once
			// and mListTemplates keeps its order.
			List<Template> localList = new ArrayList<Template>(mListTemplates);
			int count = 0;
			long teamId = 0;

			// Randomly place the first mGroupIncrementValue templates, reset the rest
			for (int i = 0; i < size; i++)
			{
				long position = i;

				// Once count reaches the increment value, every later pick gets team -1 and index
				// 0. For example, with 5 templates and an increment of 2, two random templates get
				// team 0 with indices 0 and 1, and the other three are reset.
				if (count >= mGroupIncrementValue)
				{
					teamId = -1;
					position = 0;
				}

				// Passes 0 and the last index of the remaining copy, so the pick is drawn from
				// templates not yet placed.
				int random = Globals.getRandomNumber(0, localList.size() - 1);
				mTemplateDao.updateTemplate(teamId, localList.get(random).getId(), DBHelper.COLUMN_TEMPLATE_TEAM_ID);
				mTemplateDao.updateTemplate(position, localList.get(random).getId(), DBHelper.COLUMN_TEMPLATE_INDEX);
				localList.remove(random);
				count++;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Handles the extra-options broadcast registered in onCreate, which carries the adapter
	 * position of the tapped row.
	 */
	private class Receiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				String action = intent.getAction();
				Template template = null;
				int position = -1;

				// check if data was sent
				Bundle extras = intent.getExtras();
				if (extras != null)
				{
					// A missing POSITION extra, or -1, leaves the template null and the position
					// -1.
					position = extras.getInt("POSITION", -1);
					if (position != -1)
						template = mAdapter.getItem(position);
				}

				switch(action)
				{
					case Constants.BROADCAST_ACTION_TEMPLATE_EXTRA_OPTIONS:
						// Display menu
						showItemOptionsSelector(template, position);
						break;
					default:
						break;
				}
			}
			catch (Exception e)
			{
				// Any failure while the options dialog is being built is only printed.
				e.printStackTrace();
			}
		}
	}
}
