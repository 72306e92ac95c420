/*
 * Fills a spinner with reading targets loaded from the asset json/tilawah_target.json. The
 * constructor parses the "data" array once and maps each entry's "page" to its index, so a caller
 * can turn a page back into a spinner position with getIndexFromPage. getView shows, for each
 * entry, the text stored under the key named by the locale string resource.
 */
package id.fenvibex.android.dreamquran.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import id.fenvibex.android.dreamquran.R;
import id.fenvibex.android.dreamquran.common.CommonUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TargetAdapter extends BaseAdapter{
    @Override
    public int getCount() {
        return jsonArray.length();
    }
    private Map<Integer,Integer>jsonMap = new HashMap<>();
    /**
     * A page not in the map gives null, which unboxing turns into a NullPointerException; with
     * duplicate pages, the index put last wins.
     */
    public int getIndexFromPage(int page){
        return jsonMap.get(page);
    }
    public TargetAdapter(Context ctx){
        // jsonMap already exists here, since field initializers run before the constructor body.
        jsonArray = generateTarget(ctx);
        for(int i=0;i<jsonArray.length();i++){
            jsonMap.put(jsonArray.optJSONObject(i).optInt("page"), i);
        }
    }

    public JSONArray generateTarget(Context context){
        try {
            JSONObject json = null;
            json = new JSONObject(CommonUtils.getJsonFromAssets(context, "json/tilawah_target.json"));
            return json.optJSONArray("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONArray();
    }

    @Override
    public JSONObject getItem(int position) {
        return jsonArray.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0; positions come from getIndexFromPage instead.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {

            holder = new ViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_target_spinner, parent, false);
            holder.textView = (TextView)convertView;
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder)convertView.getTag();
        }

        JSONObject json = getItem(position);
        if(json!=null){
            // optString returns an empty string when an entry has no text for the current locale's
            // key.
            String trl = json.optString(parent.getContext().getString(R.string.locale));
            holder.textView.setText(trl);
        }


        return convertView;
    }

    private JSONArray jsonArray;

    private class ViewHolder{
        TextView textView;
    }


}
