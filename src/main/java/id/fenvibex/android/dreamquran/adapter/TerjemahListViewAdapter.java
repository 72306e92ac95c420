/*
 * Shows translation rows for a list of ayahs in a ListView. refresh copies the given list into the
 * adapter's own list and computes a colour step. getView uses that step and the row position to
 * shade each ayah number's background, with red and green fixed and a blue channel that grows down
 * the list.
 */
package id.fenvibex.android.dreamquran.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import id.fenvibex.android.dreamquran.R;
import id.fenvibex.android.dreamquran.entity.Bookmark;
import id.fenvibex.android.dreamquran.entity.Terjemah;

import java.util.ArrayList;
import java.util.List;

public class TerjemahListViewAdapter extends BaseAdapter {

    private List<Terjemah> listTerjemah = new ArrayList<Terjemah>();
    private LayoutInflater mInflater;
    private Context ctx;
    /**
     * Shared by all getView calls and reassigned on each, so it refers only to the holder of the
     * row bound last.
     */
    private QuranListHolder holder;

    private List<Bookmark> originalElement;

    public TerjemahListViewAdapter(Context cxt){
        mInflater = LayoutInflater.from(cxt);
        this.ctx = cxt;
    }

    /**
     * Copies the list instead of keeping it, so later changes to terjemahList reach the adapter
     * only through another refresh.
     */
    public void refresh(List<Terjemah> terjemahList){

        this.listTerjemah.clear();
        this.listTerjemah.addAll(terjemahList);
        // Integer division spreads the blue channel over the rows: 10 rows give a step of 25, so
        // row 4 gets 100. An empty list uses 0 to avoid dividing by zero, and more than 255 rows
        // also give 0.
        colorDiff  = this.listTerjemah.isEmpty() ? 0 : (255/this.listTerjemah.size());
        notifyDataSetChanged();
    }

    public class QuranListHolder {
        View layout;
        TextView ayahNumber;
        TextView terjemahTextView;
    }

    @Override
    public int getCount() {
        return listTerjemah.size();
    }

    private int colorDiff = 0;
    private int colorNow = 0;
    /*
    * 3f9bff blue
    *
    * */
    @Override
    public Terjemah getItem(int position) {
        return listTerjemah.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Terjemah terjemah = getItem(position);

        if (convertView == null) {
            holder = new QuranListHolder();

            convertView = mInflater.inflate(R.layout.item_terjemah_list, parent, false);
            holder.ayahNumber = convertView.findViewById(R.id.ayah_textview);
            holder.terjemahTextView = convertView.findViewById(R.id.terjemah_textview);

            convertView.setTag(holder);
        } else {
            holder = (QuranListHolder) convertView.getTag();
        }

        // With the step from refresh the product stays below 256, for example 0, 85 and 170 for
        // three rows; the reset only catches a larger value.
        colorNow = (colorDiff)*position;
        if(colorNow>255)colorNow = 0;


            holder.ayahNumber.setBackgroundColor(Color.rgb(63, 155, colorNow));

        // Rows alternate between two light backgrounds by position.
        if (position % 2 == 0) {
            convertView.setBackgroundColor(Color.parseColor("#EDF7FF"));
        } else {
            convertView.setBackgroundColor(Color.parseColor("#F5FAFF"));
        }

        // Ayah 0 marks a row shown in bold without a number.
        if(terjemah.getAyah()!=0){
            holder.ayahNumber.setText(String.valueOf(terjemah.getAyah()));
            holder.terjemahTextView.setTypeface(Typeface.DEFAULT);
        }else{
            holder.ayahNumber.setText("");
            holder.terjemahTextView.setTypeface(Typeface.DEFAULT_BOLD);
        }
        // trim drops leading and trailing whitespace from the stored text before it is shown.
        holder.terjemahTextView.setText(terjemah.getTerjemah().trim());

        return convertView;
    }

    public Context getCtx() {
        return ctx;
    }

    public void setCtx(Context ctx) {
        this.ctx = ctx;
    }
}
