/*
 * Backs a list of labels where each row shows a label's name and a count read from the shared
 * client state, and tapping a row opens the Torrents screen filtered by that label. The
 * constructor hands the state's label list to the base adapter and also copies it into a private
 * list through updateLabels. getView reads rows from that private copy, so updateLabels must run
 * after label data changes.
 */
package com.belsaria.web;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belsaria.common.ClientStateManager;
import com.belsaria.model.Label;

import java.util.ArrayList;

class LabelListAdapter extends ArrayAdapter<Label>{
    /**
     * Caches a row's two text views so a recycled row skips the findViewById lookups.
     */
    static public class LabelViewHolder {
        public TextView name = null;
        public TextView count = null;
    }

    private ArrayList<Label> lbls = new ArrayList<Label>();
    public ClientStateManager stateMgr;

    public LabelListAdapter(Context context, int textViewResourceId, ClientStateManager state) {
        super(context, textViewResourceId, state.data.getLabels());
        this.stateMgr = state;
        this.updateLabels();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        LabelViewHolder holder = null;

        // A null convertView means no row can be reused, so a new one is inflated and its holder
        // stored as the view's tag; otherwise the holder saved by the earlier inflate is taken
        // back from the tag.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.label_item, null);
            holder = new LabelViewHolder();
            holder.name =  v.findViewById(R.id.label_item_name);
            holder.count = v.findViewById(R.id.label_count);
            v.setTag(holder);
        } else {
            holder = (LabelViewHolder) v.getTag();
        }

        final Label l = lbls.get(position);
        holder.name.setText(l.name);
        holder.count.setText(Integer.toString(ClientStateManager.getInstance().data.getLabelCount(l.name)));
        // The listener is replaced on every bind because a recycled row may have shown another
        // label; the final l captures this row's label for the filter extra.
        v.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                final Intent i = new Intent(view.getContext(), Torrents.class);
                i.putExtra("filter", l.name);
                view.getContext().startActivity(i);
            }
        });

        return v;
    }

    /**
     * Rebuilds the private copy from the state's current labels, then tells attached views the old
     * data is no longer valid.
     */
    public void updateLabels() {
        lbls.clear();
        lbls.addAll(stateMgr.data.getLabels());
        notifyDataSetInvalidated();
    }
}
