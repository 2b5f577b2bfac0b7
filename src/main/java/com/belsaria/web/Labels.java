/*
 * Activity listing the labels held in the shared client state. The adapter is built once in
 * onCreate and attached to the list in onStart. When the base view signals new model data,
 * onUpdateModel refreshes the adapter's copy of the labels.
 */
package com.belsaria.web;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import com.belsaria.common.ClientStateManager;

public class Labels extends ClientDataView {
    private ClientStateManager state;
    private ListView lv;
    private LabelListAdapter lla;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.labels);

        state = ClientStateManager.getInstance();
        lla = new LabelListAdapter(this, R.layout.label_item, state);
    }

    @Override
    public void onStart() {
        super.onStart();
        setupListView();
    }

    @Override
    protected View getContentView() {
        return findViewById(R.id.labels_page);
    }

    @Override
    protected void onMenuDisplay(Menu menu) {
    }

    @Override
    protected void onPostTaskDone() {
    }

    @Override
    protected void onUpdateModel() {
        lla.updateLabels();
    }

    private void setupListView() {
        this.lv = findViewById(R.id.label_list);
        // Keeps focus on the list itself rather than on views inside its rows.
        this.lv.setItemsCanFocus(false);
        this.lv.setAdapter(lla);
    }
}
