/*
 * Shows a mixed list of surahs and juz headers and narrows it by a text query. getView draws juz
 * entries as bold headers with the juz number and no page, and surahs as plain rows with
 * alternating backgrounds and their number in the page column. searchViewSurah and getFilter both
 * rebuild the shown list from the unfiltered original list, so a search never changes the
 * original.
 */
package id.fenvibex.android.dreamquran.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import id.fenvibex.android.dreamquran.R;
import id.fenvibex.android.dreamquran.entity.Quran;
import id.fenvibex.android.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class SurahListViewAdapter extends BaseAdapter {
    private QuranListHolder holder;
    private LayoutInflater mInflater;
    private List<Quran> listQuran;
    private List<Quran> originalElement;
    private Context ctx;
    /**
     * original is the unfiltered list that searches read from, and metadata is what is shown until
     * the first search replaces it; both are kept by reference.
     */
    public SurahListViewAdapter(Context context, List<Quran> original, List<Quran> metadata) {
        mInflater = LayoutInflater.from(context);
        ctx = context;
        this.listQuran=metadata;
        this.originalElement = original;
    }

    @Override
    public int getCount() {
        return this.listQuran.size();
    }

    @Override
    public Quran getItem(int position) {
        return this.listQuran.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {

        final Quran item = getItem(position);
        if (convertView == null) {
            holder = new QuranListHolder();
            convertView = mInflater.inflate(R.layout.item_surah_list, parent,  false);
            holder.surahName = convertView.findViewById(R.id.surah_name_textview);
            holder.iconImageView = convertView.findViewById(R.id.icon_imageview);
            holder.pageTextView = convertView.findViewById(R.id.page_textview);
            holder.juz = convertView.findViewById(R.id.juz_textview);

            convertView.setTag(holder);
        } else {
            holder = (QuranListHolder) convertView.getTag();
        }

        // Juz headers hide the page column with INVISIBLE, which keeps its space in the layout.
        // Every field is set in both branches because rows are recycled between the two kinds.
        if(item.isJuz){
            holder.juz.setText(String.valueOf(item.number));
            holder.surahName.setText(item.text);
            holder.surahName.setTypeface(null, Typeface.BOLD);
            holder.pageTextView.setVisibility(View.INVISIBLE);
            holder.iconImageView.setImageResource(R.drawable.ic_juz);
            convertView.setBackgroundResource(R.drawable.list_surah_juz_selector);
        }else{
            // The alternation counts positions in the shown list, juz headers included, so it
            // shifts whenever a search changes which rows are shown.
            if(position%2==0)
                convertView.setBackgroundResource(R.drawable.list_surah_odd_selector);
            else
                convertView.setBackgroundResource(R.drawable.list_surah_even_selector);

            holder.juz.setText("");
            holder.pageTextView.setVisibility(View.VISIBLE);
            holder.iconImageView.setImageResource(R.drawable.ic_audio);
            holder.surahName.setText(item.text);
            holder.pageTextView.setText(String.valueOf(item.number));
            holder.surahName.setTypeface(null, Typeface.NORMAL);
        }
        return convertView;
    }


    /**
     * Matching ignores case by uppercasing both sides, so the query ka matches the text Al-Kahf,
     * and an empty query restores every entry; the matches go into a new list that replaces the
     * shown one.
     */
    public void searchViewSurah(String newText) {
        List<Quran> elms = new ArrayList<Quran>();
        for(int i=0;i<originalElement.size();i++){
            Quran surah = originalElement.get(i);
            if(surah.text.toUpperCase().contains(newText.toUpperCase())){
                elms.add(surah);
            }
        }
        Logger.log("elms.length=>"+elms.size());
        listQuran = elms;
        notifyDataSetChanged();
    }



    /**
     * A surah matches when its lowercased text contains the lowercased query. An empty query
     * matches every surah, because contains("") is always true.
     */
    public Filter getFilter(){
        return new Filter(){
            @Override
            protected FilterResults performFiltering(CharSequence charsequence) {
                // performFiltering runs on the Filter's worker thread and only reads
                // originalElement; the result is swapped in on the UI thread by publishResults.
                FilterResults filteresult=new FilterResults();
                ArrayList<Quran> quranlist = new ArrayList<Quran>();
                if(charsequence!=null){
                    // With no original entries, the result is an empty list, so the shown list
                    // empties.
                    if(originalElement!=null && originalElement.size()>0){
                        for(Quran quran:originalElement){
                            if(quran.text.toLowerCase().contains(charsequence.toString().toLowerCase()))
                                quranlist.add(quran);
                        }
                    }
                    filteresult.values=quranlist;
                }
                return filteresult;
            }
            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // The shown list is replaced, not edited, so the original list stays intact for
                // the next query.
                listQuran=(ArrayList<Quran>)filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    public Context getCtx() {
        return ctx;
    }

    public void setCtx(Context ctx) {
        this.ctx = ctx;
    }

    public class QuranListHolder {

        TextView surahName;
        TextView ketSurat;
        TextView pageTextView;
        TextView textView4;
        TextView juz;
        View layout;
        TextView page;
        ImageView iconImageView;

    }

}
