/*
 * Builds an ordered list of settings rows through chained calls. Each row method appends a new
 * SettingsItem and makes it the current one. The onClick and onChecked calls attach listeners to
 * whichever item was added last, so they must come after the row they belong to. Each row stores
 * the layout resource used to draw it in cellId, and build returns the same list the builder keeps
 * filling.
 */
package com.lanrolor.voxcomobile.fragments.settings;

import android.view.View;

import com.lanrolor.voxcomobile.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsMenuBuilder {

    /**
     * Rows in call order; build hands out this very list, so rows added after build also appear in
     * it.
     */
    private List<SettingsItem> list = new ArrayList<>();
    /**
     * Most recently added row; null until the first row method runs, so calling onClick or
     * onChecked first throws a NullPointerException.
     */
    private SettingsItem currentItem;

    public SettingsMenuBuilder attribute(String attrName, String attrVal){
        currentItem = new SettingsItem();
        list.add(currentItem);
        currentItem.name = attrName;
        // value is set only here; every other row kind leaves it null.
        currentItem.value = attrVal;
        currentItem.cellId = R.layout.fragment_settings_attribute;
        return this;
    }

    public SettingsMenuBuilder header(String attrName){
        currentItem = new SettingsItem();
        list.add(currentItem);
        currentItem.name = attrName;
        currentItem.cellId = R.layout.fragment_settings_header;
        return this;
    }

    public SettingsMenuBuilder action(String attrName){
        currentItem = new SettingsItem();
        list.add(currentItem);
        currentItem.name = attrName;
        currentItem.cellId = R.layout.fragment_settings_action;
        return this;
    }

    public SettingsMenuBuilder actionSync(String attrName){
        currentItem = new SettingsItem();
        list.add(currentItem);
        currentItem.name = attrName;
        currentItem.cellId = R.layout.fragment_settings_sync;
        return this;
    }
    public SettingsMenuBuilder actionDelete(String attrName){
        currentItem = new SettingsItem();
        list.add(currentItem);
        currentItem.name = attrName;
        currentItem.cellId = R.layout.fragment_settings_delete;
        return this;
    }

    public SettingsMenuBuilder actionSwitch(String attrName, boolean checked){
        currentItem = new SettingsItem();
        list.add(currentItem);
        currentItem.name = attrName;
        currentItem.cellId = R.layout.fragment_settings_switch;
        // isChecked is set only by this method; every other row kind keeps false.
        currentItem.isChecked = checked;
        return this;
    }

    public SettingsMenuBuilder onClick(View.OnClickListener listener){
        currentItem.listener = listener;
        return this;
    }

    public SettingsMenuBuilder onChecked(OnCheckedChangedListener listener){
        currentItem.checkedChangedListener = listener;
        return this;
    }

    public List<SettingsItem> build(){
        return list;
    }

    public class SettingsItem {
        String name;
        String value;
        public View.OnClickListener listener;
        public OnCheckedChangedListener checkedChangedListener;
        int cellId;
        boolean isChecked;
    }
}
