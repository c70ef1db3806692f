package com.lanrolor.voxcomobile.fragments.message;

import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.bignerdranch.android.multiselector.ModalMultiSelectorCallback;
import com.bignerdranch.android.multiselector.MultiSelector;
import com.bignerdranch.android.multiselector.SelectableHolder;
import com.lanrolor.LanrolorApi;
import com.lanrolor.models.viewmodels.MessageVM;
import com.lanrolor.voxcomobile.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Action mode of the message list: rows are selected by tap while the mode is active, and the
 * delete action marks every selected message deleted.
 */
public class MessageDeleteMultipleItems extends ModalMultiSelectorCallback {
    private MessagesFragment fragment;
    private List<MessageVM> items = new ArrayList<>();
    private ActionMode actionMode;

    public MessageDeleteMultipleItems(MessagesFragment fragment) {
        // Each instance has its own selector, so the two message pages never share a selection.
        super(new MultiSelector());
        this.fragment = fragment;
    }

    /**
     * The list shown by the adapter, without its header row.
     */
    public void setItems(List<MessageVM> items) {
        this.items = items;
    }

    public void setSelected(SelectableHolder holder, boolean selected) {
        getMultiSelector().setSelected(holder, selected);
    }

    /**
     * Toggles the row and returns true while the mode is active; returns false otherwise.
     */
    public boolean tapSelection(SelectableHolder holder) {
        return getMultiSelector().tapSelection(holder);
    }

    /**
     * Ends the action mode if one is active.
     */
    public void onDestroy() {
        // finish() calls onDestroyActionMode, which clears the selection and this field.
        if (actionMode != null)
            actionMode.finish();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // super clears old selections and makes the rows selectable.
        super.onCreateActionMode(mode, menu);
        // Kept so that onDestroy and a page change can end the mode from outside.
        actionMode = mode;
        mode.getMenuInflater().inflate(R.menu.menu_message_delete, menu);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Returning false leaves any other item to the default handling.
        if (item.getItemId() != R.id.action_delete)
            return false;

        // Selected positions are adapter positions; position 0 is the sorting header, so item
        // index is position - 1. The messages are collected first because the refresh below
        // refills the same list.
        List<MessageVM> selected = new ArrayList<>();
        for (int position : getMultiSelector().getSelectedPositions()) {
            selected.add(items.get(position - 1));
        }
        for (MessageVM vm : selected) {
            // Uses the fragment's activity as the context, so the fragment must still be attached
            // here.
            LanrolorApi.deleteMessage(fragment.getActivity(), vm.id);
        }
        // The list is refreshed before the mode ends, while the deleted messages are already
        // marked.
        fragment.notifyDataSetChanged();
        mode.finish();
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        super.onDestroyActionMode(mode);
        // Cleared here as well, so the next mode starts with no selection, however this one ended.
        getMultiSelector().clearSelections();
        actionMode = null;
    }
}
