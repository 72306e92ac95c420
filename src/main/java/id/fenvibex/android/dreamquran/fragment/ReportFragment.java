/*
 * Shows the user's daily reading history as a list, loaded backward from today in 14-day chunks as
 * the list is scrolled. The static calHistory calendar is the shared cursor: onAttach resets it to
 * now, and each load takes the days ending at it and then moves it back. Purchased users with a
 * profile other than "dreamquran-settings" read from Firebase Realtime Database under that
 * profile's reports node, and everyone else reads local records through ReadingReportManager.
 * onCreateView also requests interstitial data from a server, and reloadHistory feeds a line chart
 * from a report list.
 */
package id.fenvibex.android.dreamquran.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import id.fenvibex.android.adapter.EndlessScrollListener;
import id.fenvibex.android.dreamquran.R;
import id.fenvibex.android.dreamquran.activity.InterstitialActivity;
import id.fenvibex.android.dreamquran.adapter.ReportListViewAdapter;
import id.fenvibex.android.dreamquran.common.ApplicationConstants;
import id.fenvibex.android.dreamquran.common.DreamquranSettings;
import id.fenvibex.android.dreamquran.entity.DailyReport;
import id.fenvibex.android.dreamquran.manager.ReadingReportManager;
import id.fenvibex.android.dreamquran.network.APIQuranService;
import id.fenvibex.android.dreamquran.util.FirebaseUtil;
import id.fenvibex.android.dreamquran.view.ReportLineChartView;
import id.fenvibex.android.log.Logger;
import id.fenvibex.android.network.RestClient;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportFragment extends BaseFragment {

	private ListView reportListView;
	private ReportListViewAdapter adapter;
	private List<DailyReport> dailyReports;
	private static ReportFragment instance;
	private static Calendar calHistory = Calendar.getInstance();
	private ReportLineChartView lineChar;
	private ReadingReportManager reportManager;
	/**
	 * yyyyMMdd values are fixed-width digits, so they fit in an int and sort the same as numbers
	 * and as strings, which the Firebase key range relies on.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
	private DreamquranSettings settings;
	private FirebaseDatabase db = FirebaseUtil.getDatabaseInstance();

	public static ReportFragment getInstance() {
		if (instance == null) {
			instance = new ReportFragment();
		}
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_report, container, false);
		reportListView = view.findViewById(R.id.history_listview);
		adapter = new ReportListViewAdapter(getActivity());
		AppCompatActivity activity = ((AppCompatActivity) getActivity());
		activity.getSupportActionBar().setTitle(R.string.app_name);
		activity.getSupportActionBar().setSubtitle(R.string.screen_report);
		reportListView.setAdapter(adapter);
		EndlessScrollListener endlessScrollListener = new EndlessScrollListener(7) {
			@Override
			public void onLoadMore(int page, int totalItemsCount) {
				// The page and item count are ignored, and every trigger loads 14 more days.
				if (settings.purchased && !"dreamquran-settings".equals(settings.selectedProfile)){
					loadMoreHistoryFirebase(14);
				}else{
					loadMoreHistory(14);
				}
			}
		};
		reportListView.setOnScrollListener(endlessScrollListener);

		// Only a response with "success" true is acted on. Any type other than "interstitial"
		// opens InterstitialActivity with its url, imageurl, title and clickable flag.
		RestClient.raw(APIQuranService.class).interstitial(ApplicationConstants.INTERSTITIAL_SERVER)
				.subscribeOn(AndroidSchedulers.mainThread())
				.subscribe(requestBodyResponse -> {
					try {
						JSONObject jsonObject = new JSONObject(requestBodyResponse.body());
						if (!jsonObject.optBoolean("success")) {
							return;
						}
						String type = jsonObject.optString("type");
						if (!"interstitial".equals(type)) {
							Bundle bundle = new Bundle();
							bundle.putString("type", type);
							bundle.putString("url", jsonObject.optString("url"));
							bundle.putString("imageurl", jsonObject.optString("imageurl"));
							bundle.putString("title", jsonObject.optString("title"));
							bundle.putBoolean("clickable", jsonObject.optBoolean("clickable"));
							Intent intent = new Intent(getActivity(), InterstitialActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				});
		return view;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cursor goes back to today on every attach, even though getInstance reuses the same
		// fragment.
		calHistory = Calendar.getInstance();
		reportManager = new ReadingReportManager(getActivity());
		settings = DreamquranSettings.getInstance(context);
	}

	/**
	 * With the cursor on day D and loadCount 14, keys D-14 through D are queried, but the loop
	 * keeps only D down to D-13. The next call's endAt is D-14, so each day appears once. The
	 * cursor moves before the asynchronous query, so a second call made before the first returns
	 * already uses the next window.
	 */
	public void loadMoreHistoryFirebase(final int loadCount) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(calHistory.getTime());
		int endAt = Integer.parseInt(sdf.format(calHistory.getTime()));
		calHistory.add(Calendar.DATE, -loadCount);
		int startAt = Integer.parseInt(sdf.format(calHistory.getTime()));
		final DatabaseReference reports = db.getReference(settings.selectedProfile).child("reports");
		reports.keepSynced(true);
		reports.orderByKey().startAt(String.valueOf(startAt)).endAt(String.valueOf(endAt)).addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				Logger.log("loadCount=>" + dataSnapshot.getChildrenCount());
				List<DailyReport> result = new ArrayList<>();
				Map<Integer, DailyReport> dailyReportMap = new HashMap<>();
				int i = 0;
				// Each child under a date key counts as one page, and their values are summed into
				// the time. Children 30.0, 45.0 and 15.0 give 3 pages and 90.0.
				for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
					i = 0;
					DailyReport dailyReport = new DailyReport();
					dailyReport.setDate(Integer.parseInt(snapshot.getKey()));
					double time = 0;
					for (DataSnapshot ds : snapshot.getChildren()) {
						time += ds.getValue(Double.class);
						i++;
					}
					dailyReport.setPage(i);
					dailyReport.setTimeConsume(time);
					dailyReportMap.put(Integer.parseInt(snapshot.getKey()), dailyReport);
				}
				// Walks from the newest day down, so rows come out newest first. Days without a
				// record are skipped, which can leave fewer than loadCount rows.
				for (i = 0; i < loadCount; i++) {
					int date = Integer.parseInt(sdf.format(calendar.getTime()));
					if (dailyReportMap.get(date) != null) {
						result.add(dailyReportMap.get(date));
					}
					calendar.add(Calendar.DATE, -1);
				}
				adapter.addSource(result);
			}

			// A cancelled read leaves the list as it was, with the cursor already moved back.
			@Override
			public void onCancelled(DatabaseError databaseError) {

			}
		});
	}

	/**
	 * Same window arithmetic as loadMoreHistoryFirebase, but the records are returned directly by
	 * the report manager.
	 */
	public void loadMoreHistory(int loadCount) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(calHistory.getTime());
		int endAt = Integer.parseInt(sdf.format(calHistory.getTime()));
		calHistory.add(Calendar.DATE, -loadCount);
		int startAt = Integer.parseInt(sdf.format(calHistory.getTime()));
		Logger.log("loadCount=>" + startAt);
		List<DailyReport> result = reportManager.findAllReportByDateRange(startAt, endAt);
		Map<Integer, DailyReport> dailyReportMap = new HashMap<>();
		// Groups records by date. The first record of a date creates a zeroed entry, then each
		// record adds one page and its time, so three records of 30, 45 and 15 give page 3 and
		// time 90.
		for (DailyReport dailyReport : result) {
			if (dailyReportMap.get(dailyReport.getDate()) == null) {
				Logger.log("dailyReport.getDate()=>" + dailyReport.getDate());
				DailyReport temp = new DailyReport();
				temp.setDate(dailyReport.getDate());
				temp.setPage(0);
				temp.setTimeConsume(0D);
				dailyReportMap.put(dailyReport.getDate(), temp);
			}
			DailyReport item = dailyReportMap.get(dailyReport.getDate());
			int page = item.getPage();
			double time = item.getTimeConsume();
			time += dailyReport.getTimeConsume();
			item.setPage(page + 1);
			item.setTimeConsume(time);
		}
		result.clear();
		int i = 0;
		for (i = 0; i < loadCount; i++) {
			int date = Integer.parseInt(sdf.format(calendar.getTime()));
			if (dailyReportMap.get(date) != null) {
				result.add(dailyReportMap.get(date));
			}
			calendar.add(Calendar.DATE, -1);
		}
		adapter.addSource(result);
	}

	/**
	 * dailyReports is stored even when no chart is given. Index 0 is left out: n reports give n-1
	 * points, and only odd indexes get a dd/MM label from createdOn. So 5 reports give 4 points,
	 * labelled at positions 0 and 2, and a single report leaves an empty chart after reset.
	 */
	public void reloadHistory(ReportLineChartView lineChartView, List<DailyReport> result) {
		this.dailyReports = result;
		if (lineChartView == null || result == null) {
			return;
		}
		if (result.size() <= 0) {
			return;
		}
		String[] label = new String[result.size() - 1];
		float[] pages = new float[result.size() - 1];
		for (int i = 1; i < result.size(); i++) {
			pages[i - 1] = result.get(i).getPage();
			if (i % 2 == 1) {
				label[i - 1] = DateFormat.format("dd/MM", result.get(i).getCreatedOn()).toString();
			} else {
				label[i - 1] = "";
			}
		}
		lineChartView.reset();
		lineChartView.setLineLabels(label);
		lineChartView.addLine(pages, Color.WHITE);
		lineChartView.reload();
	}

	@Override
	public void onResume() {
		if (getActivity() != null) {
			Bundle bundle = new Bundle();
			// A "screen" event with this screen name is logged on every resume when an activity is
			// present.
			bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Tilawah Report");
			FirebaseAnalytics.getInstance(getActivity()).logEvent("screen", bundle);
		}
		// Re-applies the title and subtitle from onCreateView, but only when the activity has an
		// action bar.
		AppCompatActivity activity = ((AppCompatActivity) getActivity());
		if (activity.getSupportActionBar() != null) {
			activity.getSupportActionBar().setTitle(R.string.app_name);
			activity.getSupportActionBar().setSubtitle(R.string.screen_report);
		}
		super.onResume();
	}

}
