/*
 * Shows one page image of the reader. onCreateView wires the views, may first read the page's
 * bookmark from the Firebase database, then calls loadImage. loadImage fetches the page file
 * through FileCache2Manager, falls back to Firebase Storage, and hands the file to showImage for
 * sizing, bookmark highlighting and a touch listener that turns press length into a click or long
 * click. A long click finds the ayah under the finger through BlockRepository and opens a popup to
 * play, share or bookmark it, announced by local "INIT_QURAN" broadcasts. Fields such as page,
 * bookmark and bookmarkedStatus carry state between these asynchronous callbacks.
 */
package id.fenvibex.android.dreamquran.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.CornerPathEffect;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.OnProgressListener;

import id.fenvibex.android.dreamquran.R;
import id.fenvibex.android.dreamquran.common.ApplicationConstants;
import id.fenvibex.android.dreamquran.common.CommonUtils;
import id.fenvibex.android.dreamquran.common.DreamquranSettings;
import id.fenvibex.android.dreamquran.common.QuranInfo;
import id.fenvibex.android.dreamquran.entity.Block;
import id.fenvibex.android.dreamquran.entity.Bookmark;
import id.fenvibex.android.dreamquran.entity.Terjemah;
import id.fenvibex.android.dreamquran.enums.StateInfo;
import id.fenvibex.android.dreamquran.manager.BookmarkManager;
import id.fenvibex.android.dreamquran.manager.TranslateManager;
import id.fenvibex.android.dreamquran.repository.BlockRepository;
import id.fenvibex.android.dreamquran.repository.QuranAyahRepository;
import id.fenvibex.android.dreamquran.util.BlockUtils;
import id.fenvibex.android.dreamquran.util.FirebaseUtil;
import id.fenvibex.android.dreamquran.view.QuranImageView;
import id.fenvibex.android.log.Logger;
import id.fenvibex.android.manager.FileCache2Manager;
import id.fenvibex.android.manager.FileCacheManager;
import id.fenvibex.android.utils.ImageUtils;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

import pl.pawelkleczkowski.customgauge.CustomGauge;

/**
 * Build instances through getInstance so page is set; the no-argument constructor leaves it 0,
 * which onCreateView treats as unset and replaces from saved state. The database handle is taken
 * in the constructor, before any lifecycle call.
 */
public class PageQuranFragment extends Fragment {
    /**
     * Corner radius in pixels for the CornerPathEffect of the highlight and crop paints;
     * generatePath also starts each outline 2 * roundSize (20 px) below the first block point.
     */
    private static final int roundSize = 10;
    private ImageView quranImageView;
    private CustomGauge progressGaugeView;
    private View infoView;
    private View leftFrame;
    private View rightFrame;
    private View midLeftFrame;
    private View midRightFrame;
    private TextView translateTextView;
    private ScrollView scrollView;
    /**
     * Bookmark highlight state of the shown image: 0 means not yet decided, 1 means showBookmarked
     * has run, 2 means the page had no complete bookmark and the plain image was set. showImage
     * and loadBitmap look for a bookmark only when it is 0; refreshBookmark, clearBlock and
     * clearingCache reset it to 0.
     */
    private int bookmarkedStatus = 0;
    private BookmarkManager bookmarkManager;
    /**
     * Kept by addObserver, which registers globalLayoutListener on this observer to capture the
     * blurred bars.
     */
    private ViewTreeObserver viewTreeObserver;
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
    /**
     * Blurred strips cut from the top and bottom of the window by addObserver's layout callback;
     * both stay null until it has run, and addObserver registers no new callback once blurToolbar
     * is set.
     */
    private Bitmap blurToolbar;
    private Bitmap blurFooter;
    /**
     * Holds the press start time from ACTION_DOWN, then the press length in milliseconds after
     * ACTION_UP.
     */
    private long timeConsume = 0l;
    private PageQuranListener pageQuranListener;
    /**
     * Page number, also the key for block queries, bookmark lookups, cache requests and the file
     * name; saved and restored across recreation.
     */
    private int page = 0;
    private DreamquranSettings settings;
    /**
     * Number of re-requests made after onOutOfMemoryError; it is only ever incremented, so the
     * MAX_RECONNECT limit of 3 covers the fragment's whole life.
     */
    private int trying = 0;
    private TranslateManager translateManager;
    private TextView progressTextView;
    /**
     * Set when the Firebase Storage fallback starts, so a second load failure shows the retry
     * panel instead of downloading again.
     */
    private boolean fbStorageTry = false;
    /**
     * Set by ACTION_MOVE in showImage's touch listener when the finger drifts more than 3 px;
     * ACTION_UP then performs neither click.
     */
    private boolean cancelingLongTouch = false;
    /**
     * Coordinates of the last ACTION_DOWN in view pixels; the long-click handler tests them
     * against each ayah's blocks.
     */
    private float touchY;
    private float touchX;
    /**
     * Set to PLAY_MUROTTAL by the popup's play button; a later plain tap without a
     * PageQuranListener switches back to TILLAWAH and clears the highlight.
     */
    private StateInfo state = StateInfo.TILLAWAH;
    /**
     * This page's bookmark as last read from Firebase, BookmarkManager or the popup's bookmark
     * button; showImage uses it before falling back to BookmarkManager.
     */
    private Bookmark bookmark;
    /**
     * Saved in instance state; when it comes back true, onCreateView starts no load.
     */
    private boolean quranFailedToLoad = false;
    private BlockRepository blockRepository;
    private QuranAyahRepository quranAyahRepository;
    private FirebaseDatabase db;
    private static final int MAX_RECONNECT = 3;


    /**
     * Sets page directly on the new fragment rather than in an arguments bundle, so it survives
     * recreation only through onSaveInstanceState.
     */
    public static PageQuranFragment getInstance(int page) {
        PageQuranFragment pageQuranFragment = new PageQuranFragment();
        pageQuranFragment.page = page;
        return pageQuranFragment;
    }

    public PageQuranFragment() {
        db = FirebaseUtil.getDatabaseInstance();
    }

    /**
     * Creates settings and the TranslateManager here, so both exist before onCreateView reads
     * settings.purchased and before any translation load.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        settings = DreamquranSettings.getInstance(activity);
        translateManager = new TranslateManager(getActivity());
    }

    /**
     * Returns null until addObserver's layout callback has captured the window.
     */
    public Bitmap getBlurImage() {
        return blurToolbar;
    }

    public Bitmap getBlurImageFooter() {
        return blurFooter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_reader_layout, container, false);
        progressGaugeView = rootView.findViewById(R.id.progress_gaugeview);
        progressTextView = rootView.findViewById(R.id.progress_textview);
        quranImageView = rootView.findViewById(R.id.quran_imageview);
        translateTextView = rootView.findViewById(R.id.translate_textview);
        scrollView = rootView.findViewById(R.id.scroll_view);
        infoView = rootView.findViewById(R.id.info_view);
        leftFrame = rootView.findViewById(R.id.left_frame);
        rightFrame = rootView.findViewById(R.id.right_frame);
        midLeftFrame = rootView.findViewById(R.id.midleft_frame);
        midRightFrame = rootView.findViewById(R.id.midright_frame);
        bookmarkManager = new BookmarkManager(getActivity());
        // The info view is the retry panel: the load failure paths show it, and tapping it hides
        // it and calls loadImage again.
        infoView.setVisibility(View.GONE);
        bookmarkedStatus = 0;
        blockRepository = new BlockRepository(getActivity().getApplication());
        quranAyahRepository = new QuranAyahRepository(getActivity().getApplication());
        // loadImage without force returns at once if the image view already holds a drawable, so a
        // retry only loads when the page is still empty.
        infoView.setOnClickListener(v -> {
            infoView.setVisibility(View.GONE);
            loadImage();
        });
        // A tap goes to the PageQuranListener when one is set; otherwise it is broadcast as
        // onClick for this page, and if state is no longer TILLAWAH the ayah highlight is removed
        // by reloading the page.
        quranImageView.setOnClickListener(v -> {
            Logger.log("onclick!");
            if (pageQuranListener != null) {
                pageQuranListener.onClick(page);
            } else {
                Intent intent = new Intent("INIT_QURAN");
                Bundle data = new Bundle();
                data.putString("action", "onClick");
                data.putInt("page", page);
                intent.putExtras(data);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                if (state != StateInfo.TILLAWAH) {
                    state = StateInfo.TILLAWAH;
                    clearBlock();
                }
            }

        });
        // The ayah is found in two query stages: all ayahs listed for the page, then each ayah's
        // blocks tested against the last ACTION_DOWN point together with the current view size. A
        // hit opens the popup through selectedBlock. Returning false leaves the long click
        // unconsumed.
        quranImageView.setOnLongClickListener(v -> {
            int width = quranImageView.getWidth();

            int height = quranImageView.getHeight();
            // Each long click adds new observers tied to the view lifecycle, so results can arrive
            // after this handler has returned; width and height are captured at press time.
            blockRepository.getAyah(page).observe(getViewLifecycleOwner(), blocks -> {
                for (Block block : blocks) {
                    blockRepository.getBlock(page, block.getSurah(), block.getAyah()).observe(getViewLifecycleOwner(), ayahBlocks -> {
                        // The probe block carries only the touch point as left and top; bl[0], the
                        // ayah's first block, is what selectedBlock receives as the touched block.
                        Block[] bl = ayahBlocks.toArray(new Block[ayahBlocks.size()]);
                        Block compared = new Block();
                        compared.setLeft(touchX);
                        compared.setTop(touchY);
                        boolean intersect = BlockUtils.isInside(bl, bl.length, compared, width, height);
                        Log.d("intersect", String.format("[%s,%s,%s]=%s", block.getPage(), block.getSurah(), block.getAyah(), intersect));
                        if (intersect) {
                            selectedBlock(ayahBlocks, bl[0], width, height);
                        }
                    });
                }
            });
            Logger.log("onLongClick");
            return false;
        });

        // A restored page replaces page only when getInstance did not set it; the failure flag is
        // restored independently.
        if (page == 0) {
            if (savedInstanceState != null) {
                page = savedInstanceState.getInt("page");
            }
        }
        if (savedInstanceState != null) {
            quranFailedToLoad = savedInstanceState.getBoolean("quranFailedToLoad", false);
        }
        // With a purchased, non-default profile the bookmark is read from the database path
        // profile/bookmarks/page before loading, so showImage can highlight it; keepSynced keeps
        // that subtree cached locally. Success and cancellation both go on to loadImage.
        if (!quranFailedToLoad) {
            if (settings.purchased && !"dreamquran-settings".equals(settings.selectedProfile)) {
                DatabaseReference dbRef = db.getReference(settings.selectedProfile).child("bookmarks");
                dbRef.keepSynced(true);
                dbRef.child(String.valueOf(page)).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        bookmark = dataSnapshot.getValue(Bookmark.class);
                        loadImage();
                    }

                    // The page is still shown, without the remote bookmark.
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        loadImage();
                    }
                });
            } else {
                // Without a remote profile showImage falls back to BookmarkManager for the
                // bookmark.
                loadImage();
            }
        }
        return rootView;
    }

    /**
     * Passes every block of the ayah through BlockUtils.normalize with the view size and takes the
     * smallest and largest top as the first and last line; x comes from the touched block.
     * Example: normalized tops 120, 180 and 240 give firstY 120 and endY 240. The result goes to
     * onLongClickAction with the page field.
     */
    public void selectedBlock(List<Block> blocks, Block containsBlock, int widthDestination, int heightDestination) {
        Block normalizedBlock = BlockUtils.normalize(containsBlock, widthDestination, heightDestination);
        // Starting firstY at Integer.MAX_VALUE and endY at 0 lets any block top lower the first
        // and any positive top raise the second.
        float firstY = Integer.MAX_VALUE;
        float endY = 0;
        for (Block block : blocks) {
            block = BlockUtils.normalize(block, widthDestination, heightDestination);
            if (firstY > block.getTop()) {
                firstY = block.getTop();
            }
            if (endY < block.getTop()) {
                endY = block.getTop();
            }
        }
        float x = normalizedBlock.getLeft();

        onLongClickAction(page, containsBlock.getSurah(), containsBlock.getAyah(), new PointF(x, firstY), new PointF(x, endY), heightDestination);
    }

    /**
     * The ayah popup's share button: sends the cropped ayah image with its translation.
     */
    void shareAyah(int surahNumber, int ayahNumber, Bitmap ayahBmp, TextView translateTextView, AlertDialog alertDialog, View view) {
        // The shared text is whatever the popup's translation view holds, trimmed; the translation
        // query fills it asynchronously.
        CommonUtils.shareImage(getContext(), surahNumber, ayahNumber, ayahBmp, translateTextView.getText().toString().trim());
        alertDialog.dismiss();
    }

    /**
     * Runs when the ayah's blocks arrive: crops the ayah from the displayed bitmap, builds the
     * popup with play, share and bookmark buttons, sets the bookmark icon from the remote or local
     * bookmark, and shows the dialog.
     */
    public void onLongClickAction(int page, int surahNumber, int ayahNumber, PointF firstC, PointF lastC, int heightDestination) {
        blockRepository.getBlock(page, surahNumber, ayahNumber).observe(getViewLifecycleOwner(), blocks -> {
            // The observer can fire after the fragment has detached; without a context nothing is
            // inflated or shown.
            if (getContext() != null) {
                // The displayed bitmap may already carry a highlight drawn by showBlock, since
                // that replaces the view's bitmap; the cast requires a BitmapDrawable.
                Bitmap bitmap = ((BitmapDrawable) quranImageView.getDrawable()).getBitmap();
                RectF rectF = new RectF();
                // generatePath fills rectF with the ayah's bounds in bitmap pixels, which
                // cropBitmap then cuts out.
                Bitmap ayahBmp = cropBitmap(generatePath(blocks, roundSize, rectF, bitmap), bitmap, rectF);

                View dialog = LayoutInflater.from(getContext()).inflate(R.layout.popup_quran_option, null);
                View playView = dialog.findViewById(R.id.ic_play);
                View shareView = dialog.findViewById(R.id.ic_share);
                ImageView ayahImageView = dialog.findViewById(R.id.ayah_iv);
                TextView translateTextView = dialog.findViewById(R.id.translate_tv);
                FloatingActionButton bookmarkButton = dialog.findViewById(R.id.ic_bookmark);
                // The translation arrives through LiveData and can fill the text after the dialog
                // is already shown.
                quranAyahRepository.getQuranBySurahAndAyah(surahNumber, ayahNumber).observe(getViewLifecycleOwner(), quranAyah -> {
                    translateTextView.setText(quranAyah.getTranslate(getContext()));
                });
                ayahImageView.setImageBitmap(ayahBmp);

                // The icon lookup mirrors onCreateView: a purchased, non-default profile reads the
                // remote bookmark, which also replaces the bookmark field read by the bookmark
                // button.
                if (settings.purchased && !"dreamquran-settings".equals(settings.selectedProfile)) {
                    DatabaseReference dbRef = db.getReference(settings.selectedProfile).child("bookmarks");
                    dbRef.keepSynced(true);
                    dbRef.child(String.valueOf(page)).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            bookmark = dataSnapshot.getValue(Bookmark.class);
                            if (bookmarkButton != null) {
                                // The filled icon marks a bookmark on exactly this surah and ayah;
                                // the surah null check precedes the int comparison that unboxes
                                // it.
                                if (bookmark != null && bookmark.getSurah() != null && surahNumber == bookmark.getSurah() && ayahNumber == bookmark.getAyah()) {
                                    bookmarkButton.setImageResource(R.drawable.ic_juz);
                                } else {
                                    bookmarkButton.setImageResource(R.drawable.ic_juz_white);
                                }
                            }
                        }

                        // A cancelled read leaves the icon unchanged.
                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });
                } else {
                    // This local shadows the field. The bookmark button handler below reads the
                    // field, which the database read, showImage or that handler sets.
                    Bookmark bookmark = bookmarkManager.getBookmarkByPage(page);
                    if (bookmark != null && bookmark.getSurah() != null && surahNumber == bookmark.getSurah() && ayahNumber == bookmark.getAyah()) {
                        bookmarkButton.setImageResource(R.drawable.ic_juz);
                    } else {
                        bookmarkButton.setImageResource(R.drawable.ic_juz_white);
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setView(dialog);
                builder.setMessage(getString(R.string.label_surah_ayah, QuranInfo.getSuraName(surahNumber - 1), String.valueOf(ayahNumber)));
                AlertDialog alertDialog = builder.create();

                // One intent and one bundle serve all three buttons; each sets action before
                // sending, and keys put by an earlier action, such as resBookmarkIcon, stay in the
                // bundle.
                Intent intent = new Intent("INIT_QURAN");
                final Bundle data = new Bundle();
                data.putInt("page", page);
                data.putInt("surah", surahNumber);
                data.putInt("ayah", ayahNumber);
                data.putString("tag", getTag());

                // Play broadcasts playAyah with page, surah, ayah and tag, and sets state so the
                // next plain tap clears the highlight.
                playView.setOnClickListener(v -> {
                    data.putString("action", "playAyah");
                    intent.putExtras(data);
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                    state = StateInfo.PLAY_MUROTTAL;
                    alertDialog.dismiss();
                });
                // Share is handled by PageQuranClickListener, given the cropped ayah bitmap, the
                // popup's translation view and the dialog.
                shareView.setOnClickListener(new PageQuranClickListener(this, surahNumber, ayahNumber, ayahBmp, translateTextView, alertDialog));

                // Three cases: a bookmark on another ayah of the page is moved here and updated
                // without a broadcast; a bookmark on this ayah is removed, announced with the
                // white icon, and the field cleared; no bookmark creates one for the selected
                // profile, announces the filled icon, saves it and highlights it at once. The
                // dialog is dismissed in every case.
                bookmarkButton.setOnClickListener(v -> {
                    if (bookmark != null) {
                        if (bookmark.getAyah() == null || !bookmark.getAyah().equals(ayahNumber) || !bookmark.getSurah().equals(surahNumber)) {
                            bookmark.setAyah(ayahNumber);
                            bookmark.setSurah(surahNumber);
                            bookmarkManager.updateEntity(bookmark);
                        } else {
                            data.putString("action", "bookmark");
                            data.putInt("resBookmarkIcon", R.drawable.ic_juz_white);
                            intent.putExtras(data);
                            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                            bookmarkManager.deleteEntity(bookmark);
                            bookmark = null;
                        }
                        // Both existing-bookmark cases force a reload, so showImage redraws the
                        // highlight from the updated or cleared field.
                        clearBlock();
                    } else {
                        bookmark = new Bookmark();
                        bookmark.setPage(page);
                        bookmark.setAyah(ayahNumber);
                        bookmark.setSurah(surahNumber);
                        bookmark.setUserId(settings.selectedProfile);
                        data.putString("action", "bookmark");
                        data.putInt("resBookmarkIcon", R.drawable.ic_juz);
                        intent.putExtras(data);
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                        bookmarkManager.saveEntity(bookmark);
                        // forceShow bypasses the bookmarkedStatus check, so the new ayah is
                        // highlighted on top of the current image.
                        showBookmarked(true, bookmark, null);
                        // The dismiss listener is attached only for a new bookmark, so the dismiss
                        // below also sends an onClick broadcast with the same bundle.
                        alertDialog.setOnDismissListener(new BookmarkDismissListener(PageQuranFragment.this, data, intent));
                    }
                    alertDialog.dismiss();
                });

                alertDialog.show();
            }
        });
    }

    /**
     * Converts each block's left and top into bitmap pixels by scaling with bitmap size over the
     * block's width or height, and links the points into one closed outline. Example: a 1080-wide
     * bitmap and a block of width 540 with left 100 give x = 200. rectF is widened as a side
     * effect: top from the first point, right and bottom from the largest x and y, left lowered
     * only by a negative x, so a fresh RectF keeps left at 0.
     */
    public Path generatePath(List<Block> blocks, int roundSize, RectF rectF, Bitmap bitmapQuran) {
        Path path = new Path();

        float firstX = 0;
        float firstY = 0;
        int i = 0;
        Bitmap bitmap;
        // A null bitmap falls back to the displayed one; with no drawable the path is returned
        // empty and rectF untouched.
        if (bitmapQuran == null) {
            if (quranImageView.getDrawable() == null) {
                return path;
            }
            bitmap = ((BitmapDrawable) quranImageView.getDrawable()).getBitmap();
        } else {
            bitmap = bitmapQuran;
        }

        for (Block block : blocks) {
            float x = (bitmap.getWidth() * 1.0f / block.getWidth()) * block.getLeft();
            float y = (bitmap.getHeight() * 1.0f / block.getHeight()) * block.getTop();
            if (rectF.left > x) {
                rectF.left = x;
            }

            if (rectF.right < x) {
                rectF.right = x;
            }

            if (rectF.bottom < y) {
                rectF.bottom = y;
            }

            Log.d("BLOCK", String.format("%s:[%s,%s]", block.getBlock(), x, y));
            // The outline starts 2 * roundSize below the first point, for example y 150 starts at
            // 170, runs through every point, and the last block closes it back to that start.
            if (i == 0) {
                firstY = y + roundSize * 2;
                path.moveTo(x, firstY);
                firstX = x;

                rectF.top = y;
            }
            path.lineTo(x, y);
            if (i == blocks.size() - 1) {
                path.lineTo(firstX, firstY);
            }
            i++;
        }
        return path;
    }

    /**
     * Highlights in translucent grey over the currently displayed bitmap; does nothing while the
     * view is empty.
     */
    public void showBlock(int surahNumber, int ayahNumber) {
        if (quranImageView.getDrawable() == null) {
            return;
        }
        Bitmap bitmap = ((BitmapDrawable) quranImageView.getDrawable()).getBitmap();
        showBlock(surahNumber, ayahNumber, Color.argb(125, 125, 125, 125), bitmap);
    }

    /**
     * Copies bitmap into a new bitmap of the same size and config, fills the ayah outline on top
     * with the given color and rounded corners, and shows the copy once the block query delivers.
     * The source bitmap is not recycled here.
     */
    public void showBlock(int surahNumber, int ayahNumber, int color, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        blockRepository.getBlock(page, surahNumber, ayahNumber).observe(getViewLifecycleOwner(), blocks -> {
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            PathEffect cornerPathEffect = new CornerPathEffect(roundSize);
            paint.setPathEffect(cornerPathEffect);
            paint.setAntiAlias(true);

            Bitmap clipBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            Canvas canvas = new Canvas(clipBitmap);
            Path path = generatePath(blocks, roundSize, new RectF(), bitmap);
            canvas.drawBitmap(bitmap, new Matrix(), null);
            canvas.drawPath(path, paint);

            quranImageView.setImageBitmap(clipBitmap);
        });
    }

    /**
     * Highlights the bookmark's ayah in translucent blue-green unless a highlight was already made
     * and forceShow is false. The status becomes 1 before any other check, so a null bookmark or
     * missing drawable still counts as done.
     */
    public void showBookmarked(boolean forceShow, Bookmark bookmark, Bitmap bmp) {
        if (bookmarkedStatus != 1 || forceShow) {
            bookmarkedStatus = 1;
            if (bookmark != null) {
                if (bmp == null) {
                    if (quranImageView.getDrawable() == null) {
                        return;
                    }
                    bmp = ((BitmapDrawable) quranImageView.getDrawable()).getBitmap();
                }

                showBlock(bookmark.getSurah(), bookmark.getAyah(), Color.argb(50, 0, 125, 125), bmp);
            }
        }
    }

    /**
     * Shows only the ayah and its translation: the image is replaced by a copy clipped to the ayah
     * outline, and the translation text is placed below the ayah's last line or above its first.
     * The block observer is tied to the fragment, not its view.
     */
    public void showTranslatePerAyah(final int surahNumber, final int ayahNumber, final PointF firstC, final PointF lastC, final int heightDestination) {
        blockRepository.getBlock(page, surahNumber, ayahNumber).observe(this, blocks -> {
            Bitmap bitmap = ((BitmapDrawable) quranImageView.getDrawable()).getBitmap();
            clipBlock(generatePath(blocks, roundSize, new RectF(), bitmap), bitmap, surahNumber, ayahNumber);
        });

        translateTextView.setVisibility(View.VISIBLE);
        try {
            translateManager.loadTranslate(page, new TranslateManager.TranslateListener() {
                @Override
                public void onLoaded(final List<Terjemah> loadedTranslate) {
                    // Takes the first entry whose ayah matches and whose surah is either unset or
                    // equal; the break stops after it.
                    for (Terjemah translate : loadedTranslate) {
                        if (translate.getAyah().equals(ayahNumber)) {
                            if (translate.getSurah() == null || (translate.getSurah() != null && translate.getSurah().equals(surahNumber))) {
                                translateTextView.setText(translate.getTerjemah().trim());
                                CommonUtils.hasImmersive(getActivity());
                                // Placement needs the measured text height, so it waits for the
                                // next layout pass and removes itself first so it runs once.
                                translateTextView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        translateTextView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        // Below the last line if it fits, else above the first.
                                        // Example: lastC.y 900 and text height 200 give 1120; with
                                        // heightDestination 1920 the text goes to y 920, otherwise
                                        // to firstC.y - 220.
                                        float lastY = lastC.y + 20 + translateTextView.getHeight();
                                        DisplayMetrics displaymetrics = new DisplayMetrics();
                                        if (getActivity() != null) {
                                            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                                        }
                                        // Without an activity the metrics stay zero, which counts
                                        // as portrait.
                                        boolean portrait = displaymetrics.widthPixels <= displaymetrics.heightPixels;

                                        if (lastY < heightDestination) {
                                            translateTextView.setY(lastC.y + 20);
                                        } else {
                                            translateTextView.setY(firstC.y - 20 - translateTextView.getHeight());
                                        }
                                        if (!portrait) {
                                            translateTextView.setPadding(translateTextView.getPaddingLeft(),
                                                    translateTextView.getPaddingTop(),
                                                    translateTextView.getPaddingRight() + CommonUtils.getNavigationBarHeight(getActivity()),
                                                    translateTextView.getPaddingBottom());
                                        }
                                    }
                                });
                                break;
                            }
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inverts red, green and blue and keeps alpha: each channel becomes 255 minus itself, so white
     * 255 turns 0 and black 0 turns 255. The filter is set on the drawable, so it takes effect
     * only if an image is present.
     */
    public void changeMode() {
        ColorMatrix colorMatrix_Inverted =
                new ColorMatrix(new float[]{
                        -1, 0, 0, 0, 255,
                        0, -1, 0, 0, 255,
                        0, 0, -1, 0, 255,
                        0, 0, 0, 1, 0});
        if (quranImageView.getDrawable() != null) {
            quranImageView.getDrawable().setColorFilter(new ColorMatrixColorFilter(colorMatrix_Inverted));
        }
    }

    public Bitmap clipBlock(Path path, Bitmap bitmap, int surahNumber, int ayahNumber) {
        return clipBlock(path, bitmap, surahNumber, ayahNumber, Color.argb(125, 125, 125, 125));
    }

    /**
     * Makes a new bitmap holding only the pixels inside path, shows it, and recycles the source,
     * so the caller must not draw or show the source afterwards.
     */
    public Bitmap clipBlock(Path path, Bitmap bitmap, int surahNumber, int ayahNumber, int color) {
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        PathEffect cornerPathEffect = new CornerPathEffect(roundSize);
        paint.setPathEffect(cornerPathEffect);
        paint.setAntiAlias(true);

        Bitmap mutableBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Canvas mCanvas = new Canvas(mutableBitmap);
        // The clip is set before drawing so pixels outside the outline keep the new bitmap's
        // initial content.
        mCanvas.clipPath(path);
        mCanvas.drawBitmap(bitmap, new Matrix(), null);
        quranImageView.setImageBitmap(mutableBitmap);
        bitmap.recycle();
        return mutableBitmap;
    }

    /**
     * Cuts the ayah out for the popup and sharing: draws the bitmap clipped to path over white,
     * then copies the rectF region, truncating its edges to int. Example: rectF 0, 150, 800, 400
     * gives an 800 by 250 bitmap taken from x 0, y 150. A zero-sized or out-of-range rectF makes
     * createBitmap throw.
     */
    public Bitmap cropBitmap(Path path, Bitmap bitmap, RectF rectF) throws NullPointerException {

        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(125, 125, 125, 125));
        PathEffect cornerPathEffect = new CornerPathEffect(roundSize);
        paint.setPathEffect(cornerPathEffect);
        paint.setAntiAlias(true);

        Bitmap mutableBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Canvas mCanvas = new Canvas(mutableBitmap);
        // White is painted before the clip, so the area around the outline inside the crop is
        // white rather than transparent.
        mCanvas.drawColor(Color.WHITE);
        mCanvas.clipPath(path);
        mCanvas.drawBitmap(bitmap, new Matrix(), null);
        Bitmap newBitmap = Bitmap.createBitmap(mutableBitmap, (int) rectF.left, (int) rectF.top, (int) rectF.width(), (int) rectF.height());
        // Only the full-size intermediate is recycled; the returned crop belongs to the caller.
        mutableBitmap.recycle();
        return newBitmap;
    }

    /**
     * Builds a quadratic curve from the path origin (0, 0), with mPointa as control point and
     * mPointb as end point.
     */
    private Path drawCurve(PointF mPointa, PointF mPointb, int w, int h) {
        Path path = new Path();
        path.quadTo(mPointa.x, mPointa.y, mPointb.x, mPointb.y);
        return path;
    }

    /**
     * Resets the highlight state and hides the translation, then calls a non-forced loadImage,
     * which returns at once while an image is shown; the reset then applies to the next showImage.
     */
    public void refreshBookmark() {
        translateTextView.setVisibility(View.GONE);
        bookmarkedStatus = 0;
        loadImage(false, false);
    }

    /**
     * Forces a fresh load through the cache, so showImage decodes the page again and recomputes
     * the bookmark highlight, dropping any ayah highlight, clip or translation.
     */
    public void clearBlock() {
        translateTextView.setVisibility(View.GONE);
        bookmarkedStatus = 0;
        loadImage(true, false);
    }

    /**
     * Decodes the page file at a size matched to the display and shows it, with the bookmark
     * highlight when one applies, then installs the touch listener that turns presses into click
     * or long click. A missing or undecodable file sets quranFailedToLoad and shows the retry
     * panel.
     */
    public void showImage(File imageFile) {
        if (!imageFile.exists()) {
            quranFailedToLoad = true;
            infoView.setVisibility(View.VISIBLE);
            progressGaugeView.setVisibility(View.GONE);
            progressTextView.setVisibility(View.GONE);
            return;
        }
        Bitmap bitmap = null;
        DisplayMetrics metrics = new DisplayMetrics();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode reads the image size without allocating pixels; the same options
        // are reused for the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
        int originalHeight = options.outHeight;
        int originalWidth = options.outWidth;
        if (getActivity() != null) {
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Only some layouts have the middle frames; even pages hide the left one, odd pages
            // the right one.
            if (midLeftFrame != null) {
                if (page % 2 == 0) {
                    midLeftFrame.setVisibility(View.GONE);
                } else {
                    midRightFrame.setVisibility(View.GONE);
                }
            }
            // Portrait: the sample size is the smaller integer ratio of image to display. Example:
            // 3200 by 5120 on 1080 by 1920 gives min(2, 2) = 2; an image smaller than the display
            // gives 0, which BitmapFactory treats as 1. The view is sized to the full display.
            if (metrics.widthPixels < metrics.heightPixels) {
                int height = metrics.heightPixels;
                int width = metrics.widthPixels;
                int inSampleSize = Math.min(originalWidth / width, originalHeight / height);
                options.inJustDecodeBounds = false;
                options.inSampleSize = inSampleSize;
                ViewGroup.LayoutParams params = quranImageView.getLayoutParams();
                params.height = height;
                params.width = width;
                quranImageView.setLayoutParams(params);
                try {
                    bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            } else {
                // Landscape: the image width is compared with the display height and its height
                // with the display width, and the view keeps the image's aspect at display width.
                // Example: 1600 by 2560 on a 1920-wide display gives a view height of 2560 * 1920
                // / 1600 = 3072.
                int inSampleSize = Math.min(originalWidth / metrics.heightPixels, originalHeight / metrics.widthPixels);
                options.inJustDecodeBounds = false;
                options.inSampleSize = inSampleSize;
                int width = metrics.widthPixels;
                int height = originalHeight * width / originalWidth;
                Logger.log("metrics.widthPixels=>" + metrics.widthPixels);
                Logger.log("bitmap.widthPixels=>" + originalWidth);
                ViewGroup.LayoutParams params = quranImageView.getLayoutParams();
                params.height = height;
                params.width = width;
                quranImageView.setLayoutParams(params);
                try {
                    bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
        }
        // After a failed decode the method goes on and sets a null bitmap, leaving the retry panel
        // visible.
        if (bitmap == null) {
            quranFailedToLoad = true;
            infoView.setVisibility(View.VISIBLE);
            progressGaugeView.setVisibility(View.GONE);
            progressTextView.setVisibility(View.GONE);
        }
        quranImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        quranImageView.clearColorFilter();
        // With a complete bookmark the image is normally set by showBlock once the blocks arrive,
        // not here; otherwise status 2 marks the page as having none.
        if (bookmarkedStatus == 0) {
            if (bookmark == null) {
                bookmark = bookmarkManager.getBookmarkByPage(page);
            }
            if (bookmark != null && bookmark.getAyah() != null && bookmark.getSurah() != null) {
                showBookmarked(false, bookmark, bitmap);
            } else {
                bookmarkedStatus = 2;
                quranImageView.setImageBitmap(bitmap);
            }
        } else {
            quranImageView.setImageBitmap(bitmap);
        }
        quranImageView.invalidate();
        progressGaugeView.clearAnimation();
        progressGaugeView.setVisibility(View.GONE);
        progressTextView.setVisibility(View.GONE);

        // changeMode acts on the drawable present at this moment.
        if (settings.nightMode) {
            changeMode();
        }
        // The listener handles every event itself and triggers clicks by hand, so press length
        // alone decides between click and long click, and a drag beyond 3 px cancels both.
        quranImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        cancelingLongTouch = false;
                        touchX = motionEvent.getX();
                        touchY = motionEvent.getY();
                        timeConsume = System.currentTimeMillis();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        // Example: down at 1000 ms and up at 1700 ms gives 700 ms, 0.7 s, a long
                        // click; 400 ms gives a click.
                        timeConsume = System.currentTimeMillis() - timeConsume;
                        if (!cancelingLongTouch) {
                            // a press held longer than half a second counts as a long click
                            double seconds = timeConsume * 1.0 / 1000.0;
                            if (seconds > 0.5) {
                                return view.performLongClick();
                            } else {
                                return view.performClick();
                            }
                        }
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        float dx = Math.abs(touchX - motionEvent.getX());
                        float dy = Math.abs(touchY - motionEvent.getY());
                        // Either axis counts: dx 4 with dy 0 already cancels.
                        if (dx > 3 || dy > 3) {
                            cancelingLongTouch = true;
                        }
                        break;
                    }
                }
                return true;
            }


        });
    }

    /**
     * Requires the layout's image view to be a QuranImageView; otherwise the cast throws
     * ClassCastException.
     */
    public void cancelLongClick() {
        ((QuranImageView) quranImageView).cancelLongClick();
    }

    private void loadImage() {
        loadImage(false, false);
    }

    /**
     * Asks the shared cache manager for the page file unless the view already shows an image and
     * force is false. The file name is the page zero-padded to three digits, so page 7 gives
     * DQ_007.png and page 123 gives DQ_123.png. A listener keyed by page is added before the
     * request so results reach showImage, the retry path or the Storage fallback.
     */
    private void loadImage(boolean force, boolean refresh) {
        if (!force && quranImageView.getDrawable() != null) {
            return;
        }
        Logger.log("clear image!");
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
        numberFormat.setMinimumIntegerDigits(3);
        String filename = "DQ_" + numberFormat.format(page) + ".png";
        FileCache2Manager imageCache = FileCache2Manager.getInstance(getActivity());
        imageCache.setTimeout(5000);
        imageCache.addListener(page, new FileCacheManager.FileLoaderListener() {
            @Override
            public void onLoaded(final Object requestCode, final File cachedFile, long filesize) {
                showImage(cachedFile);
            }

            // On out-of-memory the same file is requested again with the last flag true, up to
            // MAX_RECONNECT times; after that the retry panel is shown. Nothing happens once the
            // fragment is detached.
            public void onOutOfMemoryError() {
                if (getActivity() != null) {
                    if (trying < MAX_RECONNECT) {
                        String url = ApplicationConstants.BASE_SERVER + "convert.php?normalizeWidth=" + settings.pageWidth + "&page=" + page + "&filename=" + filename;
                        imageCache.request(page, url, filename, true);
                        trying++;
                    } else {
                        quranFailedToLoad = true;
                        infoView.setVisibility(View.VISIBLE);
                        progressGaugeView.setVisibility(View.GONE);
                        progressTextView.setVisibility(View.GONE);
                    }
                }
            }

            // Without a connection the cache manager calls this form.
            @Override
            public void onLoadFailed() {
                onLoadFailed(page, "connection_error");
            }

            // A first failure downloads image/filename from Firebase Storage into the base
            // directory and shows it; a later failure, or a detached fragment, ends loading, with
            // the retry panel shown only while attached.
            @Override
            public void onLoadFailed(Object requestCode, String exception) {
                Log.d("DQ", "onLoadFailed try Firebase image/" + filename);
                if (fbStorageTry || getActivity() == null) {
                    if (getActivity() != null) {
                        quranFailedToLoad = true;
                        infoView.setVisibility(View.VISIBLE);
                        progressGaugeView.setVisibility(View.GONE);
                        progressTextView.setVisibility(View.GONE);
                    }
                    return;
                }
                fbStorageTry = true;
                final String path = CommonUtils.getBaseDirectory(getActivity());
                final File file = new File(path, filename);
                FirebaseUtil.getStorageInstance().getReference().child("image/" + filename).getFile(file)
                        .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                infoView.setVisibility(View.GONE);
                                showImage(file);
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        quranFailedToLoad = true;
                        infoView.setVisibility(View.VISIBLE);
                        progressGaugeView.setVisibility(View.GONE);
                        progressTextView.setVisibility(View.GONE);
                    }
                }).addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        // Example: 300000 of 1200000 bytes gives 25.0, shown as gauge 25 and text
                        // 25%; 0 of 0 bytes gives NaN, which casts to 0.
                        double progress = (taskSnapshot.getBytesTransferred() * 1.0 / taskSnapshot.getTotalByteCount()) * 100.0;
                        progressGaugeView.setValue((int) progress);
                        progressTextView.setText(String.valueOf((int) progress) + "%");
                        // The gauge is shown only while the host reports this page visible;
                        // without a PageQuranListener its visibility is left unchanged.
                        if (pageQuranListener != null) {
                            if (pageQuranListener.isPageVisible(page)) {
                                progressGaugeView.setVisibility(View.VISIBLE);
                                progressTextView.setVisibility(View.VISIBLE);
                            } else {
                                progressGaugeView.setVisibility(View.GONE);
                                progressTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                });
            }

            @Override
            public void onProgress(Object requestCode, long currentLoaded) {
                // The cache manager's progress value is used directly as a percentage.
                progressGaugeView.setValue((int) currentLoaded);
                progressTextView.setText(currentLoaded + "%");
                if (pageQuranListener != null) {
                    if (pageQuranListener.isPageVisible(page)) {
                        progressGaugeView.setVisibility(View.VISIBLE);
                        progressTextView.setVisibility(View.VISIBLE);
                    } else {
                        progressGaugeView.setVisibility(View.GONE);
                        progressTextView.setVisibility(View.GONE);
                    }
                }
            }
        });
        Logger.log("imageCache.request");
        String url = ApplicationConstants.BASE_SERVER + "convert.php?normalizeWidth=" + settings.pageWidth + "&page=" + page + "&filename=" + filename;
        // refresh is passed straight on as the request's last flag; reloadImage sets it to
        // true.
        imageCache.request(page, url, filename, refresh);
    }

    /**
     * Lets other code drive the gauge: the value is truncated for the gauge but printed in full,
     * so 42.5 shows as gauge 42 and text 42.5%.
     */
    public void updateProgress(double current) {
        progressGaugeView.setValue((int) current);
        progressTextView.setText(String.valueOf(current) + "%");
        if (pageQuranListener != null) {
            if (pageQuranListener.isPageVisible(page)) {
                progressGaugeView.setVisibility(View.VISIBLE);
                progressTextView.setVisibility(View.VISIBLE);
            } else {
                progressGaugeView.setVisibility(View.GONE);
                progressTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Decodes the page file straight from the base directory, scales it to the display, shows it
     * with the bookmark highlight as showImage does, and installs a simpler touch listener. A
     * missing or undecodable file returns without changes.
     */
    public void loadBitmap() {
        Bitmap bitmap = null;
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
        numberFormat.setMinimumIntegerDigits(3);
        String filename = "DQ_" + numberFormat.format(page) + ".png";
        // The path is the base directory string with the file name appended directly.
        String path = CommonUtils.getBaseDirectory(getActivity()) + filename;
        Bitmap source = null;
        try {
            source = BitmapFactory.decodeFile(path);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        if (source == null) {
            return;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        if (getActivity() != null) {
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Portrait scales to exactly the display size; the source is recycled only after a
            // successful scale, and on out-of-memory the unscaled source is shown.
            if (metrics.widthPixels < metrics.heightPixels) {
                try {
                    bitmap = Bitmap.createScaledBitmap(source, metrics.widthPixels, metrics.heightPixels, true);
                    source.recycle();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    bitmap = source;
                }
            } else {
                // Landscape sizes the view to display width with the image's aspect, while the
                // bitmap is scaled to display height by display width.
                int width = metrics.widthPixels;
                int height = source.getHeight() * width / source.getWidth();
                Logger.log("metrics.widthPixels=>" + metrics.widthPixels);
                Logger.log("bitmap.widthPixels=>" + source.getWidth());
                ViewGroup.LayoutParams params = quranImageView.getLayoutParams();
                params.height = height;
                params.width = width;
                quranImageView.setLayoutParams(params);
                try {
                    bitmap = Bitmap.createScaledBitmap(source, metrics.heightPixels, metrics.widthPixels, true);
                    source.recycle();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    bitmap = source;
                }
            }
        }


        // Unlike showImage, this reads BookmarkManager every time and ignores the bookmark field.
        if (bookmarkedStatus == 0) {
            Bookmark bookmark = bookmarkManager.getBookmarkByPage(page);
            if (bookmark != null && bookmark.getAyah() != null && bookmark.getSurah() != null) {
                showBookmarked(false, bookmark, bitmap);
            } else {
                bookmarkedStatus = 2;
                quranImageView.setImageBitmap(bitmap);
            }
        } else {
            quranImageView.setImageBitmap(bitmap);
        }
        Logger.log("quranImageView=>" + quranImageView);
        quranImageView.invalidate();
        progressGaugeView.clearAnimation();
        progressGaugeView.setVisibility(View.GONE);
        progressTextView.setVisibility(View.GONE);

        // This listener replaces any set by showImage and has no drag cancellation: every
        // ACTION_UP becomes a click or long click.
        quranImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        touchX = motionEvent.getX();
                        touchY = motionEvent.getY();
                        timeConsume = System.currentTimeMillis();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        timeConsume = System.currentTimeMillis() - timeConsume;
                        double seconds = timeConsume * 1.0 / 1000.0;
                        if (seconds > 0.5) {
                            return view.performLongClick();
                        } else {
                            return view.performClick();
                        }
                    }
                }
                return true;
            }
        });


    }

    /**
     * Scans the page bitmap line by line for ayah blocks and draws each found block onto an overlay.
     */
    @Deprecated
    private Bitmap calculateBitmap(final Bitmap bmp) {
        // The overlay is returned empty at once; a background thread draws bmp onto it, then one
        // translucent grey rectangle per detected line, pausing 500 ms and posting the overlay to
        // the view after each through a Handler created on the calling thread.
        final Bitmap bmOverlay = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
        Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // lastLeft is the column where the right-to-left search for the first black pixel
                // begins; leftBorder is the smallest ink column seen so far.
                int lastLeft = bmp.getWidth() - 1;
                int leftBorder = bmp.getWidth();
                final Canvas canvas = new Canvas(bmOverlay);
                canvas.drawBitmap(bmp, new Matrix(), null);
                Paint paint = new Paint();
                ArrayList<Block> blocks = new ArrayList<>();
                int suraNumber = QuranInfo.getSuraNumberFromPage(page);
                int ayaNumber = QuranInfo.getFirstAyahFromPage(page);
                int i = 0;
                while (i < bmp.getHeight()) {
                    int j = i;
                    int lineCounter = 0;
                    int lastRight = 0;
                    int top = 0;
                    int bottom;
                    // Walks down from row i: lineCounter counts rows with black ink, the first
                    // such row becomes top, and the first row without ink after at least two
                    // becomes bottom. Reaching the last row ends the whole scan.
                    while (true) {
                        if (j > bmp.getHeight() - 1) {
                            bottom = 0;
                            break;
                        }
                        boolean isFoundLeft = false;
                        for (int k = lastLeft; k > 0; k--) {
                            if (bmp.getPixel(k, j) == Color.BLACK) {
                                lineCounter++;
                                if (k > lastRight) {
                                    lastRight = k;
                                }
                                isFoundLeft = true;
                                break;
                            }
                        }
                        if (lineCounter == 1) {
                            top = j;
                        } else if (lineCounter > 1 && !isFoundLeft) {
                            bottom = j;
                            break;
                        }
                        j++;
                    }
                    if (j > bmp.getHeight() - 1) {
                        return;
                    }
                    if (lineCounter == 0) {
                        i++;
                        continue;
                    }

                    // Searches the left half of the line's rows for the leftmost black pixel,
                    // lowering leftBorder when a smaller column is found.
                    int middle = bmp.getWidth() / 2;
                    int startX = 0;
                    for (int y = top; y < bottom; y++) {
                        for (int k = startX; k < middle; k++) {
                            if (bmp.getPixel(k, y) == Color.BLACK) {
                                if (k < leftBorder) {
                                    startX = (k - startX) / 2;
                                    leftBorder = k;
                                }
                                break;
                            }
                        }
                    }

                    // leftBit becomes the rightmost column, over the line's rows, of the first
                    // pixel in the fixed colour ranges; if none matches it stays leftBorder.
                    int leftBit = leftBorder;
                    boolean isFoundYellow = false;
                    for (int y = top; y < bottom; y++) {
                        for (int k = leftBorder; k < lastRight; k++) {
                            int pixel = bmp.getPixel(k, y);
                            int redValue = Color.red(pixel);
                            int blueValue = Color.blue(pixel);
                            int greenValue = Color.green(pixel);
                            if (redValue < 250 && redValue >= 225
                                    && greenValue >= 145 && greenValue < 170
                                    && blueValue > 20 && blueValue <= 52) {
                                Logger.log("it's yellow");
                                if (k > leftBit) {
                                    leftBit = k;
                                }
                                isFoundYellow = true;
                                break;
                            }
                        }
                    }

                    Block block = new Block();
                    float blockLeft = leftBit;
                    block.setLeft(blockLeft);
                    block.setAyah(ayaNumber);
                    float blockTop = top;
                    block.setTop(blockTop);
                    block.setSurah(suraNumber);
                    block.setWidth(lastRight - leftBit);
                    block.setHeight(bottom - top);
                    Logger.log("left=" + leftBit + ",right=" + lastRight + ",top=" + top + ",bottom=" + bottom);
                    paint.setARGB(100, 100, 100, 100);
                    canvas.drawRect(new RectF(blockLeft, blockTop, lastRight, bottom), paint);

                    // If black ink lies more than 30 px left of leftBit in these rows, the next
                    // pass rescans from row i with lastLeft at leftBit - 30, for example 370 for a
                    // leftBit of 400; otherwise the scan moves 5 rows below the line and restarts
                    // from the right edge.
                    boolean isOutsideFrame = false;
                    lastLeft = leftBit - 30;
                    for (int x = 0; x < lastLeft; x++) {
                        for (int y = top; y < bottom; y++) {
                            if (bmp.getPixel(x, y) == Color.BLACK) {
                                isOutsideFrame = true;
                                break;
                            }
                        }
                    }

                    // ayaNumber advances only after a line with a matching pixel, so the following
                    // block gets the next ayah.
                    if (isFoundYellow) {
                        ayaNumber += 1;
                    }
                    if (!isOutsideFrame) {
                        lastLeft = bmp.getWidth() - 1;
                        i = bottom + 5;
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            quranImageView.setImageBitmap(bmOverlay);
                            quranImageView.invalidate();
                        }
                    });
                    // leftBorder carries leftBit into the next pass as its starting left bound.
                    leftBorder = leftBit;
                }
            }
        }).start();

        return bmOverlay;
    }

    /**
     * From the clicked row it moves up while any column left of leftBound holds black or
     * fixed-range colour pixels to find top, moves down the same way for bottom, then scans those
     * rows from the right edge for right, and returns a copy with a grey rectangle. Example: ink
     * on rows 480 to 520 and a click at 500 give top 479 and bottom 521.
     */
    @Deprecated
    private Bitmap calculateBitmap(int leftBound, int clickedPosition) {
        boolean looping;
        BitmapDrawable d = (BitmapDrawable) quranImageView.getDrawable();
        Bitmap bitmap = d.getBitmap();
        if (bitmap != null) {
            int left = bitmap.getWidth() - 1;
            int right = 0;
            int bottom = 0;
            int top = 0;
            int color;
            int clickedHor = clickedPosition;
            looping = true;
            while (looping) {
                looping = false;
                for (int i = 0; i < leftBound; i++) {
                    // Row 0 and rows past the height stop the walk because the bounds check fails
                    // for every column.
                    if (clickedHor > 0 && clickedHor < bitmap.getHeight()) {
                        color = bitmap.getPixel(i, clickedHor);
                        int red = Color.red(color);
                        int blue = Color.blue(color);
                        int green = Color.green(color);
                        if ((red < 250 && red >= 245) && (blue >= 145 && blue < 150) && (green > 20 && green <= 32)) {
                            Logger.log("it's yellow");
                            if (i < left) {
                                left = i;
                            }
                            clickedHor--;
                            looping = true;
                            break;
                        }
                        if (color == Color.WHITE) {
                            Logger.log("it's white");
                        }
                        if (color == Color.BLACK) {
                            Logger.log("it's black");
                            clickedHor--;
                            if (i < left) {
                                left = i;
                            }
                            looping = true;
                            break;
                        }

                    }
                }
            }
            top = clickedHor;

            looping = true;
            int clickedVertical = clickedPosition;
            while (looping) {
                looping = false;
                for (int i = 0; i < leftBound; i++) {
                    if (clickedVertical > 0 && clickedVertical < bitmap.getHeight()) {
                        color = bitmap.getPixel(i, clickedVertical);
                        int red = Color.red(color);
                        int blue = Color.blue(color);
                        int green = Color.green(color);
                        if ((red < 250 && red >= 245) && (blue >= 145 && blue < 150) && (green > 20 && green <= 32)) {
                            Logger.log("it's yellow");
                            if (i < left) {
                                left = i;
                            }
                            clickedVertical++;
                            looping = true;
                            break;
                        }

                        if (color == Color.WHITE) {
                            Logger.log("it's white");
                        }
                        if (color == Color.BLACK) {
                            Logger.log("it's black");
                            if (i < left) {
                                left = i;
                            }
                            clickedVertical++;
                            looping = true;
                            break;
                        }

                    }
                }
            }
            bottom = clickedVertical;

            for (int i = top; i < bottom; i++) {
                for (int j = bitmap.getWidth() - 1; j > leftBound; j--) {
                    color = bitmap.getPixel(j, i);
                    int red = Color.red(color);
                    int blue = Color.blue(color);
                    int green = Color.green(color);
                    if ((red < 250 && red >= 245) && (blue >= 145 && blue < 150) && (green > 20 && green <= 32)) {
                        Logger.log("it's yellow");
                        if (j > right) {
                            right = j;
                        }
                        break;
                    }

                    if (color == Color.WHITE) {
                        Logger.log("it's white");
                    }
                    if (color == Color.BLACK) {
                        Logger.log("it's black");
                        if (j > right) {
                            right = j;
                        }
                        break;
                    }
                }
            }

            Logger.log("left=" + left + ",right=" + right + ",top=" + top + ",bottom=" + bottom);
            Bitmap mutableBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            Canvas mCanvas = new Canvas(mutableBitmap);
            mCanvas.drawBitmap(bitmap, new Matrix(), null);
            Paint paint = new Paint();
            paint.setARGB(100, 100, 100, 100);
            mCanvas.drawRect(new RectF(left, top, right, bottom), paint);


            return mutableBitmap;
        }
        return bitmap;
    }

    /**
     * Emptying the view first lets the loading path run and leaves the page blank until the new
     * file arrives.
     */
    public void reloadImage() {
        quranImageView.setImageBitmap(null);
        loadImage(true, true);
    }

    /**
     * Registers a one-shot layout callback that captures the whole window through the decor view's
     * drawing cache and blurs a 100 px top strip and a bottom strip of navigation_bottom_height.
     * It registers only while blurToolbar is null and needs a BitmapDrawable in the view.
     */
    public void addObserver() {
        BitmapDrawable d = (BitmapDrawable) quranImageView.getDrawable();
        Bitmap bmp = d.getBitmap();
        if (bmp != null) {
            viewTreeObserver = quranImageView.getViewTreeObserver();
            globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Logger.log("onGlobalLayout");
                    // Removed first so the window is captured once.
                    quranImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    View v = getActivity().getWindow().getDecorView().getRootView();
                    v.setDrawingCacheEnabled(true);
                    Bitmap b = v.getDrawingCache();
                    blurToolbar = generateBlurBitmap(b, 100, 0);
                    int nav = getResources().getDimensionPixelSize(R.dimen.navigation_bottom_height);
                    // Example: a 1920 px capture with a 144 px bar starts the footer strip at y
                    // 1776.
                    int y = b.getHeight() - nav;
                    blurFooter = generateBlurBitmap(b, nav, y);
                }
            };
            if (viewTreeObserver.isAlive() && blurToolbar == null) {
                viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener);
            }
        }
    }

    /**
     * Copies pixels rows of src from startY, draws them through a paint with a vertical
     * navigation-to-statusbar gradient shader and a lighting filter that multiplies by the
     * navigation colour, and returns that strip blurred by ImageUtils with 20.0f. startY + pixels
     * must stay within src or createBitmap throws.
     */
    public Bitmap generateBlurBitmap(Bitmap src, int pixels, int startY) {
        Bitmap mutableBitmap = Bitmap.createBitmap(src.getWidth(), pixels, src.getConfig());
        Canvas mCanvas = new Canvas(mutableBitmap);
        LinearGradient linearGradient = new LinearGradient(0, 0, 0, pixels,
                getResources().getColor(R.color.color_navigation),
                getResources().getColor(R.color.color_statusbar),
                Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setShader(linearGradient);
        ColorFilter filter = new LightingColorFilter(getResources().getColor(R.color.color_navigation), 1);
        paint.setColorFilter(filter);
        Bitmap bitmap = Bitmap.createBitmap(src, 0, startY, src.getWidth(), pixels);
        mCanvas.drawBitmap(bitmap, new Matrix(), paint);
        bitmap = ImageUtils.blurBitmap(mutableBitmap, getActivity(), 20.0f);
        return bitmap;
    }

    /**
     * Detaches and recycles the displayed bitmap and resets the highlight state, so the next
     * non-forced loadImage loads the page again.
     */
    public void clearingCache() {
        bookmarkedStatus = 0;
        Logger.log("clearingCache");
        if (quranImageView.getDrawable() != null) {
            Bitmap bitmap = ((BitmapDrawable) quranImageView.getDrawable()).getBitmap();
            quranImageView.setImageBitmap(null);
            quranImageView.destroyDrawingCache();
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    public PageQuranListener getPageQuranListener() {
        return pageQuranListener;
    }

    public void setPageQuranListener(PageQuranListener pageQuranListener) {
        this.pageQuranListener = pageQuranListener;
    }

    /**
     * Host callbacks: onClick replaces the tap broadcast when a listener is set, and isPageVisible
     * decides whether download progress is shown.
     */
    public interface PageQuranListener {
        void onHideNavBar();

        void onLongClick(PageQuranFragment pageQuranFragment, int page, int surahNumber, int ayahNumber, PointF firstC, PointF lastC, int heightDestination);

        void onClick(int page);

        boolean isPageVisible(int page);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Logs a screen event named after the page's surah on every resume, before calling super.
     */
    @Override
    public void onResume() {
        if (getActivity() != null) {
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Reading ~ " + QuranInfo.getSuraNameFromPage(page));
            FirebaseAnalytics.getInstance(getActivity()).logEvent("screen", params);
        }
        super.onResume();
    }

    /**
     * Looks up the platform's navigation_bar_height dimension by name; returns 0 when the resource
     * is not found.
     */
    public int getNavigationBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("navigation_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            return getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both values are read back in onCreateView.
        outState.putInt("page", page);
        outState.putBoolean("quranFailedToLoad", quranFailedToLoad);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
