/*
 * Order list with buyer and seller tabs that share one row list, one adapter and one paging state.
 * showTab clears the list, resets paging and loads page 1. The scroll listener loads the next page
 * when the last row comes into view, guarded by loading and more. Each OrderTask fetches one page
 * in the background, maps the rows to the adapter keys, and appends them on the main thread only
 * if its tab is still current.
 */
package com.milevel.member;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.milevel.skill.BaseFragment;
import com.milevel.skill.R;
import com.milevel.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的订单：我买到的（c=order&a=buyer）/ 我卖出的（c=order&a=seller），滚动到底加载下一页
 */
public class OrderFragment extends BaseFragment {

    /**
     * Keys of each row map, bound in order to the views in TO; both arrays must keep the same
     * length and order.
     */
    private static final String[] FROM = { "title", "statustext", "price", "count", "nick", "addtime" };
    private static final int[] TO = { R.id.text_order_title, R.id.text_order_status, R.id.text_order_price,
            R.id.text_order_buynum, R.id.text_order_nick, R.id.text_order_ordertime };

    /**
     * Current tab, also used as the action in the request, a=buyer or a=seller.
     */
    private String type = "buyer";
    /**
     * Next page to request; starts at 1 and advances after each page arrives.
     */
    private int pageNo = 1;
    /**
     * True while a task for the current tab is running, so scroll events do not request the same
     * page again.
     */
    private boolean loading = false;
    /**
     * Set false once a page returns fewer than 10 rows, stopping further loads until a tab is
     * shown again.
     */
    private boolean more = true;
    private LinearLayout app_loading;
    private TextView btn_order_buy;
    private TextView btn_order_sell;
    private final List<Map<String, String>> lists = new ArrayList<Map<String, String>>();
    private SimpleAdapter adapter;

    public void initialize() {
        returnwindow = "OrderFragment";
        super.initialize();
        checklogin();
        ((TextView) getView().findViewById(R.id.head_title)).setText(R.string.member_myorder);
        app_loading = (LinearLayout) getView().findViewById(R.id.app_loading);
        btn_order_buy = (TextView) getView().findViewById(R.id.btn_order_buy);
        btn_order_sell = (TextView) getView().findViewById(R.id.btn_order_sell);
        View.OnClickListener tab = new View.OnClickListener() {
            public void onClick(View v) {
                // Any click that is not on the sell tab counts as the buyer tab.
                showTab(v == btn_order_sell ? "seller" : "buyer");
            }
        };
        btn_order_buy.setOnClickListener(tab);
        btn_order_sell.setOnClickListener(tab);

        ListView listView = (ListView) getView().findViewById(R.id.list_order);
        adapter = new SimpleAdapter(getActivity(), lists, R.layout.list_order, FROM, TO);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int first, int visible, int total) {
                // Fires when the last row is visible, e.g. first 5 + visible 5 >= total 10. total
                // > 0 keeps the empty list from loading while showTab's first request is still
                // pending.
                if (total > 0 && first + visible >= total && more && !loading) {
                    load();
                }
            }
        });
        // Shows whatever tab type holds, the buyer tab on first creation.
        showTab(type);
    }

    private void showTab(String tab) {
        type = tab;
        // The active tab gets the head_title color and the other one bottom_text.
        btn_order_buy.setTextColor(getResources().getColor(tab.equals("buyer") ? R.color.head_title : R.color.bottom_text));
        btn_order_sell.setTextColor(getResources().getColor(tab.equals("seller") ? R.color.head_title : R.color.bottom_text));
        // Rows and paging are reset before the new request, so the new tab starts from page 1 in
        // an empty list.
        lists.clear();
        adapter.notifyDataSetChanged();
        pageNo = 1;
        more = true;
        app_loading.setVisibility(View.VISIBLE);
        // loading is not checked here, so switching tabs can start a task while another runs; the
        // tab check in onPostExecute keeps the older result from being appended.
        load();
    }

    private void load() {
        loading = true;
        // The page number is passed as a string because it goes straight into the request
        // parameters.
        new OrderTask().execute(type, Integer.toString(pageNo));
    }

    class OrderTask extends AsyncTask<String, Void, List<Map<String, String>>> {
        /**
         * The tab this task was started for, compared with type when the result arrives.
         */
        private String tab;

        @Override
        protected List<Map<String, String>> doInBackground(String... params) {
            tab = params[0];
            List<Map<String, String>> list = new ArrayList<Map<String, String>>();
            try {
                Map<String, String> queryDic = new HashMap<String, String>();
                queryDic.put("mobile", userentity.getMobile());
                queryDic.put("userpwd", userentity.getPassword());
                queryDic.put("page", params[1]);
                // The tab name is also the API action.
                JSONObject data = HttpUtils.post(strDomain + "index.php?m=android&c=order&a=" + tab, queryDic);
                JSONArray rows = data.getJSONArray("list");
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("title", row.getString("title"));
                    map.put("statustext", row.getString("statustext"));
                    // Formatted for display here, e.g. price 12.5 shows as ￥12.5 and count 2 as
                    // x2.
                    map.put("price", "￥" + row.getString("price"));
                    map.put("count", "x" + row.getString("count"));
                    // Shows the other party: the buyer's nick on the seller tab and the seller's
                    // nick on the buyer tab.
                    map.put("nick", row.getString(tab.equals("seller") ? "buyernick" : "sellernick"));
                    map.put("addtime", row.getString("addtime"));
                    list.add(map);
                }
            } catch (Exception e) {
                // A failed request gives an empty page; a bad row keeps the rows parsed before it.
                e.printStackTrace();
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<Map<String, String>> result) {
            // Drops a result for a tab no longer shown, or one arriving after the view is gone,
            // without touching paging state.
            if (!tab.equals(type) || getView() == null) {
                return;
            }
            lists.addAll(result);
            adapter.notifyDataSetChanged();
            // A page with fewer than 10 rows counts as the last one, and so does an empty page
            // from an error. With exactly 10 rows, page 2 is loaded next.
            more = result.size() >= 10;
            pageNo++;
            loading = false;
            // Hides the loading view that showTab made visible.
            app_loading.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initialize uses getView(), so it runs here, after onCreateView has built the view.
        initialize();
    }
}
