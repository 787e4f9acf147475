/*
 * Binds a list of Template objects to rows built from list_item_template, showing the row number,
 * a team label, name, description and formatted timestamp. The row background comes from
 * ThemeHelper, keyed by the template's team id and its group's color. A tap on a row does not open
 * anything directly; it broadcasts BROADCAST_ACTION_TEMPLATE_EXTRA_OPTIONS with the row position,
 * leaving the receiver to look up the template by that index.
 */
package com.belrorio.randompicker.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrorio.randompicker.R;
import com.belrorio.randompicker.dao.TemplateDAO;
import com.belrorio.randompicker.model.Template;
import com.belrorio.randompicker.util.Constants;
import com.belrorio.randompicker.util.DateHelper;
import com.belrorio.randompicker.util.Globals;
import com.belrorio.randompicker.util.ThemeHelper;

import java.util.List;

public class ListTemplatesAdapter extends BaseAdapter {

    public static final String TAG = "ListTemplatesAdapter";

    private Context mContext;
    private Resources res;
    private LayoutInflater mInflater;
    private TemplateDAO mTemplateDao;

    private List<Template> mItems;

    public ListTemplatesAdapter(Context context, List<Template> items, TemplateDAO templateDao) {
        setItems(items);

        mInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.res = context.getResources();

        this.mTemplateDao = templateDao;
    }

    @Override
    public int getCount() {
        // A null or empty list gives zero rows.
        return getItems() != null && !getItems().isEmpty() ? getItems().size() : 0;
    }

    @Override
    public Template getItem(int i) {
        // Returns null only when the list is null or empty.
        return getItems() != null && !getItems().isEmpty() ? getItems().get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        // Uses the position as the id when there are no items.
        return getItems() != null && !getItems().isEmpty() ? getItems().get(i).getId() : i;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        ViewHolder holder;

        if(convertView == null) {

            convertView = mInflater.inflate(R.layout.list_item_template, parent, false);

            holder = new ViewHolder();
            holder.vItem = convertView.findViewById(R.id.vItem);
            holder.tPosition = convertView.findViewById(R.id.tPosition);
            holder.tTeam = convertView.findViewById(R.id.tTeam);
            holder.tName = convertView.findViewById(R.id.tName);
            holder.tDescription = convertView.findViewById(R.id.tDescription);
            holder.tDate = convertView.findViewById(R.id.tDate);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Template currentTemplate = getItem(position);

        if(currentTemplate != null) {
            // Records the row index on the template, which a receiver can match against the
            // broadcast position.
            currentTemplate.setPosition(position);

            // Needs a non-null group on the template, because its color is part of the key.
            String colorKey = ThemeHelper.getColorResourceIdentifier(currentTemplate.getTeamId(), currentTemplate.getGroup().getColor());

            holder.tPosition.setText(String.valueOf(position + 1));
            // A team id of -1 shows "-"; any other id shows the same 1-based row number as
            // tPosition, so row 0 shows "1".
            holder.tTeam.setText(currentTemplate.getTeamId() != -1 ? String.valueOf(position + 1) : "-");
            holder.tName.setText(currentTemplate.getName());
            holder.tName.setVisibility(Globals.isValidValue(currentTemplate.getName()) ? View.VISIBLE : View.GONE);
            holder.tDescription.setText(currentTemplate.getDescription());
            holder.tDescription.setVisibility(Globals.isValidValue(currentTemplate.getDescription()) ? View.VISIBLE : View.GONE);
            String dateFormated = DateHelper.getDateTime(currentTemplate.getTimestamp());
            holder.tDate.setText(dateFormated);

            // The listener captures this bind's final position and is replaced on every bind, so a
            // recycled row reports its current index.
            holder.vItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendActionBroadcast(Constants.BROADCAST_ACTION_TEMPLATE_EXTRA_OPTIONS, position);
                }
            });
            holder.vItem.setBackgroundResource(
                    ThemeHelper.getControlBackgroundResource(colorKey, Constants.BUTTON_SQUARE_STYLE, mContext));
        }

        return convertView;
    }

    public List<Template> getItems() {
        return mItems;
    }

    public void setItems(List<Template> mItems) {
        this.mItems = mItems;
    }

    class ViewHolder {
        View vItem;
        TextView tPosition;
        TextView tName;
        TextView tTeam;
        TextView tDescription;
        TextView tDate;
    }

    /**
     * Sends a broadcast carrying only an action and the position under the "POSITION" key, which
     * the receiver has to read with that exact key.
     */
    private void sendActionBroadcast(String intent, int position) {
        Intent action = new Intent();
        action.setAction(intent);
        action.putExtra("POSITION", position);

        mContext.sendBroadcast(action);
    }
}
