/*
 * Shows installed-app rows from a cursor with name, size, version and icon, and lets the user tick
 * rows, keeping the ticked package names in one list. Checkbox taps and row clicks go through the
 * same listener, which updates that list and reports its size to the IActionModeStarter.
 * setSelectAll and removeAllSelections rewrite the list directly, then rebind the rows, and do not
 * report a count. Sticky headers and sections split rows into two groups by the int in cursor
 * column 5, where 1 means the first header and any other value the second.
 */
package com.dortavik.apkmanager.ui.views;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.squareup.picasso.Picasso;
import com.dortavik.apkmanager.R;
import com.dortavik.apkmanager.model.AppInfo;

import java.text.NumberFormat;
import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class AppsListAdapter extends CursorAdapter implements StickyListHeadersAdapter, SectionIndexer {

    /**
     * Views are recycled, so this list is the only record of which rows are ticked, and bindView
     * restores each checkbox from it; contains checks keep each package at most once.
     */
    private ArrayList<String> selectedItems = new ArrayList<String>();
    private IActionModeStarter actionModeStarter;
    private String[] headers;
    private int[] mSectionIndices;
    private NumberFormat formatter;
    private boolean apply;

    public AppsListAdapter(Context context, Cursor c, IActionModeStarter actionModeStarter) {
        super(context, c, 0);
        this.actionModeStarter = actionModeStarter;
        // Keeps at most two decimals, so 1536 bytes becomes 1.5 in formatAppSize.
        formatter = NumberFormat.getNumberInstance();
        formatter.setMaximumFractionDigits(2);
        headers = new String[]{context.getString(R.string.system_app), context.getString(R.string.third_party_app)};
        // Section starts are fixed at positions 0 and 1 and are not derived from the cursor.
        mSectionIndices = new int[]{0, 1};
    }

    @Override
    public void bindView(View v, final Context context, Cursor cursor) {
        final AppInfo appInfo = getAppInfo(cursor);
        ImageView appIcon = v.findViewById(R.id.app_icon_iv);
        TextView textName = v.findViewById(R.id.app_name_tv);
        TextView textSize = v.findViewById(R.id.app_size_tv);
        TextView textVersion = v.findViewById(R.id.app_version_tv);
        CheckBox checkBox = v.findViewById(R.id.select_app_checkbox);
        textName.setText(appInfo.getAppName());
        textSize.setText(context.getString(R.string.apk_size, formatAppSize(appInfo.getApkSize())));
        textVersion.setText(context.getString(R.string.verson_name, appInfo.getVersionName()));
        Uri packageUri = Uri.parse(appInfo.getPackageName());
        Picasso
                .get()
                .load(packageUri)
                .error(R.mipmap.icon)
                .placeholder(R.mipmap.icon)
                .into(appIcon);
        // apply is cleared while the checkbox is synced so the listener ignores the change
        if (selectedItems.contains(appInfo.getPackageName())) {
            // A recycled checkbox still has the listener from its previous bind, tied to another
            // package, so without this flag that listener would add or remove the wrong package
            // here.
            apply = false;
            checkBox.setChecked(true);
            apply = true;
        } else {
            apply = false;
            checkBox.setChecked(false);
            apply = true;
        }
        // A new listener is set on each bind so it holds this row's appInfo.
        checkBox.setOnCheckedChangeListener((compoundButton, b) -> {
            if (apply) {
                if (b) {
                    if (!selectedItems.contains(appInfo.getPackageName())) {
                        selectedItems.add(appInfo.getPackageName());
                    }
                } else {
                    if (selectedItems.contains(appInfo.getPackageName())) {
                        selectedItems.remove(appInfo.getPackageName());
                    }
                }
                // Runs on every user-driven change, so the count the callback gets always matches
                // the list.
                actionModeStarter.selectedCountChange(selectedItems.size());
            }
        });
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling the checkbox fires its listener above, so a click anywhere on the row
                // updates the selection the same way a tap on the box does.
                CheckBox checkBox = v.findViewById(R.id.select_app_checkbox);
                checkBox.setChecked(!checkBox.isChecked());
            }
        });
    }

    /**
     * Sizes under 1024 bytes, 0 included, always show as 1 KB; for example 5242880 bytes falls in
     * the MB branch and gives 5 MB.
     */
    private String formatAppSize(long size) {
        if (size < 1024) {
            return "1 " + mContext.getString(R.string.kb);
        } else if (size >= 1024 && size < 1024 * 1024) {
            return formatter.format(size /(float) 1024) + " " + mContext.getString(R.string.kb);

        } else if (size >= 1024 * 1024 && size < 1024 *1024 * 1024) {

            return formatter.format(size / (float)(1024*1024)) + " " + mContext.getString(R.string.mb);
        } else {

            return formatter.format(size / (float)(1024*1024*1024)) + " " + mContext.getString(R.string.gb);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        return LayoutInflater.from(context).inflate(R.layout.backup_list_item, null, false);
    }

    /**
     * Rebinding unticks the visible checkboxes with apply false, so no count reaches the callback
     * from here.
     */
    public void removeAllSelections() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    class HeaderViewHolder {
        public TextView text;
    }

    public interface IActionModeStarter {
        void selectedCountChange(int selectedCount);
    }

    public ArrayList<String> getSelectedItems() {
        // Hands out the adapter's own list, so changes made by the caller change the selection
        // too.
        return selectedItems;
    }

    @Override
    public Object[] getSections() {
        return headers;
    }

    @Override
    public int getPositionForSection(int section) {
        // Clamps the section to 0 or 1 before the lookup, so an out-of-range section never indexes
        // past the array.
        if (section >= mSectionIndices.length) {
            section = mSectionIndices.length - 1;
        } else if (section < 0) {
            section = 0;
        }
        return mSectionIndices[section];
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns the last section starting at or before the position: position 0 gives 0, any
        // position of 1 or more gives 1, and a negative position gives -1.
        for (int i = 0; i < mSectionIndices.length; i++) {
            if (position < mSectionIndices[i]) {
                return i - 1;
            }
        }
        return mSectionIndices.length - 1;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_sticky, parent, false);
            holder.text = convertView.findViewById(R.id.textView1);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        Cursor cursor = (Cursor) getItem(position);
        // Column 5 equal to 1 picks the first header; every other value picks the second.
        int type = cursor.getInt(5);
        holder.text.setText(type == 1 ? headers[0] : headers[1]);
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        Cursor cursor = (Cursor) getItem(position);
        int type = cursor.getInt(5);
        // Rows with type 1 get header id 0 and all others id 1, matching the header text chosen
        // above.
        return type == 1 ? 0 : 1;
    }

    public void setSelectAll(boolean b) {

        if (b) {
            // Cleared first so the list holds no duplicates; getItem moves the cursor to each row
            // in turn.
            selectedItems.clear();
            for (int i = 0; i < getCount(); i++) {
                Cursor cursor = (Cursor) getItem(i);
                final AppInfo appInfo = getAppInfo(cursor);
                selectedItems.add(appInfo.getPackageName());
            }
        } else {
            selectedItems.clear();
        }
        notifyDataSetChanged();
    }

    private AppInfo getAppInfo(Cursor cursor) {

        // Column order must match the AppInfo constructor: int, String, String, long, String, int,
        // and column 5 is also the type read for headers.
        return new AppInfo(cursor.getInt(0),
                cursor.getString(1),
                cursor.getString(2),
                cursor.getLong(3),
                cursor.getString(4),
                cursor.getInt(5));
    }


}
