/*
 * Binds a list of Model objects to rows built from list_item_model, caching child views in a
 * ViewHolder tag. Each row shows the model's name and an edit button whose circle background is
 * green when isAdded is true and amber when it is false. Clicking the button opens
 * AddModelActivity with the model serialized into the extras.
 */
package com.belrorio.randompicker.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belrorio.randompicker.AddModelActivity;
import com.belrorio.randompicker.ListModelsActivity;
import com.belrorio.randompicker.R;
import com.belrorio.randompicker.model.Model;
import com.belrorio.randompicker.util.Globals;

import java.util.List;

public class ListModelsAdapter extends BaseAdapter {

    public static final String TAG = "ListModelsAdapter";

    private Context mContext;
    private Resources res;
    private LayoutInflater mInflater;

    private List<Model> mItems;

    public ListModelsAdapter(Context context, List<Model> items) {
        setItems(items);

        mInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.res = context.getResources();
    }

    @Override
    public int getCount() {
        // A null or empty list yields zero rows.
        return getItems() != null && !getItems().isEmpty() ? getItems().size() : 0;
    }

    @Override
    public Model getItem(int i) {
        // Null comes back only for a null or empty list; an out-of-range index on a non-empty list
        // still throws.
        return getItems() != null && !getItems().isEmpty() ? getItems().get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        // Falls back to the position as the id when there are no items.
        return getItems() != null && !getItems().isEmpty() ? getItems().get(i).getId() : i;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        ViewHolder holder;

        // Inflates only when no recycled row is given; otherwise the cached holder is reused and
        // every field is rebound below.
        if(convertView == null) {

            convertView = mInflater.inflate(R.layout.list_item_model, parent, false);

            holder = new ViewHolder();
            holder.tName = convertView.findViewById(R.id.tName);
            holder.tDescription = convertView.findViewById(R.id.tDescription);
            holder.bEdit = convertView.findViewById(R.id.bEdit);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Model currentModel = getItem(position);

        if(currentModel != null) {
            holder.tName.setText(currentModel.getName());
            holder.tName.setVisibility(Globals.isValidValue(currentModel.getName()) ? View.VISIBLE : View.GONE);

            // A new listener is set on each bind because a recycled button would otherwise still
            // point at the model it showed before.
            holder.bEdit.setOnClickListener(new EditListener(currentModel));
            holder.bEdit.setBackgroundResource(getIndicatorBackgroundResource(currentModel.isAdded(), mContext));
            holder.bEdit.setImageResource(res.getIdentifier("ic_edit_white_18dp", "mipmap", mContext.getPackageName()));
            holder.bEdit.setFocusable(false);
        }

        return convertView;
    }

    public List<Model> getItems() {
        return mItems;
    }

    public void setItems(List<Model> mItems) {
        this.mItems = mItems;
    }

    /**
     * The color does not depend on a model color; only the indicator flag chooses between the two
     * fixed circle drawables. If the name is not found, getIdentifier returns 0.
     */
    public int getIndicatorBackgroundResource(boolean indicator, Context context) {
        int resource = 0;
        String fillResourceKey = "green_500_circle_drawable";
        String strokeResourceKey = "amber_500_circle_drawable";
        String resourceKey = "";
        try {
            resourceKey = indicator ? fillResourceKey : strokeResourceKey;
            resource = res.getIdentifier(resourceKey, "drawable", context.getPackageName());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resource;
    }

    class ViewHolder {
        TextView tName;
        TextView tDescription;
        ImageButton bEdit;
    }

    private final class EditListener implements View.OnClickListener {
        private final Model parent;

        private EditListener(final Model parent) {
            this.parent = parent;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bEdit: {
                    Bundle extras = new Bundle();
                    extras.putSerializable(ListModelsActivity.EXTRA_MODEL, parent);

                    // FLAG_ACTIVITY_NEW_TASK allows the start from a context that is not an
                    // Activity.
                    Globals.startGenericActivity(mContext, extras, Intent.FLAG_ACTIVITY_NEW_TASK, AddModelActivity.class);
                }
                break;
            }
        }
    }
}
