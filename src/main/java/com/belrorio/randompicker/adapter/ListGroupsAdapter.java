/*
 * Binds a list of Group objects to rows built from list_item_group, caching each row's child views
 * in a ViewHolder stored as the view's tag. Each bind shows the name, description, a template
 * count read from GroupDAO and the increment value tinted by the group's color, then wires an edit
 * button and an extract button. Drawable, color and icon ids are found by name at runtime from the
 * group's color string plus fixed suffixes, with 0 as the result when the lookup fails. The edit
 * button reads and writes the static sortingContext, groupToMove and groupToReorder fields of
 * ListGroupsActivity and announces each change by broadcast. The extract button opens
 * ListTemplatesActivity with the group's fields.
 */
package com.belrorio.randompicker.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belrorio.randompicker.AddGroupActivity;
import com.belrorio.randompicker.ListGroupsActivity;
import com.belrorio.randompicker.ListTemplatesActivity;
import com.belrorio.randompicker.R;
import com.belrorio.randompicker.dao.GroupDAO;
import com.belrorio.randompicker.dao.TemplateDAO;
import com.belrorio.randompicker.model.Group;
import com.belrorio.randompicker.util.Constants;
import com.belrorio.randompicker.util.Globals;

import java.util.List;

public class ListGroupsAdapter extends BaseAdapter {

    public static final String TAG = "ListGroupsAdapter";

    private Context mContext;
    private Resources res;
    private LayoutInflater mInflater;
    private GroupDAO mGroupDao;
    private TemplateDAO mTemplateDao;

    private List<Group> mItems;

    public ListGroupsAdapter(Context context, List<Group> items, GroupDAO groupDao, TemplateDAO templateDAO) {
        setItems(items);

        mInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.res = context.getResources();

        this.mGroupDao = groupDao;
        this.mTemplateDao = templateDAO;
    }

    @Override
    public int getCount() {
        // A null or empty list counts as zero rows, so the list shows nothing instead of failing.
        return getItems() != null && !getItems().isEmpty() ? getItems().size() : 0;
    }

    @Override
    public Group getItem(int i) {
        // Returns null only for a null or empty list; an index outside a non-empty list still
        // throws from List.get.
        return getItems() != null && !getItems().isEmpty() ? getItems().get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        // With no items the row position itself is used as the id.
        return getItems() != null && !getItems().isEmpty() ? getItems().get(i).getId() : i;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        ViewHolder holder;

        // A new row is inflated only when no recycled view is offered. Recycled rows keep their
        // old listeners and backgrounds, so every field below is set again on each bind.
        if(convertView == null) {

            convertView = mInflater.inflate(R.layout.list_item_group, parent, false);

            holder = new ViewHolder();
            holder.tName = convertView.findViewById(R.id.tName);
            holder.tPlayersPerTeam = convertView.findViewById(R.id.tPlayersPerTeam);
            holder.tTeams = convertView.findViewById(R.id.tTeams);
            holder.tDescription = convertView.findViewById(R.id.tDescription);
            holder.tTemplates = convertView.findViewById(R.id.tTemplates);
            holder.bEdit = convertView.findViewById(R.id.bEdit);
            holder.bExtract = convertView.findViewById(R.id.bExtract);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Group currentGroup = getItem(position);

        if(currentGroup != null) {
            // Stores the current row index on the model, which changes whenever the list is
            // re-bound.
            currentGroup.setPosition(position);

            holder.tName.setText(currentGroup.getName());
            holder.tName.setVisibility(Globals.isValidValue(currentGroup.getName()) ? View.VISIBLE : View.GONE);

            holder.tDescription.setText(currentGroup.getDescription());
            holder.tDescription.setVisibility(Globals.isValidValue(currentGroup.getDescription()) ? View.VISIBLE : View.GONE);

            // Asks the DAO on every bind. The count is kept on the group and handed to
            // ExtractListener, which chooses the extract icon and the new-tournament flag from it.
            int numberOfTemplates = mGroupDao.getTemplatesCount(currentGroup);
            // Zero templates shows empty text rather than "0".
            holder.tTemplates.setText(numberOfTemplates > 0 ? String.valueOf(numberOfTemplates) : "");
            currentGroup.setNoTemplates(numberOfTemplates);

            holder.tPlayersPerTeam.setText(String.valueOf(currentGroup.getIncrementValue()));
            holder.tPlayersPerTeam.setTextColor(getTextColor(currentGroup.getColor(), mContext));

            holder.bEdit.setOnClickListener(new EditListener(currentGroup));
            // In sorting mode the edit icon is cleared and the button acts as a selector: amber
            // for the group already picked to move (matched by id), blue grey for every other row.
            if(ListGroupsActivity.sortingContext) {
                if(ListGroupsActivity.groupToMove != null && ListGroupsActivity.groupToMove.getId() == currentGroup.getId()) {
                    holder.bEdit.setBackgroundResource(res.getIdentifier("amber_700_square_drawable", "drawable", mContext.getPackageName()));
                }else {
                    holder.bEdit.setBackgroundResource(res.getIdentifier("blue_grey_700_square_drawable", "drawable", mContext.getPackageName()));
                }
                holder.bEdit.setImageResource(android.R.color.transparent);
            }else {
                // Outside sorting mode the background is named from the group's color, so a color
                // of "red" looks up "red_700_square_drawable".
                holder.bEdit.setBackgroundResource(getIndicatorBackgroundResource(true, currentGroup.getColor(), mContext));
                holder.bEdit.setImageResource(res.getIdentifier("ic_edit_white_18dp", "mipmap", mContext.getPackageName()));
            }
            holder.bEdit.setFocusable(false);

            holder.bExtract.setBackgroundResource(getIndicatorBackgroundResource(true, currentGroup.getColor(), mContext));
            holder.bExtract.setOnClickListener(new ExtractListener(currentGroup, numberOfTemplates));
            holder.bExtract.setImageResource(getIndicatorImageResource(numberOfTemplates, mContext));
            holder.bExtract.setFocusable(false);
        }

        return convertView;
    }

    public List<Group> getItems() {
        return mItems;
    }

    public void setItems(List<Group> mItems) {
        this.mItems = mItems;
    }

    public Typeface getNameTypeFace(boolean regular) {
        return regular ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD;
    }

    /**
     * Builds "<color>_500", so "blue" looks up "blue_500". If no such color exists, getColor
     * throws, the trace is printed and 0 is returned, which is a fully transparent color.
     */
    public static int getTextColor(String color, Context context) {
        int textColor = 0;
        String textColorKey = color + "_500";
        try {
            Resources res = context.getResources();
            textColor = res.getColor(res.getIdentifier(textColorKey, "color", context.getPackageName()));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return textColor;
    }

    /**
     * A true indicator picks the filled square drawable and false picks the stroked one. The
     * lookup uses the adapter's own Resources, with the context supplying only the package name.
     */
    public int getIndicatorBackgroundResource(boolean indicator, String color, Context context) {
        int resource = 0;
        String fillResourceKey = color + "_700_square_drawable";
        String strokeResourceKey = color + "_700_square_stroke_drawable";
        String resourceKey = "";
        try {
            resourceKey = indicator ? fillResourceKey : strokeResourceKey;
            resource = res.getIdentifier(resourceKey, "drawable", context.getPackageName());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resource;
    }

    /**
     * More than one template gives the shuffle icon, exactly one gives the right arrow and zero or
     * fewer gives the add icon; for example, 3 templates resolves "ic_shuffle_white_18dp".
     */
    public int getIndicatorImageResource(int templates, Context context) {
        int resource = 0;
        try {
            String targetImageResourceKey =
                    templates > 1 ? "ic_shuffle_white_18dp" : templates > 0 ? "ic_keyboard_arrow_right_white_18dp" : "ic_add_white_18dp";
            resource = res.getIdentifier(targetImageResourceKey, "mipmap", context.getPackageName());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resource;
    }

    class ViewHolder {
        TextView tName;
        TextView tPlayersPerTeam;
        TextView tTeams;
        TextView tDescription;
        TextView tTemplates;
        ImageButton bEdit;
        ImageButton bExtract;
    }

    /**
     * Holds the group bound when the row was drawn, so a click acts on that group even after the
     * list scrolls.
     */
    private final class EditListener implements View.OnClickListener {
        private final Group parent;

        private EditListener(final Group parent) {
            this.parent = parent;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bEdit: {

                    // In sorting mode the first click picks the group to move, the second picks its new position
                    if(ListGroupsActivity.sortingContext) {
                        // The first click in sorting mode, with no group chosen yet, marks this
                        // group as the one to move.
                        if(ListGroupsActivity.groupToMove == null) {
                            ListGroupsActivity.groupToMove = parent;

                            Intent action = new Intent();
                            action.setAction(Constants.BROADCAST_ACTION_GROUP_TO_MOVE_SELECTED);
                            mContext.sendBroadcast(action);
                        }else if(ListGroupsActivity.groupToReorder == null){

                            // The second click must be on a different group, compared by id;
                            // clicking the same group again only shows a toast. While
                            // groupToReorder is set, further clicks in sorting mode fall through
                            // both branches.
                            if(parent.getId() != ListGroupsActivity.groupToMove.getId()) {
                                ListGroupsActivity.groupToReorder = parent;

                                Intent action = new Intent();
                                action.setAction(Constants.BROADCAST_ACTION_GROUPS_SORTING_CHANGED);
                                mContext.sendBroadcast(action);
                            }else {
                                Globals.showToastMessage(Globals.getStringFromResources(R.string.select_different_position, mContext), mContext);
                            }

                        }
                    }else {
                        // In normal mode the group opens for editing, with the list size and the
                        // next list index passed along. FLAG_ACTIVITY_NEW_TASK lets the start work
                        // when mContext is not an Activity.
                        Bundle extras = new Bundle();
                        extras.putSerializable(ListGroupsActivity.EXTRA_GROUP, parent);
                        extras.putInt(ListGroupsActivity.EXTRA_LIST_SIZE, getCount());
                        extras.putLong(ListGroupsActivity.EXTRA_LIST_INDEX, ListGroupsActivity.getNextListIndex(getItems()));

                        Globals.startGenericActivity(mContext, extras, Intent.FLAG_ACTIVITY_NEW_TASK, AddGroupActivity.class);
                    }

                }
                break;
            }
        }
    }

    /**
     * The template count is captured at bind time, so it reflects the DAO value from the most
     * recent getView for that row.
     */
    private final class ExtractListener implements View.OnClickListener {
        private final Group parent;
        private final int templates;

        private ExtractListener(final Group parent, int templates) {
            this.parent = parent;
            this.templates = templates;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bExtract: {

                    Bundle extras = new Bundle();
                    extras.putLong(ListTemplatesActivity.EXTRA_SELECTED_GROUP_ID, parent.getId());
                    extras.putString(ListTemplatesActivity.EXTRA_SELECTED_GROUP_NAME, parent.getName());
                    extras.putString(ListTemplatesActivity.EXTRA_SELECTED_GROUP_COLOR, parent.getColor());
                    extras.putInt(ListTemplatesActivity.EXTRA_SELECTED_GROUP_INCREMENT_VALUE, parent.getIncrementValue());
                    // Marks a new tournament only when the group has more than one template; one
                    // or zero gives false.
                    extras.putBoolean(ListTemplatesActivity.EXTRA_NEW_TOURNAMENT, templates > 1);

                    Intent intent = new Intent(mContext, ListTemplatesActivity.class);
                    intent.putExtras(extras);
                    mContext.startActivity(intent);
                }
                break;
            }
        }
    }
}
