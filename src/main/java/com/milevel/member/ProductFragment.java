/*
 * Shows the signed-in user's published products as a list and decides whether the publish button
 * may open ProductAddActivity. initialize binds the views and creates the adapter once. Every
 * onResume clears the list and starts a DownloadTask. Its background step posts the user's
 * credentials and turns each JSON product into a key/value map, and its UI step appends the maps
 * and reveals the publish button. The same response also sets ismodifynick and user_thumb, which
 * the publish click checks.
 */
package com.milevel.member;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.milevel.glide.GlideItemAdapter;
import com.milevel.glide.GlideListView;
import com.milevel.skill.BaseFragment;
import com.milevel.skill.R;
import com.milevel.utils.HttpUtils;
import com.milevel.utils.LogUtils;
import com.milevel.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductFragment extends BaseFragment {

    private LinearLayout btn_publish;

    private TextView head_title;
    private LinearLayout app_loading;
    private ImageView icon_publish;
    /**
     * 列表相关
     */
    private GlideListView listView;
    /**
     * pageNo stays 1 in this class, so every request asks for the first page.
     */
    private int pageNo = 1;
    List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();
    private GlideItemAdapter adapter;
    private String listurl = "https://api.example/index.php?m=android&c=product&a=user_product_list";

    /**
     * These start as "0" and "", so publishing is refused until a list response has set them.
     */
    private String ismodifynick = "0";
    private String user_thumb = "";

    public void initialize() {
        returnwindow = "ProductFragment";
        app_loading = (LinearLayout) getView().findViewById(R.id.app_loading);
        super.initialize();
        checklogin();


        head_title = (TextView) getView().findViewById(R.id.head_title);
        head_title.setText(R.string.member_mypublish_title_skill);
        btn_publish = (LinearLayout) getView().findViewById(R.id.btn_publish);

        icon_publish = (ImageView) getView().findViewById(R.id.icon_publish);
        btn_publish.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Publishing needs ismodifynick equal to "1" and a non-empty thumb; otherwise only
                // a toast is shown.
                if (!ismodifynick.equals("1") || Utils.isEmpty(user_thumb)) {
                    Toast.makeText(getActivity(), "请先设置昵称跟上传图像之后在上传技能", Toast.LENGTH_SHORT).show();
                } else {
                    icon_publish.setImageDrawable(getResources().getDrawable(R.drawable.product_icon_add_selected));
                    Intent intent = new Intent();
                    intent.setClass(getActivity().getApplicationContext(), ProductAddActivity.class);
                    startActivity(intent);
                }
            }

        });

        // 列表初始化
        adapter = new GlideItemAdapter(getActivity(), appfilecache, userentity);
        listView = (GlideListView) getView().findViewById(R.id.list_product);
        listView.setAdapter(adapter);
    }


    public void requestdata() {
        new DownloadTask().execute(listurl, Integer.toString(pageNo));
    }


    /**
     * Takes the URL and page number as its two parameters. Returns an empty list when the type is
     * not "success", the list has no first element, or any step throws.
     */
    class DownloadTask extends AsyncTask<String, Void, List<Map<String, Object>>> {
        @Override
        protected List<Map<String, Object>> doInBackground(String... params) {
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            String url = params[0];
            String page = params[1];
            LogUtils.d("product", url);
            LogUtils.d("product", "page=" + page);
            try {
                Map<String, String> queryDic = new HashMap<String, String>();
                queryDic.put("mobile", userentity.getMobile());
                queryDic.put("userpwd", userentity.getPassword());
                queryDic.put("page", page);

                JSONObject productData = HttpUtils.post(url, queryDic);
                String datatype = productData.getString("type");
                // These are read before the type check, so a non-success response still updates
                // them; a missing key throws and the result stays empty.
                ismodifynick = productData.getString("ismodifynick");
                user_thumb = productData.getString("thumb");
                if (datatype.equals("success")) {
                    JSONArray productlist = productData.getJSONArray("list");
                    // isNull(0) is true for an empty array, so the loop is skipped and nothing is
                    // added.
                    if (!productlist.isNull(0)) {
                        for (int i = 0; i < productlist.length(); i++) {
                            JSONObject jsonObject = productlist.getJSONObject(i);
                            Map<String, Object> map = new HashMap<String, Object>();
                            // Every key is copied with its raw JSON value, so the adapter receives
                            // the server's field names and types unchanged.
                            Iterator<String> iterator = jsonObject.keys();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                Object value = jsonObject.get(key);
                                map.put(key, value);
                            }
                            list.add(map);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<Map<String, Object>> result) {
            super.onPostExecute(result);
            // An empty result leaves the cleared list as it is. In either case the loading view is
            // hidden and the publish button shown.
            if (result.size() > 0) {
                lists.addAll(result);
                adapter.setData(lists);
                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
            app_loading.setVisibility(View.GONE);
            btn_publish.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_product, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initialize();
    }

    /**
     * Reloads from scratch on each resume, so returning from ProductAddActivity shows fresh data.
     * It also restores the publish icon that the click switched to its selected drawable.
     */
    @Override
    public void onResume() {
        super.onResume();
        lists.clear();
        adapter.setData(lists);
        adapter.notifyDataSetChanged();
        requestdata();
        icon_publish.setImageDrawable(getResources().getDrawable(R.drawable.product_icon_add));
    }


}
