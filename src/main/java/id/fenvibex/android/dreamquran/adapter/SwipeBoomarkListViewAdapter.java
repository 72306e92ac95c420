/*
 * Shows bookmarks from a SparseArray in a RecyclerView, reading each row by index with valueAt.
 * Because a SparseArray keeps its keys sorted, row order follows key order rather than insertion
 * order. The array passed in is held by reference, so removeBookmark and clearBookmarks change the
 * caller's array too, then tell RecyclerView what changed. onBindViewHolder fills each recycled
 * QuranListHolder and sends taps to the listener from setListener, which may be left unset.
 */
package id.fenvibex.android.dreamquran.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import id.fenvibex.android.dreamquran.R;
import id.fenvibex.android.dreamquran.common.QuranInfo;
import id.fenvibex.android.dreamquran.entity.Bookmark;
import id.fenvibex.android.dreamquran.manager.BookmarkManager;

public class SwipeBoomarkListViewAdapter extends RecyclerView.Adapter<SwipeBoomarkListViewAdapter.QuranListHolder>{
    public interface BookmarkSurahListener{
        void onClick(Bookmark bookmark);
    }
    private Context mContext;
    private SparseArray<Bookmark> listBookmark;
    private BookmarkSurahListener listener;
    private BookmarkManager bookmarkManager;

    public SwipeBoomarkListViewAdapter(Context context, SparseArray<Bookmark> bookMetadata){

        this.mContext = context;
        this.listBookmark = bookMetadata;
        this.bookmarkManager = new BookmarkManager(mContext);

    }

    /**
     * position is an index into the array, not a key; removeAt shifts later entries down by one,
     * and notifyItemRemoved lets RecyclerView update just that row instead of rebinding all of
     * them.
     */
    public void removeBookmark(int position){
        this.listBookmark.removeAt(position);
        notifyItemRemoved(position);
    }

    public void setListener(BookmarkSurahListener listener){
        this.listener = listener;
    }

    /**
     * No single range describes emptying the whole array, so the adapter falls back to
     * notifyDataSetChanged.
     */
    public void clearBookmarks(){
        this.listBookmark.clear();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public QuranListHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(mContext).inflate(R.layout.item_swipe_bookmark_list, parent, false);
        return new QuranListHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull QuranListHolder holder, int position) {
        final Bookmark bookmark = listBookmark.valueAt(position);

        // Backgrounds alternate by index: position 0, the first row, takes the odd selector and
        // position 1 the even one.
        if (position % 2 == 0) {
            holder.contentView.setBackgroundResource(R.drawable.list_surah_odd_selector);
        } else {
            holder.contentView.setBackgroundResource(R.drawable.list_surah_even_selector);
        }

        // The first row, which holds the lowest key, is labelled as the last reading page; other
        // rows clear the label because holders are recycled and would keep an old label.
        if(position == 0){
            holder.ketBookmark.setText(R.string.last_reading_page);
        }else{
            holder.ketBookmark.setText("");
        }

        holder.juz.setText("");

        holder.pageTextView.setVisibility(View.VISIBLE);
        holder.iconImageView.setImageResource(R.drawable.ic_juz);
        // A missing bookmark or page leaves the surah name blank; otherwise the surah is looked up
        // from the page number and formatted through label_surah, and the page itself fills the
        // page column.
        if (bookmark == null || bookmark.getPage() == null) {
            holder.surahName.setText("");
        }else{
            holder.surahName.setText(mContext.getString(R.string.label_surah, QuranInfo.getSuraNameFromPage(bookmark.getPage())));
            holder.pageTextView.setText(String.valueOf(bookmark.getPage()));
        }

        // The listener field is read when the tap happens, so a listener set after binding still
        // receives it; the bookmark passed is the one captured when this row was bound.
        holder.contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(SwipeBoomarkListViewAdapter.this.listener != null){
                    SwipeBoomarkListViewAdapter.this.listener.onClick(bookmark);
                }
            }
        });




        holder.surahName.setTypeface(null, Typeface.BOLD);
    }

    @Override
    public int getItemCount() {
        return listBookmark.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the index, so a row's id changes when rows above it are removed.
        return position;
    }

    /**
     * Uses the same index lookup as binding, so it returns the bookmark shown at that row.
     */
    public Bookmark getItem(int position) {
        return listBookmark.valueAt(position);
    }

    /**
     * Finds each row's views once when the row is inflated so that binding does no view lookups.
     */
    public class QuranListHolder extends RecyclerView.ViewHolder {
        View layout;
        TextView surahName;
        TextView page;
        TextView juz;
        TextView ketBookmark;
        TextView textView4;
        TextView pageTextView;
        View contentView;
        ImageView iconImageView;
        public QuranListHolder(View quranView) {
            super(quranView);
            this.layout = quranView;
            surahName = quranView.findViewById(R.id.surah_name_textview);
            iconImageView = quranView.findViewById(R.id.icon_imageview);
            pageTextView = quranView.findViewById(R.id.page_textview);
            juz = quranView.findViewById(R.id.juz_textview);
            ketBookmark = quranView.findViewById(R.id.desc_bookmark_textview);
            this.contentView = quranView.findViewById(R.id.content_view);

        }
    }
}
