/*
 * Home screen showing counts for all, downloading, seeding and completed torrents, labels and
 * feeds, with each row opening a matching screen. A spinning loader runs from onCreate until the
 * first onPostTaskDone. That call hides the loader, reveals the counts and attaches click
 * listeners once, guarded by initLoadDone. Every onPostTaskDone rewrites all six counts from the
 * shared state data. The ViewHolder resolves each view once, so later methods read fields instead
 * of searching the layout.
 */
package com.belsaria.web;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsaria.common.Util;
import com.belsaria.model.TorrentStructs;

public class Main extends ClientDataView implements View.OnClickListener {
    private Animation loadAnimation = null;
    private ViewHolder holder = null;
    private boolean initLoadDone = false;

    /**
     * Must be built after setContentView, since its constructor finds each view in the inflated
     * layout.
     */
    static class ViewHolder {
        TextView all_count, dl_count, seed_count, completed_count, lbls_count, feed_count;
        ImageView ldr;
        LinearLayout all,dl,seed,completed,lbls,feed;

        ViewHolder(Main ctx) {
            all_count = ctx.findViewById(R.id.all_torrents_count);
            dl_count = ctx.findViewById(R.id.downloading_count);
            seed_count = ctx.findViewById(R.id.seeding_count);
            completed_count = ctx.findViewById(R.id.completed_count);
            lbls_count = ctx.findViewById(R.id.labels_count);
            feed_count = ctx.findViewById(R.id.feeds_count);
            
            ldr = ctx.findViewById(R.id.torrents_loader);

            all = ctx.findViewById(R.id.all_torrents_label);
            dl = ctx.findViewById(R.id.downloading_label);
            seed = ctx.findViewById(R.id.seeding_label);
            completed = ctx.findViewById(R.id.completed_label);
            lbls = ctx.findViewById(R.id.labels_label);
            feed = ctx.findViewById(R.id.feeds_label);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Built before the animation starts because startLoaderAnimation reads holder.ldr.
        holder = new ViewHolder(this);
        loadAnimation = AnimationUtils.loadAnimation(this, R.anim.rotation);
        loadAnimation.reset();
        startLoaderAnimation();
    }

    @Override
    public void onStart() {
        super.onStart();
        setImageTints();
    }

    private void setImageTints() {
        // Each row layout's first child is taken as its icon and cast to ImageView before the
        // white tint is applied.
        Util.tintImage(this, R.color.white, (ImageView)holder.all.getChildAt(0));
        Util.tintImage(this, R.color.white, (ImageView)holder.dl.getChildAt(0));
        Util.tintImage(this, R.color.white, (ImageView)holder.seed.getChildAt(0));
        Util.tintImage(this, R.color.white, (ImageView)holder.completed.getChildAt(0));
        Util.tintImage(this, R.color.white, (ImageView)holder.lbls.getChildAt(0));
        Util.tintImage(this, R.color.white, (ImageView)holder.feed.getChildAt(0));
    }

    /**
     * Maps the tapped row's id to a target screen. The downloading, seeding and completed rows
     * pass a filter extra, while the all-torrents row passes none.
     */
    public void onClick(View v) {
        Intent intent = null;
        Util.L.d("click on " + v.getId());

        switch(v.getId()) {
        case R.id.all_torrents_label:
            intent = new Intent(this, Torrents.class);
            break;
        case R.id.downloading_label:
            intent = new Intent(this, Torrents.class);
            intent.putExtra("filter", "Downloading");
            break;
        case R.id.seeding_label:
            intent = new Intent(this, Torrents.class);
            intent.putExtra("filter", "Seeding");
            break;
        case R.id.completed_label:
            intent = new Intent(this, Torrents.class);
            intent.putExtra("filter", "Completed");
            break;
        case R.id.labels_label:
            intent = new Intent(this, Labels.class);
            break;
        case R.id.feeds_label:
            intent = new Intent(this, Feeds.class);
            break;
        }

        startActivity(intent);
    }

    protected View getContentView() {
        return findViewById(R.id.main_page);
    }

    protected void onMenuDisplay(Menu menu) {
    }

    protected void onPostTaskDone() {
        // Runs only on the first completed load. Before it, the count views keep their layout
        // visibility and the rows have no click listeners.
        if(!this.initLoadDone) {
            stopLoaderAnimation();
            setupCountViews();
            this.initLoadDone = true;
        }

        // update model data
        holder.all_count.setText(Integer.toString(this.stateMgr.data.getLabelCount(null)));
        // The downloading and seeding counts use the quick-status names as label keys, while
        // completed uses the literal name Completed. The labels and feeds counts are plain list
        // sizes.
        holder.dl_count.setText(Integer.toString(this.stateMgr.data.getLabelCount(TorrentStructs.QUICK_STATUS.DOWN.name)));
        holder.seed_count.setText(Integer.toString(this.stateMgr.data.getLabelCount(TorrentStructs.QUICK_STATUS.SEED.name)));
        holder.completed_count.setText(Integer.toString(this.stateMgr.data.getLabelCount("Completed")));
        holder.lbls_count.setText(Integer.toString(this.stateMgr.data.getLabels().size()));
        holder.feed_count.setText(Integer.toString(this.stateMgr.data.feeds.size()));
    }

    protected void onUpdateModel() {
    }

    /**
     * Listeners are attached only here, so the rows ignore taps until the first load finishes.
     */
    private void setupCountViews() {
        holder.all_count.setVisibility(View.VISIBLE);
        holder.dl_count.setVisibility(View.VISIBLE);
        holder.seed_count.setVisibility(View.VISIBLE);
        holder.completed_count.setVisibility(View.VISIBLE);
        holder.lbls_count.setVisibility(View.VISIBLE);
        holder.feed_count.setVisibility(View.VISIBLE);

        holder.all.setOnClickListener(this);
        holder.dl.setOnClickListener(this);
        holder.seed.setOnClickListener(this);
        holder.completed.setOnClickListener(this);
        holder.lbls.setOnClickListener(this);
        holder.feed.setOnClickListener(this);
    }

    private void startLoaderAnimation() {
        // Clears any running animation before starting the rotation loaded in onCreate.
        holder.ldr.clearAnimation();
        holder.ldr.startAnimation(loadAnimation);
    }

    private void stopLoaderAnimation() {
        // Hides the loader and stops its rotation; this class does not restart it afterwards.
        holder.ldr.setVisibility(View.GONE);
        holder.ldr.clearAnimation();
    }
}
