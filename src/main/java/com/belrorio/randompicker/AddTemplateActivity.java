/*
 * Runs the screen that creates a template in a group or edits an existing one. onCreate reads the
 * group id, name and colour and an optional Template from the launching intent, and the presence
 * of that Template switches the screen into edit mode with prefilled fields. The text watchers and
 * the colour circles set the static dataChanged flag, which the back key and the home button check
 * before leaving. Saving goes through validate, which fills currentName and currentDescription,
 * and only then through the create or update method that reads them. After a save the screen
 * reopens ListTemplatesActivity and finishes, and the DAOs are closed in onDestroy.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrorio.randompicker.dao.ModelDAO;
import com.belrorio.randompicker.dao.TemplateDAO;
import com.belrorio.randompicker.model.Template;
import com.belrorio.randompicker.util.Constants;
import com.belrorio.randompicker.util.Globals;

/**
 * Implements ActivityDynamics, whose releaseResources is called from onDestroy to close both DAOs.
 */
public class AddTemplateActivity extends AppCompatActivity implements ActivityDynamics {

    public static final String TAG = "AddTemplateActivity";
    private Activity activity;
    private Toolbar tTopBar;

    private EditText eName;
    private EditText eDescription;
    private HorizontalScrollView hColors;
    private LinearLayout lColors;

    Resources res;

    /**
     * Static, so it is shared by every instance of this screen. onCreate resets it to false, and
     * any edit or colour tap sets it to true.
     */
    public static boolean dataChanged;

    private String currentName = "";
    private String currentDescription = "";
    /**
     * Starts at the default style, is replaced by the group colour when extras arrive, and for an
     * edit is replaced again by the template's own colour.
     */
    private String currentColor = Constants.STYLE_DEFAULT;
    private int currentCompleted = 0;
    private int currentLocked = 0;
    private long currentIndex = 0L;

    private TemplateDAO mTemplateDao;
    private ModelDAO mModelDao;

    /**
     * Stays -1 when no extras are supplied and is passed as-is to the existence check and to
     * createTemplate.
     */
    private long mGroupId = -1L;
    private String mGroupName = "";
    private String mGroupColor = Constants.STYLE_DEFAULT;
    /**
     * Stays -1 for a new template. In edit mode validate uses it to let the edited template keep
     * its own name.
     */
    private long mTemplateId = -1L;
    private int mListSize;

    /**
     * Null means create mode. When set, it supplies the id, text, colour, completed, locked and
     * index values for an edit.
     */
    private Template mTemplate;

    // A Boolean to know if we are creating a new template or editing one
    boolean newTemplate = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_template);

        tTopBar = findViewById(R.id.tTopBar);
        setSupportActionBar(tTopBar);

        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);

        activity = this;
        res = getResources();

        mTemplateDao = new TemplateDAO(this);
        mModelDao = new ModelDAO(this);

        initViews();

        Intent mIntent =getIntent();
        Bundle mBundle = mIntent.getExtras();

        if (mBundle != null){
            // Each read has a fallback, so a missing key gives -1, an empty name, the default
            // style or a list size of 0.
            mGroupId = mBundle.getLong(ListTemplatesActivity.EXTRA_SELECTED_GROUP_ID,-1L);
            mGroupName = mBundle.getString(ListTemplatesActivity.EXTRA_SELECTED_GROUP_NAME,"");
            mGroupColor = mBundle.getString(ListTemplatesActivity.EXTRA_SELECTED_GROUP_COLOR,Constants.STYLE_DEFAULT);
            mTemplate = (Template) mIntent.getSerializableExtra(ListTemplatesActivity.EXTRA_TEMPLATE);
            mListSize = mBundle.getInt(ListTemplatesActivity.EXTRA_LIST_SIZE,0);

            // A new template takes the group's colour unless the user taps a circle.
            currentColor = mGroupColor;
        }

        dataChanged = false;

        if (this.mTemplate != null){
            activity.setTitle(res.getString(R.string.edit_template) + " ("+mGroupName+")");

            mTemplateId = mTemplate.getId();
            eName.setText(mTemplate.getName());
            eDescription.setText(mTemplate.getDescription());
            currentColor = mTemplate.getColor();
            currentCompleted = mTemplate.getCompleted();
            currentLocked = mTemplate.getLocked();
            currentIndex = mTemplate.getIndex();

            // In edit mode the soft keyboard is kept hidden on entry.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            newTemplate = false;
        } else {
            activity.setTitle(res.getString(R.string.add_new_template) + " ("+mGroupName+")");
        }

        // Listeners are attached only after the fields are prefilled above, so the setText calls
        // for an edit do not mark the data as changed.
        setListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void setListeners(){
        eName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Typing clears any error indicator on the field.
                eName.setError(null);
                AddTemplateActivity.dataChanged = true;
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        eDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                eDescription.setError(null);
                AddTemplateActivity.dataChanged = true;
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // release the resources (DAOs)
        releaseResources();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Returning true consumes the back key, so the activity does not close by itself;
        // onKeyDownAction decides whether to ask first.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onKeyDownAction();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Closes at once when nothing changed. Otherwise it shows a confirmation whose message depends
     * on whether this is a create or an edit.
     */
    public void onKeyDownAction() {
        if (AddTemplateActivity.dataChanged){
            if (newTemplate){
                showExitDialogConfirmation(res.getString(R.string.wizard_exit));
            } else {
                showExitDialogConfirmation(res.getString(R.string.service_changed_exit));
            }
        } else {
            finish();
        }
    }

    // Show the dialog confirmation to discard unsaved changes
    private void showExitDialogConfirmation(String message){
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);

        mBuilder.setTitle(res.getString(R.string.exit));
        mBuilder.setMessage(message);

        // Yes discards the changes and closes the screen. No only dismisses the dialog and leaves
        // the edits in place.
        mBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                finish();
            }
        });

        mBuilder.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        AlertDialog mAlert = mBuilder.create();
        mAlert.show();
    }

    private void initViews(){
        eName = findViewById(R.id.eName);
        eDescription = findViewById(R.id.eDescription);

        initColorsView();
    }

    private void initColorsView(){
        hColors = findViewById(R.id.hColors);
        lColors = new LinearLayout(this);

        lColors.setOrientation(LinearLayout.HORIZONTAL);

        // The same pixel size is used for both the width and the height of each circle.
        int size = res.getDimensionPixelSize(R.dimen.header_circle_radius);
        int padding = res.getDimensionPixelSize(R.dimen.notification_module_padding_small);
        final String[] colorsArray = res.getStringArray(R.array.colors_array);

        for (int i=0; i<colorsArray.length; i++){
            ImageView colorCircle = new ImageView(this);
            // The tag holds the array index, so the click handler can map a tapped circle back to
            // its colorsArray entry.
            colorCircle.setTag(i);
            // The drawable is looked up by name, so an entry "x" needs a drawable named
            // "x_500_circle_drawable"; getIdentifier returns 0 when no such resource exists.
            colorCircle.setImageResource(res.getIdentifier(colorsArray[i]+"_500_circle_drawable","drawable", this.getPackageName()));
            colorCircle.setLayoutParams(new ViewGroup.LayoutParams(size,size));
            colorCircle.setPadding(padding,padding,padding,padding);
            colorCircle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = (Integer) view.getTag();
                    // The colour name string is stored and later written with the template.
                    currentColor = colorsArray[position];

                    Globals.showToastMessage(currentColor,activity);

                    AddTemplateActivity.dataChanged = true;
                }
            });

            lColors.addView(colorCircle);
        }

        // The inner LinearLayout is the single child that the HorizontalScrollView scrolls.
        hColors.addView(lColors);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater mInflater = getMenuInflater();
        mInflater.inflate(R.menu.menu_add_template,menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home){
            onKeyDownAction();
        } else if (id == R.id.saveTemplate){

            // In edit mode the user chooses between updating and adding a copy. In create mode
            // newTemplate is still true, so a new template is added directly.
            if (mTemplate != null){
                showConfirmation(Globals.getStringFromResources(R.string.save,activity));
            } else {
               addTemplate(newTemplate);
            }

        }

        return false;
    }

    /**
     * Resets the current values before checking, so a failed check leaves currentName and
     * currentDescription empty. A new template is sent with completed and locked at 0; an update
     * keeps the values loaded from the edited template.
     */
    private boolean validate(boolean newTemplate){
        boolean valid = true;
        currentName = "";
        currentDescription = "";
        if (newTemplate) {
            currentCompleted = 0;
            currentLocked = 0;
        }

        Editable editName = eName.getText();
        Editable editDescription = eDescription.getText();

        // TextUtils.isEmpty is true only for null or zero length, so a name made only of spaces
        // passes this check.
        if (TextUtils.isEmpty(editName)){
            Toast.makeText(this, R.string.empty_fields_message, Toast.LENGTH_LONG).show();
            valid = false;
        } else {
            // The result is compared with -1 and with mTemplateId. For example, editing template 7
            // without renaming it returns 7, which equals mTemplateId and passes, while a new
            // template with that same name fails.
            long templateExists = mTemplateDao.templateExists(editName.toString(),mGroupId);
            if (((newTemplate) && (templateExists != -1))
                    || ((!newTemplate) && (templateExists != -1) && (templateExists != mTemplateId))){
                String msg = "\""+editName.toString() + "\" "+res.getString(R.string.template_already_exists);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                valid = false;
            } else {
                currentName = editName.toString();
                currentDescription = editDescription.toString();
            }
        }

        return valid;
    }

    private void addTemplate(boolean newTemplate){

        try{
            // A failed check leaves only the reset fields and a toast, and the screen stays open.
            if (!validate(newTemplate)) return;

            createNewTemplate();
        }catch (Exception nE){
            nE.printStackTrace();
        }
    }

    public void createNewTemplate(){
        // A new template is stored with index 0 and an empty string in the argument after it,
        // under the current group.
        Template createdTemplate = mTemplateDao.createTemplate(currentName,currentDescription,currentColor,
                currentCompleted,currentLocked,0L,"",mGroupId);

        // Every successful save also calls createNewModel with the template name.
        mModelDao.createNewModel(currentName,"",1);

        Bundle mBundle = new Bundle();
        mBundle.putLong(ListTemplatesActivity.EXTRA_NEW_TEMPLATE, createdTemplate.getId());
        mBundle.putLong(ListTemplatesActivity.EXTRA_SELECTED_GROUP_ID,mGroupId);
        mBundle.putString(ListTemplatesActivity.EXTRA_SELECTED_GROUP_NAME,mGroupName);
        mBundle.putString(ListTemplatesActivity.EXTRA_SELECTED_GROUP_COLOR,mGroupColor);

        Globals.hideKeyboard(activity,eName);
        // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing ListTemplatesActivity in
        // the task, and the bundle tells that screen which template id was just created.
        Globals.startGenericActivity(activity,mBundle,Intent.FLAG_ACTIVITY_CLEAR_TOP,ListTemplatesActivity.class);
        finish();
    }

    private void updateTemplate(){

        try{
            if (!validate(newTemplate)) return;

            updateExistingTemplate();
        }catch (Exception nE){
            nE.printStackTrace();
        }
    }

    public void updateExistingTemplate(){
        // An update keeps the index, completed and locked values loaded from the edited template,
        // because validate resets those only for new templates.
        mTemplateDao.updateTemplate(currentName,currentDescription,currentColor,
                currentCompleted,currentLocked,currentIndex,"",mTemplateId,mGroupId);

        mModelDao.createNewModel(currentName,"",1);

        Bundle mBundle = new Bundle();
        // The edited id is sent under the same key that create uses for a new id.
        mBundle.putLong(ListTemplatesActivity.EXTRA_NEW_TEMPLATE, mTemplateId);
        mBundle.putLong(ListTemplatesActivity.EXTRA_SELECTED_GROUP_ID,mGroupId);
        mBundle.putString(ListTemplatesActivity.EXTRA_SELECTED_GROUP_NAME,mGroupName);

        Globals.hideKeyboard(activity,eName);
        Globals.startGenericActivity(activity,mBundle,Intent.FLAG_ACTIVITY_CLEAR_TOP,ListTemplatesActivity.class);
        finish();
    }

    public void showConfirmation(String title){
        AlertDialog.Builder iBuilder = new AlertDialog.Builder(this);
        iBuilder.setTitle(title);

        // The order of the options must match the switch below: index 0 updates and index 1 adds a
        // new template.
        final CharSequence[] optionsArray = new CharSequence[] {Globals.getStringFromResources(R.string.update,activity),
                Globals.getStringFromResources(R.string.add_new_template,activity)};
        iBuilder.setItems(optionsArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int option) {
                switch (option){
                    case 0:
                        updateTemplate();
                        break;
                    case 1:
                        // Adding from edit mode validates as new, so completed and locked go back
                        // to 0, and the name must differ from every template in the group,
                        // including the one being edited.
                        addTemplate(true);
                        break;
                }
            }
        });

        iBuilder.show();
    }

    @Override
    public void releaseResources() {

        // Both DAOs are closed here, so no DAO call may run after onDestroy.
        mTemplateDao.close();
        mModelDao.close();
    }
}
