/*
 * Backs a report list whose first row is a line chart of pages read over recent days and whose
 * other rows each show one DailyReport's date, page count and reading time. getCount adds one for
 * the chart, and report rows read source at position - 1. The chart is built fresh on every bind.
 * Its data comes from Firebase when the settings say purchased and the selected profile is not
 * "dreamquran-settings", and otherwise from ReadingReportManager. Both paths build one entry per
 * day and pass them to reloadHistory, and the Firebase entries are cached in resultFirebase for
 * later binds.
 */
package id.fenvibex.android.dreamquran.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import id.fenvibex.android.dreamquran.R;
import id.fenvibex.android.dreamquran.common.DreamquranSettings;
import id.fenvibex.android.dreamquran.entity.DailyReport;
import id.fenvibex.android.dreamquran.manager.ReadingReportManager;
import id.fenvibex.android.dreamquran.util.FirebaseUtil;
import id.fenvibex.android.dreamquran.view.ReportLineChartView;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportListViewAdapter extends BaseAdapter {

    /**
     * The adapter's own list; setSource and addSource copy entries into it rather than keeping the
     * caller's list.
     */
    private List<DailyReport> source = new ArrayList<>();
    private List<DailyReport> resultFirebase = new ArrayList<>();
    private Context context;
    /**
     * Report dates are ints in yyyyMMdd form; this format parses them and also builds such keys
     * from calendar dates for the Firebase key range and the per-day lookups.
     */
    private SimpleDateFormat fromDateFormat = new SimpleDateFormat("yyyyMMdd");
    private SimpleDateFormat toDateFormat = new SimpleDateFormat("dd MMM yyyy");
    /**
     * Shared by the page-count and time columns, so its minimum digit count is set again before
     * each use.
     */
    private NumberFormat nf = NumberFormat.getInstance();
    private FirebaseDatabase db = FirebaseUtil.getDatabaseInstance();
    private ReadingReportManager reportManager;
    private DreamquranSettings settings;

    public ReportListViewAdapter(Context context){
        this.context = context;
        settings = DreamquranSettings.getInstance(context);
        reportManager = new ReadingReportManager(context);
        nf.setMinimumIntegerDigits(3);
    }

    public void setSource(List<DailyReport> source) {
        this.source.clear();
        this.source.addAll(source);
        notifyDataSetChanged();
    }

    /**
     * Appends after the rows already shown, so report row k still maps to source entry k - 1.
     */
    public void addSource(List<DailyReport> source){
        this.source.addAll(source);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // One extra row for the chart at position 0.
        return source.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return source.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        if(position==0){
            // The chart row is inflated on every bind and never tagged, so it is not recycled as a
            // chart, and its data is fetched or recomputed each time it is shown.
            View view = LayoutInflater.from(context).inflate(R.layout.item_list_chart_report, parent, false);
            final ReportLineChartView lineChart = (ReportLineChartView) view;
            if(settings.purchased && !"dreamquran-settings".equals(settings.selectedProfile)){
                retrieveHistoryFirebase(lineChart);
            }else {
                retrieveHistory(lineChart);
            }
            return view;
        }

        ViewHolder holder = null;
        // A missing tag means the view offered for reuse is the chart row, so a fresh report row
        // is inflated instead.
        if(convertView == null || convertView.getTag() == null){
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_list_report, parent, false);
            holder.dateTextView = convertView.findViewById(R.id.date_textview);
            holder.timeTextView = convertView.findViewById(R.id.time_textview);
            holder.countTextView = convertView.findViewById(R.id.page_count_textview);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        // Report rows are shifted by one for the chart, so position 1 shows source entry 0.
        DailyReport report = source.get(position -1);
        try {

            // Pages show with at least three digits, for example 7 as 007. The consumed time is
            // split as total / 60 and total % 60 with two digits each, for example 125 as 02:05.
            nf.setMinimumIntegerDigits(3);
            holder.dateTextView.setText(toDateFormat.format(fromDateFormat.parse(String.valueOf(report.getDate()))));
            holder.countTextView.setText(nf.format(report.getPage()));
            int hour = (int)(report.getTimeConsume()/60d);
            int minute = (int)(report.getTimeConsume()%60d);
            nf.setMinimumIntegerDigits(2);
            holder.timeTextView.setText(nf.format(hour) + ":" + nf.format(minute));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return convertView;
    }

    public void retrieveHistoryFirebase(final ReportLineChartView lineChart){
        Calendar mCalendar = Calendar.getInstance();
        Calendar nowCalendar = Calendar.getInstance();
        nowCalendar.setTime(mCalendar.getTime());
        // Today's key and the week-ago key bound the query inclusively; as eight-digit strings
        // they sort in date order, so the key range selects those days.
        final int dateNow = Integer.parseInt(fromDateFormat.format(mCalendar.getTime()));
        mCalendar.add(Calendar.DATE, -7);
        int dateWeekAgo = Integer.parseInt(fromDateFormat.format(mCalendar.getTime()));
        // Only a bind that finds the cache empty queries Firebase; once the cache holds entries,
        // later binds draw straight from it.
        if(resultFirebase.isEmpty()) {
            db.getReference(settings.selectedProfile).child("reports").orderByKey()
                    .startAt(String.valueOf(dateWeekAgo)).endAt(String.valueOf(dateNow))
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // This is checked again because several chart binds can start queries
                            // before any of them returns. Only the first reply fills the cache;
                            // every reply draws its own chart from it.
                            if(resultFirebase.isEmpty()){
                                Map<Integer, DailyReport> dailyReportMap = new HashMap<Integer, DailyReport>();
                                // Each child is a day keyed by its yyyyMMdd date, and its page
                                // count is the number of children under it.
                                for (DataSnapshot c : dataSnapshot.getChildren()) {
                                    DailyReport report = new DailyReport();
                                    report.setDate(Integer.parseInt(c.getKey()));
                                    report.setPage((int) c.getChildrenCount());
                                    dailyReportMap.put(Integer.parseInt(c.getKey()), report);
                                }
                                // Eight days, from seven days ago through today, each get zero
                                // pages when Firebase has no entry for them, so the chart gets a
                                // full week.
                                for (int i = -7; i <= 0; i++) {
                                    Calendar d = Calendar.getInstance();
                                    d.add(Calendar.DATE, i);
                                    DailyReport report = new DailyReport();
                                    report.setCreatedOn(d.getTime());
                                    int dKey = Integer.parseInt(fromDateFormat.format(d.getTime()));
                                    report.setDate(dKey);

                                    DailyReport reportDB = dailyReportMap.get(dKey);
                                    if (reportDB != null) {

                                        report.setPage(reportDB.getPage());
                                    } else {
                                        report.setPage(0);
                                    }
                                    resultFirebase.add(report);
                                }
                            }
                            reloadHistory(lineChart, resultFirebase);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
        }else{
            reloadHistory(lineChart, resultFirebase);
        }
    }

    public void retrieveHistory(ReportLineChartView lineChart){
        List<DailyReport> result = new ArrayList<>();
        // Uses the same eight-day window as the Firebase path, with each day's pages taken as the
        // number of local reports stored for that date.
        for (int i = -7; i <= 0; i++) {
            Calendar d = Calendar.getInstance();
            d.add(Calendar.DATE, i);
            DailyReport report = new DailyReport();
            report.setCreatedOn(d.getTime());
            int dKey = Integer.parseInt(fromDateFormat.format(d.getTime()));
            report.setDate(dKey);
            report.setPage(reportManager.findAllReportByDate(dKey).size());
            result.add(report);
        }
        reloadHistory(lineChart, result);
    }

    /**
     * The oldest entry is dropped, so the usual eight days give seven points. Labels go on odd
     * indexes, so entries 1, 3, 5 and 7 get a dd/MM label and every other point stays unlabelled.
     */
    public void reloadHistory(ReportLineChartView lineChartView, List<DailyReport> dataHistories){
        if(this.dataHistories==null)
            this.dataHistories = new ArrayList<>();

        // The entries are copied into dataHistories rather than kept, so clearing the copy on the
        // next draw cannot empty the caller's list, such as the resultFirebase cache.
        this.dataHistories.clear();
        this.dataHistories.addAll(dataHistories);

        if(lineChartView !=null) {
            int diff = 0;
            // A null or empty list leaves the chart as it was.
            if(dataHistories!=null && dataHistories.size() > 0) {
                // the oldest entry is left out of the chart
                String[] labels = new String[dataHistories.size() + diff - 1];
                float[] values = new float[dataHistories.size() + diff - 1];

                for (int i = 1; i < dataHistories.size() + diff; i++) {
                    values[i - 1] = dataHistories.get(i).getPage();
                    if (i % 2 == 1) {
                        labels[i - 1] = DateFormat.format("dd/MM", dataHistories.get(i).getCreatedOn()).toString();
                    } else {
                        labels[i - 1] = "";
                    }
                }

                lineChartView.reset();
                lineChartView.setLineLabels(labels);
                lineChartView.addLine(values, -1);
                lineChartView.reload();
            }
        }
    }

    public class ViewHolder{
        TextView dateTextView;
        TextView timeTextView;
        TextView countTextView;
        ImageView iconImageView;
    }

    /**
     * Holds a copy of the last entries drawn; only reloadHistory writes it.
     */
    private List<DailyReport> dataHistories;

}
