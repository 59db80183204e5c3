/*
 * Binds a list of GroupItem entries, each holding a list of ChildItem entries, to an expandable
 * list, giving every row a name, a readable size and a checkbox. Checkbox clicks flip the
 * isChecked flag on the model objects themselves. A click on a group checkbox also copies the new
 * state to every child of that group and calls notifyDataSetChanged so the child rows redraw.
 * Tapping a group row does not expand it here; the position and expansion state go to the
 * ExpandableListener instead.
 */
package com.bridazo.cleaner.screen.clean;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridazo.cleaner.R;
import com.bridazo.cleaner.model.ChildItem;
import com.bridazo.cleaner.model.GroupItem;
import com.bridazo.cleaner.screen.utils.Images;
import com.bridazo.cleaner.screen.utils.MemoryUtils;

import java.util.List;

public class ExpandableAdapter extends BaseExpandableListAdapter {

    private Context mContext;
    /**
     * The caller's list is stored as is, not copied. Its indices are used as group ids, and the
     * indices of each child list as child ids.
     */
    private List<GroupItem> mGroupItems;
    private ExpandableListener mExpandableListener;
    private PackageManager mPm;

    ExpandableAdapter(Context context, ExpandableListener expandableListener, List<GroupItem> groupItems) {
        this.mContext = context;
        this.mGroupItems = groupItems;
        this.mExpandableListener = expandableListener;
        mPm = mContext.getPackageManager();
    }


    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // There is no range check, so a bad group or child position throws
        // IndexOutOfBoundsException from the list.
        return mGroupItems.get(groupPosition).getChildItemList().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }


    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup viewGroup) {
        final ChildItem childItem = (ChildItem) getChild(groupPosition, childPosition);

        // A new row is inflated only when the list has no recycled one to offer. A recycled row
        // can still carry values from another child, so every widget below must be set on each
        // call.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_child, null);
        }

        TextView tvTitle = convertView.findViewById(R.id.tvTitle);
        TextView tvValue = convertView.findViewById(R.id.tvValue);
        ImageView ivIcon = convertView.findViewById(R.id.ivIcon);
        CheckBox cbCheck = convertView.findViewById(R.id.cbCheck);


        tvTitle.setText(childItem.getFileName());

        tvValue.setText(MemoryUtils.humanReadableByteCount(childItem.getFileSize(), true));

        // A child without ApplicationInfo gets the gray drawable. This also replaces any app icon
        // left on a recycled row.
        if (childItem.getApplicationInfo() != null) {
            Images.INSTANCE.loadImageFromAppInfo(ivIcon, childItem.getApplicationInfo());
        } else {
            ivIcon.setImageResource(R.drawable.bg_gray);
        }

        // The box state is set before the listener is attached. A click listener does not fire on
        // setChecked, so binding a row never toggles the model.
        cbCheck.setChecked(childItem.isChecked());

        cbCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This flips the model flag rather than reading the box. Only this child changes:
                // the group flag and the other rows are left as they are.
                childItem.setChecked(!childItem.isChecked());
            }
        });


        return convertView;
    }


    @Override
    public int getChildrenCount(int groupPosition) {
        return mGroupItems.get(groupPosition).getChildItemList().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mGroupItems.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mGroupItems.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }


    @Override
    public View getGroupView(final int groupPosition, final boolean isExpand, View convertView, ViewGroup viewGroup) {
        final GroupItem groupItem = (GroupItem) getGroup(groupPosition);


        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (inflater != null) {
                convertView = inflater.inflate(R.layout.item_group, null);
            }
        }

        TextView tvTitle = convertView.findViewById(R.id.tvTitle);
        TextView tvValue = convertView.findViewById(R.id.tvValue);
        CheckBox cbCheck = convertView.findViewById(R.id.cbCheck);


        tvTitle.setText(groupItem.getName());

        tvValue.setText(MemoryUtils.humanReadableByteCount(groupItem.getFileSize(), true));

        cbCheck.setChecked(groupItem.isChecked());

        cbCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                groupItem.setChecked(!groupItem.isChecked());

                // Example: for an unchecked group with three children, one tap sets the group to
                // true and all three children to true, then the list is redrawn.
                checkedGroup(groupPosition, groupItem.isChecked());
            }
        });

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isExpand is the value from the last time this row was bound, so the listener
                // gets the state the list had when it last drew the row.
                mExpandableListener.expandGroupEvent(groupPosition, isExpand);
            }
        });

        return convertView;
    }

    /**
     * Copies one checked state to every child of the group, then asks the list to rebind the rows
     * that are showing, so child boxes match the models.
     */
    private void checkedGroup(int groupPosition, boolean isChecked) {
        GroupItem groupItem = (GroupItem) getGroup(groupPosition);

        for (ChildItem childItem : groupItem.getChildItemList()) {
            childItem.setChecked(isChecked);
        }

        notifyDataSetChanged();
    }

    @Override
    public boolean hasStableIds() {
        // Reports stable ids even though the ids are simply group and child positions.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Implemented by the screen that owns the list, which decides whether a group row click
     * expands or collapses the group.
     */
    interface ExpandableListener {
        void expandGroupEvent(int groupPosition, boolean isExpanded);
    }
}
