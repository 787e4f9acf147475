/*
 * Provides the screen that creates a group, or edits the group passed in the launching intent,
 * with a name, a positive increment value, a description and a color picked from a row of
 * swatches. Text watchers and swatch taps set dataChanged, and Back and the toolbar up button
 * check it to decide whether to ask before leaving. Saving runs validate, which copies the fields
 * into the current* values. addGroup or updateGroup then hands those values to GroupDAO and
 * returns to ListGroupsActivity with the saved group's id. The DAO opened in onCreate is closed in
 * onDestroy through releaseResources.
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
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrorio.randompicker.dao.GroupDAO;
import com.belrorio.randompicker.model.Group;
import com.belrorio.randompicker.util.Constants;
import com.belrorio.randompicker.util.Globals;

public class AddGroupActivity extends AppCompatActivity implements ActivityDynamics, View.OnClickListener {

	public static final String TAG = "AddGroupActivity";

	/**
	 * Opened in onCreate and closed by releaseResources. validate, addGroup and updateGroup all go
	 * through it.
	 */
	private GroupDAO mGroupDao;
	private Activity activity;
	/**
	 * The group being edited, read from the intent. Null means a new group is being created, which
	 * keeps newGroup true and sends the save menu item straight to addGroup.
	 */
	private Group mGroup;

	private Toolbar tTopBar;

	private EditText eName;
	private EditText eDescription;
	private EditText eIncrementValue;

	// Colors var
	private HorizontalScrollView hColors;
	private LinearLayout lColors;

	// Current vars
	private String currentName = "";
	/**
	 * These hold the values validate last accepted. validate blanks the name, increment and
	 * description first, so after a failed check they hold defaults rather than stale input.
	 */
	private int currentIncrementValue = 1;
	private String currentDescription = "";
	/**
	 * Changed only by loading an edited group or by tapping a swatch. validate never resets it, so
	 * the chosen color survives a failed save.
	 */
	private String currentColor = Constants.STYLE_DEFAULT;
	/**
	 * The list position of the edited group. updateGroup passes it back unchanged, so the group
	 * keeps its place.
	 */
	private long currentIndex = 0;

	/**
	 * Set by any text edit or swatch tap. It decides whether leaving asks for confirmation.
	 */
	boolean dataChanged = false;

	/**
	 * Stays -1 while creating. validate compares against it so an edited group may keep its own
	 * name.
	 */
	private long mGroupId = -1;

	/**
	 * The position given to a newly created group, taken from the intent extra. It is 0 when the
	 * extra is absent.
	 */
	private long mListIndex;

	private int mListSize;

	boolean newGroup = true;

	Resources res;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_group);

		tTopBar = findViewById(R.id.tTopBar);
		setSupportActionBar(tTopBar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		activity = this;
		res = getResources();

		// Views must exist before the edited group's values are written into them below.
		initViews();

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			this.mGroup = (Group) intent.getSerializableExtra(ListGroupsActivity.EXTRA_GROUP);
			this.mListSize = extras.getInt(ListGroupsActivity.EXTRA_LIST_SIZE, 0);
			this.mListIndex = extras.getLong(ListGroupsActivity.EXTRA_LIST_INDEX, 0);
		}

		if (this.mGroup != null) {
			activity.setTitle(res.getString(R.string.edit_group));
			// When editing, the keyboard stays hidden on open because the fields are already
			// filled.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			mGroupId = mGroup.getId();
			eName.setText(mGroup.getName());
			eIncrementValue.setText(String.valueOf(mGroup.getIncrementValue()));
			eDescription.setText(mGroup.getDescription());

			currentIncrementValue = mGroup.getIncrementValue();
			currentColor = mGroup.getColor();
			currentIndex = mGroup.getIndex();

			newGroup = false;
		}

		mGroupDao = new GroupDAO(this);

		// Listeners are attached only after the fields are filled, so loading an existing group
		// does not set dataChanged and backing out untouched skips the prompt.
		setListeners();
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

		eIncrementValue.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				eIncrementValue.setError(null);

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
		// Returning true consumes Back, so the system does not finish the activity before the
		// unsaved-change check runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			onKeyDownAction();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Shared by Back and the toolbar up button. It finishes at once when nothing changed;
	 * otherwise it asks, with wording that differs for a new group and an edited one.
	 */
	public void onKeyDownAction() {
		if (dataChanged) {
			if (newGroup) {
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
		// Yes discards the edits and closes the screen. No only dismisses the dialog and leaves
		// the form as it was.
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
		eIncrementValue = findViewById(R.id.eIncrementValue);
		eDescription = findViewById(R.id.eDescription);

		initColorsView();
	}

	private void initColorsView() {
		hColors = findViewById(R.id.hColors);
		lColors = new LinearLayout(this);
		lColors.setOrientation(LinearLayout.HORIZONTAL);

		// The same size is used for width and height, so each swatch is square, inset by the
		// padding.
		int height = res.getDimensionPixelSize(R.dimen.header_circle_radius);
		int margin = res.getDimensionPixelSize(R.dimen.notification_module_padding_small);

		final String[] colorsArray = res.getStringArray(R.array.colors_array);

		for (int i = 0; i < colorsArray.length; i++) {
			ImageView iCircleColor = new ImageView(this);
			// The tag stores the position in colorsArray, so the click handler can map the tapped
			// view back to its color name. For example, tapping the view tagged 2 sets
			// currentColor to colorsArray[2].
			iCircleColor.setTag(i);
			// The drawable is looked up by name at runtime, formed from the color entry plus a
			// fixed suffix.
			String drawableName = colorsArray[i] + "_700_square_drawable";
			int resID = res.getIdentifier(drawableName, "drawable", getPackageName());
			iCircleColor.setImageResource(resID);
			iCircleColor.setLayoutParams(new ViewGroup.LayoutParams(height, height));
			iCircleColor.setPadding(margin, margin, margin, margin);
			iCircleColor.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int iTag = (Integer)v.getTag();
					currentColor = colorsArray[iTag];
					Globals.showToastMessage(currentColor, activity);
					dataChanged = true;
				}
			});
			lColors.addView(iCircleColor);
		}
		hColors.addView(lColors);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_add_group, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onKeyDownAction();
				break;
			case R.id.saveGroup:
				// When editing, the user chooses between updating in place and saving as a new
				// group. When creating, newGroup is still true here.
				if (mGroup != null) {
					showConfirmation(Globals.getStringFromResources(R.string.save, activity));
				} else {
					addGroup(newGroup);
				}
				break;
			default:
				break;
		}
		return false;
	}

	/**
	 * Returns true and fills the current* values only when the name is non-empty, the increment is
	 * a positive int and the name is not already used by another group.
	 */
	private boolean validate(boolean isNew) {
		currentName = "";
		currentIncrementValue = 1;
		currentDescription = "";

		Editable name = eName.getText();
		Editable incrementValue = eIncrementValue.getText();
		Editable description  = eDescription.getText();

		if (TextUtils.isEmpty(name)) {
			Toast.makeText(this, R.string.empty_fields_message, Toast.LENGTH_LONG).show();
			return false;
		}

		// The increment defaults to 1 when Globals.isValidValue rejects the text. When the text is
		// accepted, Integer.valueOf throws on non-numeric or out-of-range text such as
		// "3000000000", which is reported as out of range.
		int incvalue = 1;
		try {
			if (Globals.isValidValue(incrementValue)) {
				incvalue = Integer.valueOf(incrementValue.toString());
			}
		}  catch (Exception e) {
			eIncrementValue.setError(res.getString(R.string.value_out_of_range));
			return false;
		}

		// Zero and negatives, such as "0" or "-2", are rejected here.
		if (incvalue <= 0) {
			eIncrementValue.setError(res.getString(R.string.value_out_of_range));
			return false;
		}

		// groupExists gives a matching group's id or -1. For a new group, any match fails. When
		// editing, a match fails only if it is a different group: editing group 5 and keeping its
		// name returns 5, which equals mGroupId, so it passes.
		long g = mGroupDao.groupExists(name.toString());
		if ((isNew && g != -1) || (!isNew && g != -1 && g != mGroupId)) {
			Toast.makeText(this, "\"" + name.toString() + "\" " + res.getString(R.string.group_already_exists), Toast.LENGTH_LONG).show();
			return false;
		}

		currentName = name.toString();
		currentIncrementValue = (incvalue > 0) ? incvalue : 1;
		currentDescription = description.toString();

		return true;
	}

	private void addGroup(boolean isNew) {
		try {

			// validate must run first because it fills the current* values that createGroup reads.
			if (!validate(isNew)) return;

			Group createdGroup = mGroupDao.createGroup(currentName, currentIncrementValue, currentDescription,
				currentColor, mListIndex, "");

			Bundle bundle = new Bundle();
			bundle.putLong(ListGroupsActivity.EXTRA_NEW_GROUP, createdGroup.getId());
			// CLEAR_TOP clears any activities stacked above an existing list screen. The extra
			// tells that screen which group was saved.
			Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_CLEAR_TOP, ListGroupsActivity.class);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateGroup() {
		try {

			if (!validate(newGroup)) return;

			// mGroupId selects the row to overwrite, and currentIndex keeps its position.
			mGroupDao.updateGroup(currentName, currentIncrementValue, currentDescription, currentColor, currentIndex, mGroupId, "");

			Bundle bundle = new Bundle();
			bundle.putLong(ListGroupsActivity.EXTRA_NEW_GROUP, mGroupId);
			Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_CLEAR_TOP, ListGroupsActivity.class);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void startPremiumActivity() {
		Bundle bundle = new Bundle();
		bundle.putString(PremiumActivity.EXTRA_PREMIUM_TITLE, res.getString(R.string.unlimited_services));
		bundle.putString(PremiumActivity.EXTRA_PREMIUM_MESSAGE, res.getString(R.string.unlimited_groups_detail));
		Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_NEW_TASK, PremiumActivity.class);
	}

	/**
	 * Choice 0 updates the edited group in place. Choice 1 saves the form as a new group through
	 * addGroup(true), so the name must differ from every existing group, including the one being
	 * edited.
	 */
	public void showConfirmation(String title) {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle(title);
		ab.setItems(new CharSequence[]{
			Globals.getStringFromResources(R.string.update, activity),
			Globals.getStringFromResources(R.string.add_new_group, activity)
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0:
						updateGroup();
						break;
					case 1:
						addGroup(true);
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
		mGroupDao.close();
	}
}
