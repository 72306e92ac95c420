/*
 * Hosts the paged Quran reader: a ViewPager of 604 PageQuranFragment pages under a toolbar and a
 * bottom navigation bar, which slide in and out together as one overlay. Page changes, taps and
 * long presses on a page arrive through the PageQuranListener callbacks and the pager listener;
 * they update the title, the bookmark icon and the audio player. Time spent on a page is timed
 * from readingStart, and a DailyReport is saved when a page is left. The page reports its
 * ayah-popup actions by local broadcast, and the receiver is registered only between onResume and
 * onPause. The current page is saved to settings on pause.
 */
package id.fenvibex.android.dreamquran.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import id.fenvibex.android.dreamquran.R;
import id.fenvibex.android.dreamquran.common.CommonUtils;
import id.fenvibex.android.dreamquran.common.DreamquranSettings;
import id.fenvibex.android.dreamquran.common.QuranInfo;
import id.fenvibex.android.dreamquran.entity.Ayah;
import id.fenvibex.android.dreamquran.entity.Bookmark;
import id.fenvibex.android.dreamquran.entity.DailyReport;
import id.fenvibex.android.dreamquran.fragment.PageQuranFragment;
import id.fenvibex.android.dreamquran.manager.AudioManager;
import id.fenvibex.android.dreamquran.manager.BookmarkManager;
import id.fenvibex.android.dreamquran.manager.ReadingReportManager;
import id.fenvibex.android.log.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;

import pl.pawelkleczkowski.customgauge.CustomGauge;

public class QuranReaderActivity extends AppCompatActivity implements PageQuranFragment.PageQuranListener {
	/**
	 * Milliseconds per minute; reading time is divided by this to store minutes in the report.
	 */
	public static final int ONE_MINUTE = 60000;

	/**
	 * Immersive, full-screen layout that hides the status bar but leaves the navigation bar alone;
	 * used for portrait and for devices below Lollipop.
	 */
	private static final int INVISIBLE_FLAG_V18 = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			| View.SYSTEM_UI_FLAG_FULLSCREEN
			| View.SYSTEM_UI_FLAG_IMMERSIVE;
	private static final int INVISIBLE_FLAG_V21 = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			| View.SYSTEM_UI_FLAG_FULLSCREEN
			| View.SYSTEM_UI_FLAG_IMMERSIVE;

	/**
	 * Same as the portrait flags plus HIDE_NAVIGATION, so in landscape the navigation bar is
	 * hidden as well.
	 */
	private static final int INVISIBLE_FLAG_V21_LAND = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			| View.SYSTEM_UI_FLAG_FULLSCREEN
			| View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
	/**
	 * Flags applied on pre-Lollipop devices when the bars are shown again: the full-screen layout
	 * is kept but the status bar is no longer hidden.
	 */
	private static final int VISIBLE_FLAG_V18 = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_IMMERSIVE
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

	/**
	 * Threshold in whole seconds; a page counts as read only when more time than this was spent on
	 * it.
	 */
	public static final long AVERAGE_READING_TIME_CONSUME = 120;

	/**
	 * True while the toolbar and bottom bar are slid into view; every show or hide path reads and
	 * flips this flag so the animations never run twice in the same direction.
	 */
	private boolean navigationShow = true;
	private Toolbar toolbar;
	private View navigationLayout;
	private ViewPager viewPager;
	private QuranReaderPageAdapter quranReaderPageAdapter;
	private BookmarkManager bookmarkManager;
	private ReadingReportManager readingReportManager;
	private AudioManager audioManager;
	private ImageView bookmarkImageView;
	private ImageView terjemahImageView;
	private ImageView playImageView;
	private SubMenu reciters;
	private DreamquranSettings settings;
	private CustomGauge progressGaugeview;
	private long readingStart = System.currentTimeMillis();
	// The page shown since readingStart, which the reading time belongs to.
	private int readingPage;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
	private Animation toolbarSlideDown;
	private Animation toolbarSlideUp;
	private Animation navSlideDown;
	private Animation navSlideUp;
	// The page's ayah popup broadcasts its play and bookmark actions.
	private BroadcastReceiver popupReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if ("playAyah".equals(bundle.getString("action"))) {
				audioManager.initAudio(bundle.getInt("page"), bundle.getInt("surah"), bundle.getInt("ayah"));
			} else if ("bookmark".equals(bundle.getString("action"))) {
				bookmarkImageView.setImageResource(bundle.getInt("resBookmarkIcon"));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Window window=getWindow();
		Logger.enable=false;
		setContentView(R.layout.activity_quran_reader);
		audioManager = AudioManager.getInstance(this);
		bookmarkManager = new BookmarkManager(this);
		readingReportManager = new ReadingReportManager(this);
		toolbar = findViewById(R.id.toolbar);
		viewPager = findViewById(R.id.pager);
		bookmarkImageView = findViewById(R.id.bookmark_imageview);
		terjemahImageView = findViewById(R.id.terjemah_imageview);
		playImageView = findViewById(R.id.play_imageview);
		navigationLayout = findViewById(R.id.navigation_layout);
		settings = DreamquranSettings.getInstance(this);
		// Restarts the reading clock once the activity is built, so the time spent creating it is
		// not counted as reading.
		readingStart = System.currentTimeMillis();
		progressGaugeview = findViewById(R.id.progress_gaugeview);
		final DrawerLayout drawer = findViewById(R.id.drawer_layout);
		drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		navSlideDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.nav_slide_down);
		navSlideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.nav_slide_up);
		toolbarSlideDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.toolbar_slide_down);
		toolbarSlideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.toolbar_slide_up);
		// The bars start hidden: the flag is cleared and the hide animations run straight away,
		// matching the immersive flags set below.
		navigationShow = false;
		toolbar.startAnimation(toolbarSlideUp);
		navigationLayout.startAnimation(navSlideDown);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Keeps the screen awake while reading and lets the window draw behind the system bars so
		// the status bar color applies.
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		switch (displayMetrics.densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
				Logger.log("LDPI");
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				Logger.log("MDPI");
				break;
			case DisplayMetrics.DENSITY_HIGH:
				Logger.log("HDPI");
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				Logger.log("XHDPI");
				break;
			case DisplayMetrics.DENSITY_XXHIGH:
				Logger.log("XXHDPI");
				break;
		}
		// On Lollipop and up, the toolbar and bottom bar are padded so their content clears the
		// system bars: the toolbar by the status bar height at the top, and, when
		// CommonUtils.hasImmersive reports an on-screen navigation bar, by its height at the
		// bottom in portrait or on the right in landscape.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			window.setStatusBarColor(getResources().getColor(R.color.color_statusbar));
			if (displayMetrics.widthPixels < displayMetrics.heightPixels) {
				getWindow().getDecorView().setSystemUiVisibility(INVISIBLE_FLAG_V18);
				if (CommonUtils.hasImmersive(this)) {
					navigationLayout.setPadding(0, 0, 0, CommonUtils.getNavigationBarHeight(getApplicationContext()));
				}
				toolbar.setPadding(0, CommonUtils.getStatusBarHeight(getApplicationContext()), 0, 0);
			} else {
				getWindow().getDecorView().setSystemUiVisibility(INVISIBLE_FLAG_V21_LAND);
				if (CommonUtils.hasImmersive(this)) {
					navigationLayout.setPadding(0, 0, CommonUtils.getNavigationBarHeight(getApplicationContext()), 0);
					toolbar.setPadding(0, CommonUtils.getStatusBarHeight(getApplicationContext()), CommonUtils.getNavigationBarHeight(getApplicationContext()), 0);
				} else {
					toolbar.setPadding(0, CommonUtils.getStatusBarHeight(getApplicationContext()), 0, 0);
				}
			}
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			toolbar.setPadding(0, CommonUtils.getStatusBarHeight(getApplicationContext()), 0, 0);
			getWindow().getDecorView().setSystemUiVisibility(INVISIBLE_FLAG_V18);
		}
		// Keeps three pages on each side of the current one alive, so swiping to a nearby page
		// reuses the adapter's cached fragment.
		viewPager.setOffscreenPageLimit(3);
		quranReaderPageAdapter = new QuranReaderPageAdapter(getSupportFragmentManager());

		viewPager.setAdapter(quranReaderPageAdapter);
		// A launching intent with extras picks the page from its "page" extra (getInt returns 0 if
		// the key is absent); otherwise the last opened page from settings is used unless it is
		// -1.
		int page = 0;
		if (getIntent() != null && getIntent().getExtras() != null) {
			page = getIntent().getExtras().getInt("page");
		} else {
			if (settings.lastOpeningPage != -1) {
				page = settings.lastOpeningPage;
			}
		}
		// The filled ic_juz icon marks a bookmarked page and ic_juz_white an unbookmarked one; the
		// same rule is applied on page change, on click and from the broadcast.
		Bookmark bookmark = bookmarkManager.getBookmarkByPage(page);
		if (bookmark != null) {
			bookmarkImageView.setImageResource(R.drawable.ic_juz);
		} else {
			bookmarkImageView.setImageResource(R.drawable.ic_juz_white);
		}
		getSupportActionBar().setTitle(QuranInfo.getSuraNameFromPage(page));
		getSupportActionBar().setSubtitle(getString(R.string.page, page, QuranInfo.getJuzByPage(page)));
		// CommonUtils.getPage converts the page number into a pager position here and, in the next
		// line, converts the position back into the page number.
		viewPager.setCurrentItem(CommonUtils.getPage(page));
		readingPage = CommonUtils.getPage(viewPager.getCurrentItem());
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Any swipe hides the bars if they are showing, with the same animations and flags
				// as onHideNavBar.
				if (navigationShow) {
					navigationShow = false;
					toolbar.startAnimation(toolbarSlideUp);
					navigationLayout.startAnimation(navSlideDown);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						DisplayMetrics displayMetrics = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
						getWindow().getDecorView().setSystemUiVisibility(displayMetrics.widthPixels < displayMetrics.heightPixels ? INVISIBLE_FLAG_V18 : INVISIBLE_FLAG_V21_LAND);
					} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						getWindow().getDecorView().setSystemUiVisibility(INVISIBLE_FLAG_V18);
					}
				}
			}

			@Override
			public void onPageSelected(final int position) {
				// The elapsed time and the page are captured before readingStart and readingPage
				// are reset below, so the report is for the page being left and not the newly
				// selected one.
				final long timeConsume = System.currentTimeMillis() - readingStart;
				final int readPage = readingPage;
				// Integer division truncates, so the page must be open for at least 121 seconds:
				// 120999 ms gives 120 and is skipped, while 150000 ms gives 150 and is saved with
				// timeConsume 150000 / 60000 = 2.5 minutes.
				if (timeConsume / 1000 > AVERAGE_READING_TIME_CONSUME) {
					// The report is written on a background thread so the database work does not
					// block the swipe; the date is stored as the yyyyMMdd string parsed into an
					// eight-digit int.
					new Thread(new Runnable() {
						@Override
						public void run() {
							DailyReport dailyReport = new DailyReport();
							dailyReport.setPage(readPage);
							dailyReport.setTimeConsume(timeConsume * 1.0 / ONE_MINUTE);
							dailyReport.setDate(Integer.parseInt(sdf.format(new Date())));
							dailyReport.setUserId(settings.selectedProfile);
							readingReportManager.saveEntity(dailyReport);
						}
					}).start();
					// The last-reading-page setting moves only when the page passed the time
					// threshold, unlike last-opening-page, which onPause saves every time.
					settings.lastReadingPage = readPage;
					DreamquranSettings.sync(QuranReaderActivity.this, "last-reading-page", settings.lastReadingPage);
				}
				readingStart = System.currentTimeMillis();
				int selectedPage = CommonUtils.getPage(position);
				readingPage = selectedPage;
				getSupportActionBar().setTitle(QuranInfo.getSuraNameFromPage(selectedPage));
				getSupportActionBar().setSubtitle(getString(R.string.page, selectedPage, QuranInfo.getJuzByPage(selectedPage)));
				// Recitation belongs to the page it was started on, so it is stopped whenever
				// another page is selected.
				if (audioManager != null) {
					audioManager.stop();
				}
				Bookmark bookmark = bookmarkManager.getBookmarkByPage(selectedPage);
				if (bookmark != null) {
					bookmarkImageView.setImageResource(R.drawable.ic_juz);
				} else {
					bookmarkImageView.setImageResource(R.drawable.ic_juz_white);
				}
			}
		});
		bookmarkImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Toggles the bookmark of the current page: an existing bookmark is deleted,
				// otherwise a new one is saved for the selected profile, and the icon is switched
				// to match.
				Bookmark bookmark = bookmarkManager.getBookmarkByPage(CommonUtils.getPage(viewPager.getCurrentItem()));
				if (bookmark != null) {
					bookmarkImageView.setImageResource(R.drawable.ic_juz_white);
					bookmarkManager.deleteEntity(bookmark);
				} else {
					bookmark = new Bookmark();
					bookmark.setPage(CommonUtils.getPage(viewPager.getCurrentItem()));
					bookmark.setUserId(settings.selectedProfile);
					bookmarkImageView.setImageResource(R.drawable.ic_juz);
					bookmarkManager.saveEntity(bookmark);
				}
			}
		});
		terjemahImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent terjemahIntent = new Intent(QuranReaderActivity.this, TerjemahReaderActivity.class);
				startActivity(terjemahIntent);
			}
		});

		playImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Taps on the play button count only while the bars are showing; while they are
				// hidden the tap is ignored.
				if (navigationShow) {
					audioManager.initAudio(CommonUtils.getPage(viewPager.getCurrentItem()));
				}
			}
		});
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (audioManager != null) {
					audioManager.stop();
				}
				// An activity opened without extras did not come from another screen with a target
				// page, so going up opens DreamquranActivity and finishes this one instead of
				// popping the back stack.
				if (getIntent().getExtras() == null) {
					Intent intent = new Intent(QuranReaderActivity.this, DreamquranActivity.class);
					startActivity(intent);
					finish();
				} else {
					onBackPressed();
				}

			}
		});
		// Reflects player state in the bottom bar: the gauge shows download progress and
		// preparation, and the play button shows a pause icon only while an ayah is playing.
		audioManager.setAudioListener(new AudioManager.AudioListener() {
			@Override
			public void onPrepare(Ayah item) {
				playImageView.setImageResource(R.drawable.ic_play);
				progressGaugeview.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPlay(Ayah item) {
				playImageView.setImageResource(R.drawable.ic_pause);
				progressGaugeview.setVisibility(View.GONE);
			}

			@Override
			public void onPause(Ayah item) {
				playImageView.setImageResource(R.drawable.ic_play);
				progressGaugeview.setVisibility(View.GONE);
			}

			@Override
			public void onStop(Ayah item) {
				playImageView.setImageResource(R.drawable.ic_play);
			}

			@Override
			public void onFinish(Ayah item) {
				playImageView.setImageResource(R.drawable.ic_play);
			}

			@Override
			public void onDownloading(Ayah item, Long current) {
				progressGaugeview.setValue(current.intValue());
				progressGaugeview.setVisibility(View.VISIBLE);
			}

			@Override
			public void onError(Ayah item, String message) {
				// A player error is shown as a connection-error dialog with a single OK button
				// that dismisses it.
				AlertDialog.Builder builder = new AlertDialog.Builder(QuranReaderActivity.this);
				builder.setTitle(R.string.warning_label).setMessage(getString(R.string.warning_connection_error));
				builder.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			}

			@Override
			public void onComplete(Ayah item) {

			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered on resume and unregistered in onPause, so popup broadcasts reach only the
		// reader in the foreground.
		LocalBroadcastManager.getInstance(this).registerReceiver(popupReceiver, new IntentFilter("INIT_QURAN"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(popupReceiver);
		// Saves the current page so a later launch without extras reopens it (see the page
		// selection in onCreate).
		settings.lastOpeningPage = CommonUtils.getPage(viewPager.getCurrentItem());
		DreamquranSettings.sync(QuranReaderActivity.this, "last-opening-page", settings.lastOpeningPage);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.toolbar_menu_read_quran, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		// Same logic as the toolbar's up button: stop audio, then return to DreamquranActivity
		// when there were no launching extras.
		if (audioManager != null) {
			audioManager.stop();
		}
		if (getIntent().getExtras() == null) {
			startActivity(new Intent(this, DreamquranActivity.class));
			finish();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_item_tajwid) {
			startActivity(new Intent(QuranReaderActivity.this, TajwidDescActivity.class));
		} else if (this.reciters != null) {
			Logger.log("item.getItemId()=>" + item.getGroupId());
			Logger.log("reciters.size()=>" + this.reciters.size());
			for (int i = 0; i < this.reciters.size(); i++) {
				Logger.log("" + (this.reciters.getItem(i).getItemId() == item.getItemId()));
				if (this.reciters.getItem(i).getItemId() == item.getItemId()) {
					settings.recitation = i;
					DreamquranSettings.sync(QuranReaderActivity.this, "recitation", settings.recitation);
					break;
				}
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected boolean onPrepareOptionsPanel(View view, Menu menu) {
		MenuItem item = menu.findItem(R.id.menu_item_murottal);
		Logger.log("onPrepareOptionsMenu " + item);
		this.reciters = item.getSubMenu();
		if (this.reciters != null) {
			Logger.log("QuranSettings.getInstance().getMurottalUrl()=>" + DreamquranSettings.getInstance(this).recitation);
			// A recitation value of -1 means none has been chosen yet, so no item is checked.
			if (settings.recitation != -1) {
				this.reciters.getItem(settings.recitation).setChecked(true);
			}
		}
		return super.onPrepareOptionsPanel(view, menu);
	}

	@Override
	public void onHideNavBar() {
		// Only hides; does nothing if the bars are already hidden. clearAnimation stops a slide
		// that is still running before the hide animation starts.
		if (navigationShow) {
			toolbar.clearAnimation();
			navigationLayout.clearAnimation();
			toolbar.startAnimation(toolbarSlideUp);
			navigationLayout.startAnimation(navSlideDown);
			navigationShow = false;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				DisplayMetrics displayMetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
				// Portrait keeps the navigation bar visible while landscape hides it too, matching
				// the padding set in onCreate and onConfigurationChanged.
				if (displayMetrics.widthPixels < displayMetrics.heightPixels) {
					getWindow().getDecorView().setSystemUiVisibility(INVISIBLE_FLAG_V18);
				} else {
					getWindow().getDecorView().setSystemUiVisibility(INVISIBLE_FLAG_V21_LAND);
				}
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				getWindow().getDecorView().setSystemUiVisibility(INVISIBLE_FLAG_V18);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Repeats the padding and flag setup from onCreate for the new orientation; the activity
		// is kept across the change rather than recreated, so the pager and its state stay as they
		// were.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			if (displayMetrics.widthPixels < displayMetrics.heightPixels) {
				getWindow().getDecorView().setSystemUiVisibility(INVISIBLE_FLAG_V18);
				if (CommonUtils.hasImmersive(this)) {
					navigationLayout.setPadding(0, 0, 0, CommonUtils.getNavigationBarHeight(getApplicationContext()));
				}
				toolbar.setPadding(0, CommonUtils.getStatusBarHeight(getApplicationContext()), 0, 0);
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					getWindow().getDecorView().setSystemUiVisibility(INVISIBLE_FLAG_V21_LAND);
				}
				if (CommonUtils.hasImmersive(this)) {
					navigationLayout.setPadding(0, 0, CommonUtils.getNavigationBarHeight(getApplicationContext()), 0);
					toolbar.setPadding(0, CommonUtils.getStatusBarHeight(getApplicationContext()), CommonUtils.getNavigationBarHeight(getApplicationContext()), 0);
				} else {
					toolbar.setPadding(0, CommonUtils.getStatusBarHeight(getApplicationContext()), 0, 0);
				}
			}
		}
	}

	@Override
	public void onClick(int page) {
		Logger.log("onclick " + navigationShow + this);
		if (navigationShow) {
			toolbar.clearAnimation();
			navigationLayout.clearAnimation();
			toolbar.startAnimation(toolbarSlideUp);
			navigationLayout.startAnimation(navSlideDown);
			navigationShow = false;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				DisplayMetrics displayMetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
				if (displayMetrics.widthPixels < displayMetrics.heightPixels) {
					getWindow().getDecorView().setSystemUiVisibility(INVISIBLE_FLAG_V18);
				} else {
					getWindow().getDecorView().setSystemUiVisibility(INVISIBLE_FLAG_V21_LAND);
				}
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				getWindow().getDecorView().setSystemUiVisibility(INVISIBLE_FLAG_V18);
			}
		} else {
			toolbar.clearAnimation();
			navigationLayout.clearAnimation();
			toolbar.startAnimation(toolbarSlideDown);
			navigationLayout.startAnimation(navSlideUp);
			navigationShow = true;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				getWindow().getDecorView().setSystemUiVisibility(VISIBLE_FLAG_V18);
			}
		}
	}

	@Override
	public void onLongClick(final PageQuranFragment pageQuranFragment, final int page, final int surah, final int ayah, final PointF topLeft, final PointF bottomRight, final int heightDestination) {
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.popup_block_list, null);
		TextView textView = view.findViewById(R.id.play_ayah_textview);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(view);
		builder.setMessage(R.string.ayah_option);
		final AlertDialog dialog = builder.create();
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				audioManager.initAudio(page, surah, ayah);
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	public boolean isPageVisible(int page) {
		// Positions run in reverse page order, so the page is the one on screen when the current
		// position equals 604 minus the page number.
		return viewPager.getCurrentItem() == 604 - page;
	}

	/**
	 * Builds pager fragments and keeps the live ones in fragList keyed by position, so a fragment
	 * created for a position is handed back again until it is destroyed.
	 */
	private class QuranReaderPageAdapter extends FragmentPagerAdapter {

		private SparseArray<PageQuranFragment> fragList = new SparseArray<>();

		public QuranReaderPageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {

			PageQuranFragment fragment;
			if (fragList.get(position) != null) {
				fragment = fragList.get(position);
			} else {
				fragment = PageQuranFragment.getInstance(CommonUtils.getPage(position));
				fragList.put(position, fragment);
			}
			// The listener is set on every call, including for a fragment taken from the cache, so
			// each fragment the pager holds reports to this activity.
			fragment.setPageQuranListener(QuranReaderActivity.this);
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			Logger.log("destroy object=>" + object);
			((PageQuranFragment) object).clearingCache();
			fragList.remove(position);
			super.destroyItem(container, position, object);
		}

		public PageQuranFragment getFragmentAt(int position) {
			return fragList.get(position);
		}

		@Override
		public int getCount() {
			// Fixed count of 604 pages, the same total isPageVisible uses to map positions to
			// pages.
			return 604;
		}
	}
}
