/*
 * Binds a SparseArray of bookmarks to list rows, one row per entry, showing each bookmark's page
 * and the surah name that QuranInfo derives from that page. Rows are inflated once and then
 * recycled through a holder kept in the view's tag. The first row is labelled as the last reading
 * page. clearBookmarks empties the caller's array in place and refreshes the list.
 */
package id.fenvibex.android.dreamquran.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import id.fenvibex.android.dreamquran.R;
import id.fenvibex.android.dreamquran.common.QuranInfo;
import id.fenvibex.android.dreamquran.entity.Bookmark;

public class BookmarkListViewAdapter extends BaseAdapter {
    private QuranListHolder holder;
    private LayoutInflater mInflater;
    private SparseArray<Bookmark> listBookmark;
    private SparseArray<Bookmark> originalElement;
    private Context ctx;
    /**
     * Keeps the caller's array itself rather than a copy, so clearBookmarks empties the caller's
     * array too, and any change the caller makes shows on the next refresh.
     */
    public BookmarkListViewAdapter(Context context, SparseArray<Bookmark> metadata) {
        mInflater = LayoutInflater.from(context);
        ctx = context;
        this.listBookmark=metadata;
    }

    public void clearBookmarks(){
        this.listBookmark.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return listBookmark.size();
    }

    @Override
    public Bookmark getItem(int position) {
        // SparseArray.get looks up by key, not by index, so position p finds the bookmark stored
        // under key p; this matches getCount only when the keys run from 0 to size - 1.
        return listBookmark.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        final Bookmark item = getItem(position);

        // A new row is inflated and its views are looked up once; a recycled row reuses the holder
        // kept in its tag.
        if (convertView == null) {
            holder = new QuranListHolder();

            convertView = mInflater.inflate(R.layout.item_bookmark_list, parent,  false);

            holder.surahName = convertView.findViewById(R.id.surah_name_textview);
            holder.iconImageView = convertView.findViewById(R.id.icon_imageview);
            holder.pageTextView = convertView.findViewById(R.id.page_textview);
            holder.juz = convertView.findViewById(R.id.juz_textview);
            holder.ketBookmark = convertView.findViewById(R.id.desc_bookmark_textview);

            convertView.setTag(holder);
        } else {
            holder = (QuranListHolder) convertView.getTag();
        }

        // Even positions, starting with the first row at 0, take the odd selector, and odd
        // positions take the even one.
        if(position%2==0)
            convertView.setBackgroundResource(R.drawable.list_surah_odd_selector);
        else
            convertView.setBackgroundResource(R.drawable.list_surah_even_selector);

        // Every field is set on each bind because rows are recycled: clearing the label here stops
        // a reused first row from carrying its label onto another bookmark.
        if(position==0){
            holder.ketBookmark.setText(R.string.last_reading_page);
        }else{
            holder.ketBookmark.setText("");
        }
        holder.juz.setText("");
        holder.pageTextView.setVisibility(View.VISIBLE);
        holder.iconImageView.setImageResource(R.drawable.ic_juz);
        // The surah name is derived from the bookmark's page through QuranInfo and formatted into
        // the label_surah string.
        holder.surahName.setText(ctx.getString(R.string.label_surah, QuranInfo.getSuraNameFromPage(item.getPage())));
        holder.pageTextView.setText(String.valueOf(item.getPage()));
        holder.surahName.setTypeface(null, Typeface.BOLD);
        return convertView;
    }

    public Context getCtx() {
        return ctx;
    }

    public void setCtx(Context ctx) {
        this.ctx = ctx;
    }

    public class QuranListHolder {

        TextView surahName;
        TextView ketBookmark;
        TextView pageTextView;
        TextView textView4;
        TextView juz;
        View layout;
        TextView page;
        ImageView iconImageView;

    }

}
