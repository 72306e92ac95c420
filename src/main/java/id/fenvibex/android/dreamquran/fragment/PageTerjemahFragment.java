/*
 * Shows the translation text of one Quran page in a list, plus helpers for a blurred image strip
 * and window flags. getInstance stores the page number, onAttach loads the shared settings, and
 * onCreateView asks the repository for that page's ayahs. Each emission is turned into Terjemah
 * rows for the list adapter, and the progress gauge and text are hidden once data arrives.
 * generateBlurBitmap and onResume work on bitmaps and the host window, apart from the list.
 */
package id.fenvibex.android.dreamquran.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import id.fenvibex.android.dreamquran.R;
import id.fenvibex.android.dreamquran.adapter.TerjemahListViewAdapter;
import id.fenvibex.android.dreamquran.common.DreamquranSettings;
import id.fenvibex.android.dreamquran.entity.QuranAyah;
import id.fenvibex.android.dreamquran.entity.Terjemah;
import id.fenvibex.android.dreamquran.repository.QuranAyahRepository;
import id.fenvibex.android.utils.ImageUtils;
import id.fenvibex.android.utils.JsonUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pl.pawelkleczkowski.customgauge.CustomGauge;

public class PageTerjemahFragment extends Fragment {
	/**
	 * Only getInstance sets this, so a fragment created any other way queries page 0.
	 */
	private int page = 0;
	private TextView progressTextView;
	private ListView terjemahListView;
	private CustomGauge progressGaugeView;
	private QuranAyahRepository quranAyahRepository;
	private DreamquranSettings settings;
	private Bitmap blurToolbar;
	private Bitmap blurFooter;

	/**
	 * The page goes straight into the field, and setRetainInstance(true) in onCreateView keeps
	 * this instance, and so the page, across configuration changes.
	 */
	public static PageTerjemahFragment getInstance(int page) {
		PageTerjemahFragment fragment = new PageTerjemahFragment();
		fragment.page = page;
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		settings = DreamquranSettings.getInstance(activity);
	}

	public Bitmap getBlurImage(){
		return blurToolbar;
	}

	public Bitmap getBlurImageFooter(){
		return blurFooter;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_terjemah_reader_layout, container, false);
		progressGaugeView = view.findViewById(R.id.progress_gaugeview);
		progressTextView = view.findViewById(R.id.progress_textview);
		terjemahListView = view.findViewById(R.id.quran_imageview);
		// This placeholder stays beside the gauge until the first emission hides both views.
		progressTextView.setText("%");
		quranAyahRepository = new QuranAyahRepository(getActivity().getApplication());
		setRetainInstance(true);
		NumberFormat formatter = NumberFormat.getInstance();
		formatter.setMinimumIntegerDigits(3);
		getString(R.string.locale);
		TerjemahListViewAdapter adapter = new TerjemahListViewAdapter(getActivity());
		terjemahListView.setAdapter(adapter);
		// The list is rebuilt from scratch on every emission, so a later emission replaces the
		// earlier rows instead of adding to them. If a page has no ayahs, the adapter is never
		// refreshed, but the progress views are still hidden.
		// Observed with the view's lifecycle: the retained fragment outlives its views.
		quranAyahRepository.getQuranAyahByPage(page).observe(getViewLifecycleOwner(), quranAyahs -> {
			List<Terjemah> data = new ArrayList<>();
			// refresh is called inside the loop with the same growing list. For a page with 3
			// ayahs it runs three times, with 1, 2 and then 3 rows, and ends holding every ayah in
			// order.
			for (QuranAyah quranAyah: quranAyahs){
				Terjemah terjemah = new Terjemah();
				terjemah.setTerjemah(quranAyah.getTranslate(getContext()));
				terjemah.setSurah(quranAyah.getSurah());
				terjemah.setAyah(quranAyah.getAyah());
				data.add(terjemah);
				adapter.refresh(data);
			}
			progressGaugeView.setVisibility(View.GONE);
			progressTextView.setVisibility(View.GONE);
		});
		return view;
	}

	/**
	 * JsonUtils maps the "data" array to Terjemah objects. If the key is missing or not an array,
	 * the JSONException is printed and the empty list created first is returned.
	 */
	private List<Terjemah> parseTerjemah(JSONObject jsonObj){
		List<Terjemah> terjemahs = new ArrayList<>();
		try{
			terjemahs=JsonUtils.parse(jsonObj.getJSONArray("data"),Terjemah.class);
		}catch(JSONException e){
			e.printStackTrace();
		}
		return terjemahs;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.toolbar_menu_terjemah, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Copies rows startY to startY + newHeight of the source into a new bitmap of the same width.
	 * The copy is drawn through a paint with a navigation-to-status-bar gradient and a lighting
	 * filter that multiplies by the navigation colour, then blurred by ImageUtils with 20f. startY
	 * + newHeight must not exceed the source height, or createBitmap throws
	 * IllegalArgumentException. getResources needs the fragment attached.
	 */
	public Bitmap generateBlurBitmap(Bitmap bitmap, int newHeight, int startY){
		int height = newHeight;

		Bitmap sample = Bitmap.createBitmap(bitmap.getWidth(), height, bitmap.getConfig());
		Canvas bitmapHolder = new Canvas(sample);

		LinearGradient gradient = new LinearGradient(0, 0, 0, height, getResources().getColor(R.color.color_navigation), getResources().getColor(R.color.color_statusbar), Shader.TileMode.CLAMP);
		Paint paint = new Paint();
		paint.setShader(gradient);
		paint.setColorFilter(new LightingColorFilter(getResources().getColor(R.color.color_navigation), 1));

		bitmapHolder.drawBitmap(Bitmap.createBitmap(bitmap, 0, startY, bitmap.getWidth(), height), new Matrix(), paint);

		return ImageUtils.blurBitmap(sample, getActivity(), 20f);
	}

	private PageTerjemahListener pageTerjemahListener;

	public PageTerjemahListener getPageTerjemahListener() {
		return pageTerjemahListener;
	}

	public void setPageTerjemahListener(PageTerjemahListener pageTerjemahListener) {
		this.pageTerjemahListener = pageTerjemahListener;
	}

	@Override
	public void onResume() {
		// setSystemUiVisibility replaces the whole flag set. On API 21 and above only
		// LAYOUT_STABLE remains, while API 11 to 20 get stable, fullscreen layout and immersive
		// together. With no activity, neither branch runs and the flags stay as they were.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getActivity() != null){//API 21
			getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		}else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && getActivity() != null) {
			getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_IMMERSIVE
			);
		}
		super.onResume();
	}

	/**
	 * A caller supplies this through setPageTerjemahListener. onClick takes a surah number and
	 * isPageVisible answers for a page number.
	 */
	public interface PageTerjemahListener{
		public void onClick(int surah);
		public boolean isPageVisible(int page);
	}
}
