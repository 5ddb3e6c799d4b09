/*
 * Holds a list of items for an Android list view and refreshes attached views after each change.
 * Every mutating call edits the list while holding SyncLock, then calls onDataChange outside the
 * lock, which notifies observers only while change notifications are enabled. Callers can turn
 * notifications off, make several edits, then pass force to notifyDataSetChanged to refresh once.
 * getView only inflates the delegate layout, so subclasses bind item data to the row.
 */
package com.quatavia.musicshaker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quatavia.musicshaker.helper.Track;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * ArrayAdapter with dynamic updates (no need for notifyDataChanged)
 */
public class DynamicArrayAdapter<T> extends BaseAdapter {

    private static final String TAG = "DynamicAdapter";

    private final Object SyncLock = new Object();
    private Context m_Context = null;
    private LayoutInflater m_Inflater = null;
    private int m_DelegateResourceId;
    private boolean m_ChangeNotificationsEnabled = true;
    /**
     * Holds the reference it was given, not a copy, so edits made through this adapter also show
     * up in the caller's list.
     */
    private List<T> m_AllItems = null;


    public DynamicArrayAdapter(Context context, int delegateResourceId) {
        this(context, delegateResourceId, new ArrayList<T>());
    }

    public DynamicArrayAdapter(Context context, int delegateResourceId, List<T> items) {

        m_Context = context;
        m_DelegateResourceId = delegateResourceId;
        m_AllItems = items;

        m_Inflater = (LayoutInflater) m_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }


    // Overriden abstract / virtual functions section

    @Override
    public int getCount() {
        return m_AllItems.size();
    }

    @Override
    public T getItem(int position) {
    	return m_AllItems.get(position);
    }

    @Override
    public long getItemId(int position) {
            // Item ids are positions, so an item's id changes whenever items before it are
            // inserted or removed.
            return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // Returns a fresh, unbound row inflated against the parent without attaching it;
            // content is left to subclasses.
            return m_Inflater.inflate(m_DelegateResourceId, parent, false);
        }

        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
            notifyDataSetChanged(false);
    }

    public void notifyDataSetChanged(boolean force) {
        // With notifications disabled only force true reaches observers; the no-argument overload
        // passes false, so it is silenced too.
        if (force || m_ChangeNotificationsEnabled)
            super.notifyDataSetChanged();
    }

    // Get/Set section

    public Context getContext() {return m_Context;}

    public LayoutInflater getLayoutInflater() {return m_Inflater;}

    public int getDelegateResourceId() {return m_DelegateResourceId;}

    public boolean getChangeNotificationsEnabled() {
            return m_ChangeNotificationsEnabled;
    }

    public void setChangeNotificationsEnabled(boolean value) {

        m_ChangeNotificationsEnabled = value;

    }

    private void onDataChange() {

            notifyDataSetChanged();

    }

    /**
     * Returns the live list, so changes made through it bypass SyncLock and send no notification.
     */
    public List<T> getAllItems() {
            return m_AllItems;
    }

    public void setAllItems(List<T> value) {
            m_AllItems = value;
            onDataChange();
    }

    // List operations section

    public void add(T item) {

        synchronized (SyncLock) {
                m_AllItems.add(item);
        }

        // Notification runs after the lock is released, so observer callbacks never run while
        // SyncLock is held.
        onDataChange();
    }

    public void addAll(ArrayList<T> items) {

        synchronized (SyncLock) {
                m_AllItems.addAll(items);
        }

        onDataChange();
    }

    public void addAllAt(ArrayList<T> items, int position) {

        synchronized (SyncLock) {
                // Inserts the items before position, keeping their order; List.addAll throws
                // IndexOutOfBoundsException if position is below 0 or above the size.
                m_AllItems.addAll(position, items);
        }

        onDataChange();
    }

    public void insert(T item, int index) {

        synchronized (SyncLock) {
                m_AllItems.add(index, item);
        }

        onDataChange();
    }

    public void remove(T item) {

        synchronized (SyncLock) {
                // Removes only the first element that equals item; if none matches the list is
                // unchanged but observers are still notified.
                m_AllItems.remove(item);
        }

        onDataChange();
    }

    public T removeAt(int index) {

        T removedItem;

        synchronized (SyncLock) {
                removedItem = m_AllItems.remove(index);
        }

        onDataChange();

        return removedItem;
    }

    public void clear() {

        synchronized (SyncLock) {
                m_AllItems.clear();
        }

        onDataChange();
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }


    public void sort(Comparator<? super T> comparator) {

        synchronized (SyncLock) {
                // Collections.sort is stable, so items the comparator ranks equal keep their
                // relative order.
                Collections.sort(m_AllItems, comparator);
        }

        onDataChange();
    }

    public int firstIndexOf(Track track) {
        // Matches by the list's equals comparison, returning -1 when no element equals track.
        return getAllItems().indexOf(track);
    }

    public int lastIndexOf(Track track) {
        return getAllItems().lastIndexOf(track);
    }
}
