/*
 * Provides the screen that creates a model, or edits the model passed in the launching intent,
 * holding only a name and a description. Edits set the static dataChanged flag, which Back and the
 * toolbar up button check before leaving without saving. Saving runs validate to copy the fields
 * into currentName and currentDescription. createNewModel or updateExistingModel then writes them
 * through ModelDAO, hides the keyboard and returns to ListModelsActivity with the model's id. The
 * DAO is opened in onCreate and closed from onDestroy through releaseResources.
 */
package com.belrorio.randompicker;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrorio.randompicker.dao.ModelDAO;
import com.belrorio.randompicker.model.Model;
import com.belrorio.randompicker.util.Globals;

public class AddModelActivity extends AppCompatActivity implements ActivityDynamics {

	public static final String TAG = "AddModelActivity";

	/**
	 * Created before the views and the intent are read. It is closed in releaseResources.
	 */
	private ModelDAO mModelDao;
	private Activity activity;
	/**
	 * Null means a new model is being created. This keeps newModel true and sends the save menu
	 * item straight to addModel.
	 */
	private Model mModel;

	private Toolbar tTopBar;

	private EditText eName;
	private EditText eDescription;

	// Current vars
	private String currentName = "";
	/**
	 * These are filled only by a successful validate, which blanks them first. createNewModel and
	 * updateExistingModel read them, so those methods must run after validate.
	 */
	private String currentDescription = "";

	/**
	 * Static, so its value carries over between instances of this screen. That is why onCreate
	 * resets it before filling the fields.
	 */
	public static boolean dataChanged = false;

	/**
	 * Stays -1 while creating. validate compares against it so an edited model may keep its own
	 * name.
	 */
	private long mModelId = -1;

	private long mListIndex;

	private int mListSize;

	boolean newModel = true;

	Resources res;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_model);

		tTopBar = findViewById(R.id.tTopBar);
		setSupportActionBar(tTopBar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		activity = this;
		res = getResources();

		mModelDao = new ModelDAO(this);

		initViews();

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			this.mModel = (Model) intent.getSerializableExtra(ListModelsActivity.EXTRA_MODEL);
		}

		// The flag is reset before the fields are filled. The listeners are attached only at the
		// end of onCreate, so loading an existing model does not count as a change.
		dataChanged = false;

		if (this.mModel != null) {
			activity.setTitle(res.getString(R.string.edit_model));
			mModelId = mModel.getId();
			eName.setText(mModel.getName());
			eDescription.setText(mModel.getDescription());

			// When editing, the keyboard stays hidden on open because the fields are already
			// filled.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			newModel = false;
		} else {
			activity.setTitle(res.getString(R.string.add_new_model));
		}

		setListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void setListeners() {
		eName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				dataChanged = true;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		eDescription.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				dataChanged = true;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		releaseResources();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes Back, so the unsaved-change check runs instead of the default
		// finish.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			onKeyDownAction();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Shared by Back and the toolbar up button. It finishes at once when nothing changed;
	 * otherwise it asks, with wording that differs for a new model and an edited one.
	 */
	public void onKeyDownAction() {
		if (dataChanged) {
			if (newModel) {
				showExitDialogConfirmation(res.getString(R.string.wizard_exit));
			} else {
				showExitDialogConfirmation(res.getString(R.string.service_changed_exit));
			}
		} else {
			finish();
		}
	}

	private void showExitDialogConfirmation(String message) {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle(res.getString(R.string.exit));
		ab.setMessage(message);
		// Yes discards the edits and closes the screen. No only dismisses the dialog.
		ab.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		ab.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
		});
		AlertDialog dialog = ab.create();
		dialog.show();
	}

	private void initViews() {
		eName = findViewById(R.id.eName);
		eDescription = findViewById(R.id.eDescription);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_add_model, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onKeyDownAction();
				break;
			case R.id.saveModel:
				// When editing, the user chooses between updating in place and saving as a new
				// model. When creating, newModel is still true here.
				if (mModel != null) {
					showConfirmation(Globals.getStringFromResources(R.string.save, activity));
				} else {
					addModel(newModel);
				}
				break;
			default:
				break;
		}
		return false;
	}

	/**
	 * Returns true and fills currentName and currentDescription only when the name is non-empty
	 * and not used by another model.
	 */
	private boolean validate(boolean isNew) {
		currentName = "";
		currentDescription = "";

		Editable name = eName.getText();
		Editable description  = eDescription.getText();

		if (TextUtils.isEmpty(name)) {
			Toast.makeText(this, R.string.empty_fields_message, Toast.LENGTH_LONG).show();
			return false;
		}

		// modelExists gives a matching model's id or -1. For a new model, any match fails. When
		// editing model 7 and keeping its name, the call returns 7, which equals mModelId, so it
		// passes.
		long g = mModelDao.modelExists(name.toString());
		if ((isNew && g != -1) || (!isNew && g != -1 && g != mModelId)) {
			Toast.makeText(this, "\"" + name.toString() + "\" " + res.getString(R.string.model_already_exists), Toast.LENGTH_LONG).show();
			return false;
		}

		currentName = name.toString();
		currentDescription = description.toString();

		return true;
	}

	private void addModel(boolean isNew) {
		try {

			if (!validate(isNew)) return;

			// Reached only after validate has filled the current values. Exceptions from either
			// step are only printed, and the screen stays open.
			createNewModel();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void createNewModel() {

		// The two trailing arguments are fixed at 0 and 0L for every new model.
		Model createdModel = mModelDao.createModel(currentName, currentDescription, 0, 0L);

		Bundle bundle = new Bundle();
		bundle.putLong(ListModelsActivity.EXTRA_NEW_MODEL, createdModel.getId());
		// The keyboard is hidden before leaving so it does not stay open over the list screen.
		Globals.hideKeyboard(activity, eName);
		Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_CLEAR_TOP, ListModelsActivity.class);

		finish();
	}

	private void updateModel() {
		try {

			if (!validate(newModel)) return;

			updateExistingModel();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void updateExistingModel() {
		// mModelId selects the row that receives the validated name and description.
		mModelDao.updateModel(currentName, currentDescription, mModelId);

		Bundle bundle = new Bundle();
		bundle.putLong(ListModelsActivity.EXTRA_NEW_MODEL, mModelId);
		Globals.hideKeyboard(activity, eName);
		Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_CLEAR_TOP, ListModelsActivity.class);

		finish();
	}

	/**
	 * Choice 0 updates the edited model in place. Choice 1 saves the form as a new model through
	 * addModel(true), so the name must differ from every existing model, including the one being
	 * edited.
	 */
	public void showConfirmation(String title) {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle(title);
		ab.setItems(new CharSequence[]{
			Globals.getStringFromResources(R.string.update, activity),
			Globals.getStringFromResources(R.string.add_new_model, activity)
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0:
						updateModel();
						break;
					case 1:
						addModel(true);
						break;
					default:
						break;
				}
			}
		});
		ab.show();
	}

	@Override
	public void releaseResources() {
		// Called from onDestroy so the DAO's connection is closed with the screen.
		mModelDao.close();
	}
}
