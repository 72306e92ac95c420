/*
 * Lists surahs and juz headers in a RecyclerView and lets the user search them. The adapter keeps
 * two lists: originalElement, the full index that the Filter from getFilter searches, and
 * listQuran, the rows on screen, which publishResults replaces with the search result before
 * rebinding every row. Search results are copies of index rows whose ayah or number may be
 * rewritten to carry the page to show, and onBindViewHolder reads those fields to fill the page
 * column. Clicks, long clicks and play taps go to the SwipeSurahListener if one is set.
 */
package id.fenvibex.android.dreamquran.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import id.fenvibex.android.dreamquran.R;
import id.fenvibex.android.dreamquran.common.QuranInfo;
import id.fenvibex.android.dreamquran.entity.Quran;
import id.fenvibex.android.log.Logger;
import id.fenvibex.android.utils.NumberUtils;

import java.util.ArrayList;
import java.util.List;

public class SwipeSurahRecylerViewAdapter extends RecyclerView.Adapter<SwipeSurahRecylerViewAdapter.ViewHolder>
{

    /**
     * Static, so it is shared by every instance; within this adapter it is only written to the
     * log.
     */
    private static int openPosition = -1;
    /**
     * Index of the row whose player view is shown; -1 matches no row.
     */
    private int selectedItem = -1;
    private List<Quran> originalElement;

    public static interface SwipeSurahListener{
        void onOpen(int position);
        void onClick(Quran quran);
        void onPlayClick(Quran quran);
        void onLongClick(Quran quran);
    }

    /**
     * Each call builds a new Filter. performFiltering runs on the Filter's worker thread and
     * publishResults on the UI thread, which is why only publishResults touches listQuran.
     */
    public Filter getFilter(){

        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence keyword) {
                FilterResults results = new FilterResults();
                ArrayList<Quran> filterList = new ArrayList<Quran>();
                if(keyword != null){
                    // a trailing number in the query selects the ayah or the page
                    String search = keyword.toString().toLowerCase();
                    // For example "al baqarah 255" splits into three words; the last parses to
                    // 255, and the substring drops it together with the space before it, leaving
                    // "al baqarah". A single word is never read as a number here, so a query of
                    // "255" stays as search text with position 0.
                    String [] query = search.split(" ");
                    int position = 0;
                    if(query.length>1){
                        try{
                            position = Integer.parseInt(query[query.length-1]);
                            search = search.substring(0, search.length() - query[query.length-1].length() - 1);
                        }catch(NumberFormatException e){
                            Log.e("SEARCHING", e.getMessage());
                        }
                    }
                    if(originalElement != null && originalElement.size()>0) {
                        for(Quran row:originalElement){
                            // Each search works on a copy, so the index's own rows keep their values.
                            Quran q = new Quran(row.text, row.isJuz, row.number, row.surah);
                            // A text match keeps the row with its ayah set to the trailing number,
                            // so the bound row shows the page of that ayah; with position 0 the
                            // row shows its own number.
                            if (q.text.toLowerCase().contains(search)) {
                                // Entries are kept only when the number is at most that surah's ayah
                                // count; surah is 1-based, hence the -1. Position 0 keeps every
                                // match.
                                if(position!=0 && QuranInfo.SURA_NUM_AYAHS[q.surah-1] < position) {
                                    continue;
                                }
                                //add item to filtered array list
                                q.ayah = position;
                                filterList.add(q);
                            }else if(search.startsWith("page") || search.startsWith("halaman")){
                                if(!q.isJuz){
                                    if(QuranInfo.getSuraNumberFromPage(position) == q.surah){
                                        q.number = position;
                                        filterList.add(q);
                                        break;
                                    }
                                }
                            }else{
                                //add item to filter array
                                if(NumberUtils.isInteger(search)){
                                    // A bare number such as "2" matches a row whose surah equals 2
                                    // and also a row whose number equals 2, so one query can
                                    // return several rows.
                                    int idx = Integer.parseInt(search);
                                    if(idx==q.surah){
                                        filterList.add(q);
                                    }else{
                                        if(idx==q.number){
                                            filterList.add(q);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    results.values = filterList;
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // The shown list becomes the copies built above; originalElement is untouched, so
                // the next search starts again from the full index.
                listQuran = (ArrayList<Quran>)filterResults.values;
                notifyDataSetChanged();
            }

        };
    }

    public void setPlaying(boolean playing, int position, int downloading) {
    }


    /**
     * Finds each row's views once at inflation; convertView keeps the row's root view.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{
        View convertView;
        TextView surahName;
        TextView page;
        TextView juz;
        TextView ketSurat;
        TextView textView4;
        TextView pageTextView;
        TextView progressTextView;
        View contentView;
        View playerView;
        ImageView imageView;
        ImageView iconImageView;

        public ViewHolder(View convertView) {
            super(convertView);
            this.convertView = convertView;
            surahName = convertView.findViewById(R.id.surah_name_textview);
            iconImageView = convertView.findViewById(R.id.icon_imageview);
            pageTextView = convertView.findViewById(R.id.page_textview);
            juz = convertView.findViewById(R.id.juz_textview);
            imageView = convertView.findViewById(R.id.play_imageview);
            progressTextView = convertView.findViewById(R.id.progress_textview);
            contentView = convertView.findViewById(R.id.content_view);
            playerView = convertView.findViewById(R.id.player_view);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + surahName + "'";
        }
    }
    private Context mContext;
    private List<Quran> listQuran;
    private SwipeSurahListener swipeSurahListener;


    /**
     * originalQuran is the index the filter searches and quranMetadata the list shown first; both
     * are kept by reference, not copied.
     */
    public SwipeSurahRecylerViewAdapter(Context context, List<Quran> originalQuran, List<Quran> quranMetadata){

        this.mContext = context;
        this.listQuran = quranMetadata;
        this.originalElement = originalQuran;

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_swipe_surah_list, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return listQuran.size();
    }

    public void setSwipeSurahListener(SwipeSurahListener swipeListener){
        this.swipeSurahListener = swipeListener;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder quranViewHolder, final int position) {
        // Each branch below sets every view property it touches in both cases, because holders are
        // recycled and would otherwise keep the previous row's icon, visibility, padding or
        // typeface.
        final Quran quran = listQuran.get(position);
        if(quran.isPlaying) {
            quranViewHolder.imageView.setImageResource(R.drawable.ic_pause_white_36dp);
        }else{
            quranViewHolder.imageView.setImageResource(R.drawable.ic_play_arrow_white_36dp);
        }

        // Download progress strictly between 0 and 100, for example 42, hides the play button and
        // shows "42%"; both 0 and 100 show the play button.
        if(quran.downloading!=100 && quran.downloading!=0){
            quranViewHolder.imageView.setVisibility(View.GONE);
            quranViewHolder.progressTextView.setVisibility(View.VISIBLE);
            quranViewHolder.progressTextView.setText(quran.downloading+"%");
        }else{
            quranViewHolder.progressTextView.setVisibility(View.GONE);
            quranViewHolder.imageView.setVisibility(View.VISIBLE);
        }

        // Listeners are rebuilt on every bind so they capture this row's Quran object; the
        // listener field is read only when the tap happens.
        quranViewHolder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (swipeSurahListener !=null) swipeSurahListener.onPlayClick(quran);
            }
        });
        quranViewHolder.contentView.setOnClickListener(v->{
            if (swipeSurahListener !=null) swipeSurahListener.onClick(quran);
        });
        quranViewHolder.contentView.setOnLongClickListener(v-> {
            if (swipeSurahListener !=null) swipeSurahListener.onLongClick(quran);
            // Returning true consumes the long press, so no click is delivered after it.
            return true;
        });
        if(position == selectedItem){
            quranViewHolder.playerView.setVisibility(View.VISIBLE);
        }else{
            quranViewHolder.playerView.setVisibility(View.GONE);
        }

        // Juz headers show their number in the juz column, a bold title, the juz icon and their
        // own background; INVISIBLE hides the page column but keeps its space in the layout.
        if(quran.isJuz){
            quranViewHolder.juz.setText(String.valueOf(quran.number));
            quranViewHolder.surahName.setText(quran.text);
            quranViewHolder.surahName.setTypeface(null, Typeface.BOLD);
            quranViewHolder.pageTextView.setVisibility(View.INVISIBLE);
            quranViewHolder.iconImageView.setVisibility(View.VISIBLE);
            quranViewHolder.iconImageView.setImageResource(R.drawable.ic_juz);
            quranViewHolder.surahName.setPadding(10, 0, 0, 0);
            quranViewHolder.contentView.setBackgroundResource(R.drawable.list_surah_juz_selector);
        }else{
            Logger.log("openPosition="+openPosition);
            Logger.log("position="+position);
            // Surah rows alternate backgrounds by position, index 0 taking the odd selector.
            if (position % 2 == 0) {
                quranViewHolder.contentView.setBackgroundResource(R.drawable.list_surah_odd_selector);
            } else {
                quranViewHolder.contentView.setBackgroundResource(R.drawable.list_surah_even_selector);
            }

            quranViewHolder.juz.setText("");
            quranViewHolder.pageTextView.setVisibility(View.VISIBLE);
            quranViewHolder.iconImageView.setVisibility(View.GONE);
            quranViewHolder.surahName.setPadding(20, 0, 0, 0);
            quranViewHolder.surahName.setText(quran.text);
            // An ayah set by a search, for example surah 2 with ayah 255, shows the page that
            // QuranInfo computes for that surah and ayah; otherwise number is shown as the page.
            if(quran.ayah>0){
                quranViewHolder.pageTextView.setText(String.valueOf(QuranInfo.getPageFromSuraAyah(quran.surah, quran.ayah)));
            }else {
                quranViewHolder.pageTextView.setText(String.valueOf(quran.number));
            }
            quranViewHolder.surahName.setTypeface(null, Typeface.NORMAL);
        }
    }

}
