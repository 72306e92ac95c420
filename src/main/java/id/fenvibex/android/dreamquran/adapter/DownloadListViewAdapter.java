/*
 * Lists juz entries with a download checkbox and a progress gauge, where each row's progress comes
 * from counting that juz's page images already on disk. getView inflates or recycles a row and
 * calls reset() on the row's thread, which rebinds it to the juz now shown. The thread then walks
 * pages from the juz's start, posting a percentage to the UI thread after each page and parking on
 * its lock near the end. Checkbox clicks write back into each Juz, and getSources hands out that
 * same list.
 */
package id.fenvibex.android.dreamquran.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import id.fenvibex.android.dreamquran.R;
import id.fenvibex.android.dreamquran.entity.Juz;
import id.fenvibex.android.utils.CommonUtils;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.pawelkleczkowski.customgauge.CustomGauge;

/**
 * Each inflated row owns a background AnimatedThread that counts this juz's page images on disk
 * and drives the row's gauge, until release() stops them all.
 */
public class DownloadListViewAdapter extends BaseAdapter {
    private QuranListHolder holder;
    private LayoutInflater mInflater;
    private List<Juz> listQuran;
    private List<Juz> originalElement;
    private Context ctx;
    private NumberFormat nf;
    /**
     * Counts rows inflated so far; each new thread gets this count, but the reset() that getView
     * makes right after sets the thread's index back to 0.
     */
    private int holderIndex = 0;
    /**
     * Grows by one for each inflated row and is only read by release().
     */
    private final List<AnimatedThread> threads = new ArrayList<>();
    public DownloadListViewAdapter(Context context, List<Juz> metadata) {
        mInflater = LayoutInflater.from(context);
        ctx = context;
        this.listQuran=metadata;
        nf = NumberFormat.getInstance(Locale.US);
        // Page numbers are padded to three digits in the file names' Latin digits, so page 7 gives
        // DQ_007.png on any device locale.
        nf.setMinimumIntegerDigits(3);
    }

    @Override
    public int getCount() {
        return listQuran.size();
    }

    @Override
    public Juz getItem(int position) {
        return listQuran.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        final Juz quran = getItem(position);
        if (convertView == null) {
            holder = new QuranListHolder();
            convertView = mInflater.inflate(R.layout.item_list_download, parent,  false);
            holder.progressTextView = convertView.findViewById(R.id.progress_textview);
            holder.juzTextView = convertView.findViewById(R.id.juz_name_textview);
            holder.progressGaugeView = convertView.findViewById(R.id.progress_gaugeview);
            holder.downloadCheckBox = convertView.findViewById(R.id.download_checkbox);
            // Until reset() gives the thread a holder, customGauge is null and its passes post
            // nothing; reset() then moves it to the juz's start page.
            holder.animatedThread = new AnimatedThread(holderIndex, quran);
            holderIndex ++;
            holder.animatedThread.start();
            threads.add(holder.animatedThread);
            convertView.setTag(holder);
        } else {
            holder = (QuranListHolder) convertView.getTag();
        }

        if(position%2==0){
            convertView.setBackgroundColor(Color.parseColor("#EDF7FF"));
        }else{
            convertView.setBackgroundColor(Color.parseColor("#F5FAFF"));
        }

        // Rebinding on every bind makes a recycled row's thread stop counting for its old juz and
        // start again from the new juz's first page.
        holder.animatedThread.reset(quran, holder);
        holder.downloadCheckBox.setChecked(quran.isChecked());
        // The click writes the box's state into the Juz, so the selection survives row recycling
        // and is what callers of getSources see.
        holder.downloadCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox view  = (CheckBox) v;
                quran.setChecked(view.isChecked());
            }
        });
        holder.downloadCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });
        return convertView;
    }

    /**
     * Stops the rows' threads; the list's screen calls it when its view is destroyed.
     */
    public void release() {
        // An interrupt ends a thread only while it sleeps or waits on its lock, or at its next
        // sleep or wait, where the InterruptedException makes run() return.
        for (AnimatedThread thread : threads) {
            thread.interrupt();
        }
    }

    /**
     * Returns the adapter's own list, not a copy, with each Juz's checked flag kept current by the
     * row checkboxes.
     */
    public List<Juz> getSources(){
        return listQuran;
    }

    public Context getCtx() {
        return ctx;
    }

    public void setCtx(Context ctx) {
        this.ctx = ctx;
    }

    public class QuranListHolder {

        CustomGauge progressGaugeView;
        CheckBox downloadCheckBox;
        TextView progressTextView;
        TextView juzTextView;
        View layout;
        ImageView iconImageView;
        DownloadListViewAdapter.AnimatedThread animatedThread;
    }

    public class AnimatedThread extends Thread {

        /**
         * Page number currently being checked; reset() sets it to the juz's first page.
         */
        Integer value = 0;
        Juz juz = null;
        QuranListHolder customGauge = null;
        /**
         * reset() changes the shared fields while holding this lock. run() holds it to snapshot
         * them and to choose between rescanning, parking and moving on. It is also the monitor
         * that run() waits on.
         */
        Object lock = new Object();
        int index = 0;
        /**
         * Set by reset(); while it is set, run() posts no progress, and the next decision step
         * clears it and zeroes the count so counting starts over at the new start page.
         */
        boolean restart = false;

        public AnimatedThread(int index, Juz juz) {
            this.index = index;
            this.juz = juz;
        }

        /**
         * Wakes a parked thread without rebinding it, so the thread checks its current page again
         * and posts a fresh percentage.
         */
        public void notifyLock(){
            synchronized (lock) {
            lock.notify();
            }
        }

        /**
         * Notifying first is harmless, because the woken thread cannot leave wait() until this
         * block releases the lock, and by then all fields are updated.
         */
        public void reset(Juz juz, QuranListHolder customGauge){
            synchronized (lock) {
                lock.notify();
                this.juz = juz;
                this.customGauge = customGauge;
                this.value = juz.getStart();
                this.index = 0;
                this.restart = true;
            }
        }

        @Override
        public void run() {
            // Since value stops rising at end - 1, where the thread parks, the loop normally ends
            // through an interrupt rather than through this condition.
            while (this.value <= juz.getEnd()) {
                // Only the file's existence is checked, once per page, in the directory that
                // CommonUtils gives for this context.
                String filePath = CommonUtils.getRealDirectory(ctx) + "DQ_" + nf.format(this.value) + ".png";
                try {
                    File f = new File(filePath);

                    if (f.exists()) {
                        this.index++;
                    }

                    // The juz, its gauge and its count are taken together, because reset() may bind
                    // the row to another juz before the UI thread runs. A count that reset() cut
                    // short is not shown.
                    final Juz rowJuz;
                    final QuranListHolder rowGauge;
                    final Double percentageTemp;
                    synchronized (lock) {
                        rowJuz = juz;
                        rowGauge = this.restart ? null : customGauge;
                        // The count is taken over end - start pages; for example, start 22 and end
                        // 42 give 20, and because pages start through end - 1 are checked, all 20
                        // present yield 100%.
                        percentageTemp = (100 * index) / (double) (juz.getEnd() - juz.getStart());
                    }
                    // The adapter's context must be an Activity for this cast, and the UI work is
                    // queued, so it can run after the worker has moved on.
                    if (rowGauge != null) ((Activity) ctx).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Juz juz = rowJuz;
                            QuranListHolder customGauge = rowGauge;
                            Double percent = percentageTemp;
                            // The shown percentage never drops below what the juz last recorded,
                            // so a rescan that starts from zero leaves the gauge where it was
                            // until the count catches up.
                            if(percent.intValue() < juz.getCurrentDownloaded()){
                                percent = juz.getCurrentDownloaded() * 1.0;
                            }

                            if(percent >= 100){
                                customGauge.juzTextView.setText("Juz " + juz.getJuz()+" "+ctx.getString(R.string.downloaded));
                            }else {
                                customGauge.juzTextView.setText("Juz " + juz.getJuz());
                            }
                            // Writing the shown value back lets that floor carry over to the next
                            // rescan of this juz.
                            juz.setCurrentDownloaded(percent.intValue());
                            customGauge.progressGaugeView.setValue(percent.intValue());
                            customGauge.progressTextView.setText(String.valueOf(percent.intValue()) + "%");
                        }
                    });

                    // at the last page, wait until reset() wakes the thread for a new item
                    synchronized (lock) {
                        // The thread parks once value reaches end - 1 and stays parked until reset
                        // or notifyLock wakes it.
                        if (this.restart) {
                            // reset() came during this pass: drop its count and check the start page again.
                            this.restart = false;
                            this.index = 0;
                        } else if (this.value == juz.getEnd() - 1) {
                            if(juz.getCurrentDownloaded() >= 100){
                                // For a juz already recorded as complete, the count is set to the
                                // full span, so a later wake computes at least 100%.
                                this.index = juz.getEnd() - juz.getStart();
                            }
                            lock.wait();
                        } else {
                            // The 20 ms pause paces the gauge: a 20-page juz takes at least 0.4 s
                            // to sweep.
                            Thread.sleep(20);
                            this.value++;
                        }
                    }

                } catch (InterruptedException e) {
                    // release() interrupted the thread: its list is gone.
                    return;
                }
            }
        }
    }
}
