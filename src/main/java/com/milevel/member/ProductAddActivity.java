/*
 * Collects a new skill listing (title, price, unit, service hours, description, a category, a map
 * location and up to nine photos) and sends it with the photo files to the user_product_add
 * endpoint through HttpUtils.post. Category, address and photos come back from three child
 * activities through onActivityResult. That method stores them in fields that the save listener
 * later reads and checks. Saving shows the loading dialog and checks the fields in a fixed order.
 * It then runs the request on a background thread and hands the reply to savehandler on the main
 * thread, which shows the message and closes the screen on success.
 */
package com.milevel.member;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.milevel.photopicker.PhotoPickerActivity;
import com.milevel.skill.BaseActivity;
import com.milevel.skill.NoScrollGridView;
import com.milevel.skill.R;
import com.milevel.skill.SelectAddressActivity;
import com.milevel.skill.SelectCategoryActivity;
import com.milevel.utils.HttpUtils;
import com.milevel.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 发布技能：与 ProductEditActivity 相同的字段，另有单位、分类选择和图片
 */
public class ProductAddActivity extends BaseActivity {

    /**
     * Request codes for the three child activities; onActivityResult tells the results apart only
     * by these values, so they must stay distinct from each other.
     */
    public static final int SELECT_CATEGORY = 2;
    public static final int SELECT_ADDRESS = 101;
    public static final int SELECT_THUMB = 20;
    /**
     * Photo cap. The add button refuses once thumbs holds this many, and otherwise asks the picker
     * for only the free slots; e.g. with 4 chosen it passes max_num 5.
     */
    public static final int MAX_THUMB = 9;

    /**
     * Created on the first save and reused afterwards; each validation message and the final reply
     * are shown through Utils.showMessage with this dialog.
     */
    private Dialog progressDialog;
    private TextView text_select_category;
    private TextView text_select_address;
    private EditText edit_title;
    private EditText edit_price;
    private EditText edit_unit;
    private EditText edit_start_time;
    private EditText edit_end_time;
    private EditText edit_content;
    private NoScrollGridView thumbgridview;

    /**
     * Selected category id, where "0" means none chosen: onActivityResult ignores a returned "0",
     * and the save check blocks submission while it is "0".
     */
    private String input_category = "0";
    /**
     * Paths of the chosen photos; the grid adapter is backed by this same list, so any change must
     * be followed by notifyDataSetChanged.
     */
    private ArrayList<String> thumbs = new ArrayList<String>();

    /**
     * Location parts from the address picker, null until a result arrives; after validation they
     * are sent as province, city, district, street and address.
     */
    private String select_provincename = null;
    private String select_cityname = null;
    private String select_districtname = null;
    private String select_streetname = null;
    private String select_address = null;
    /**
     * A latitude of 0.0 is treated as no place chosen, both when accepting a picker result and
     * when checking the form before saving.
     */
    private Double select_geoLat = 0.0;
    private Double select_geoLng = 0.0;

    /**
     * One time picker serves both time fields; it is built on the first tap, and timeedit records
     * which field its callback writes into.
     */
    private TimePickerDialog tpd = null;
    private EditText timeedit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_add);
        // initialize looks up views by id, so the layout must be set before it runs.
        initialize();
    }

    @Override
    public void initialize() {
        super.initialize();
        checklogin();
        ((TextView) findViewById(R.id.head_title)).setText(R.string.member_mypublish_skill);

        text_select_category = (TextView) findViewById(R.id.text_select_category);
        text_select_address = (TextView) findViewById(R.id.text_select_address);
        edit_title = (EditText) findViewById(R.id.edit_title);
        edit_price = (EditText) findViewById(R.id.edit_price);
        edit_unit = (EditText) findViewById(R.id.edit_unit);
        edit_content = (EditText) findViewById(R.id.edit_content);
        edit_start_time = (EditText) findViewById(R.id.edit_start_time);
        edit_end_time = (EditText) findViewById(R.id.edit_end_time);
        for (EditText time : new EditText[] { edit_start_time, edit_end_time }) {
            // With no key listener the keyboard cannot edit the field, so times come only from the
            // picker.
            time.setKeyListener(null);
            time.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Set before the dialog shows, so the single shared callback writes into
                    // whichever field was tapped last.
                    timeedit = (EditText) v;
                    if (tpd == null) {
                        tpd = new TimePickerDialog(ProductAddActivity.this, new TimePickerDialog.OnTimeSetListener() {
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                // Writes H:MM with only the minute zero-padded; e.g. hour 9,
                                // minute 5 gives 9:05, the same shape as the defaults and the
                                // split below.
                                timeedit.setText(hourOfDay + ":" + (minute < 10 ? "0" : "") + minute);
                            }
                        }, 9, 0, true);
                    }
                    // Reopens the picker at the field's current value by splitting on the colon;
                    // e.g. 18:00 gives hour 18 and minute 0.
                    String[] hm = timeedit.getText().toString().split(":");
                    tpd.updateTime(Integer.parseInt(hm[0]), Integer.parseInt(hm[1]));
                    tpd.show();
                }
            });
        }
        // Defaults give every field a value the split above can parse on the first tap.
        edit_start_time.setText("9:00");
        edit_end_time.setText("18:00");

        ((LinearLayout) findViewById(R.id.btn_select_category)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivityForResult(new Intent(ProductAddActivity.this, SelectCategoryActivity.class), SELECT_CATEGORY);
            }
        });
        ((LinearLayout) findViewById(R.id.btn_select_address)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivityForResult(new Intent(ProductAddActivity.this, SelectAddressActivity.class), SELECT_ADDRESS);
            }
        });

        thumbgridview = (NoScrollGridView) findViewById(R.id.thumbgridview);
        thumbgridview.setAdapter(new ArrayAdapter<String>(this, R.layout.thumb_select_item, thumbs) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled cell when one is given; the cast requires thumb_select_item to
                // have an ImageView as its root.
                ImageView image = (ImageView) (convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.thumb_select_item, parent, false));
                // Each item is a file path, shown through a file URI.
                image.setImageURI(Uri.fromFile(new File(getItem(position))));
                return image;
            }
        });
        findViewById(R.id.add_file_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (thumbs.size() >= MAX_THUMB) {
                    Utils.showMessage(ProductAddActivity.this, null, getString(R.string.photopicker_msg_maxi_capacity, MAX_THUMB));
                    return;
                }
                Intent intent = new Intent(ProductAddActivity.this, PhotoPickerActivity.class);
                intent.putExtra("is_show_camera", true);
                intent.putExtra("select_mode", 1);
                intent.putExtra("max_num", MAX_THUMB - thumbs.size());
                startActivityForResult(intent, SELECT_THUMB);
            }
        });

        ((Button) findViewById(R.id.btn_product_save)).setOnClickListener(click_save);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A child that returns no intent leaves all selections unchanged.
        if (data == null) {
            return;
        }
        // A returned id of "0" keeps the earlier category.
        if (requestCode == SELECT_CATEGORY && !"0".equals(data.getStringExtra("infoid"))) {
            input_category = data.getStringExtra("infoid");
            text_select_category.setText(data.getStringExtra("infodata"));
        } else if (requestCode == SELECT_ADDRESS && data.getDoubleExtra("geoLat", 0.0) > 0.0) {
            select_provincename = data.getStringExtra("provincename");
            select_cityname = data.getStringExtra("cityname");
            select_districtname = data.getStringExtra("districtname");
            select_streetname = data.getStringExtra("streetname");
            select_geoLat = data.getDoubleExtra("geoLat", 0.0);
            select_geoLng = data.getDoubleExtra("geoLng", 0.0);
            String poititle = data.getStringExtra("poititle");
            select_address = data.getStringExtra("address") + " " + poititle;
            // The label drops the province name from the address text, while select_address keeps
            // the full text; both end with the POI title.
            text_select_address.setText(data.getStringExtra("address").replace(select_provincename, "") + " " + poititle);
        } else if (requestCode == SELECT_THUMB && resultCode == Activity.RESULT_OK) {
            // Picked paths are appended, so earlier choices stay; the adapter refresh redraws the
            // grid.
            thumbs.addAll(data.getStringArrayListExtra("picker_result"));
            ((ArrayAdapter<?>) thumbgridview.getAdapter()).notifyDataSetChanged();
        }
    }

    View.OnClickListener click_save = new View.OnClickListener() {
        public void onClick(View v) {
            if (progressDialog == null) {
                progressDialog = Utils.createLoadingDialog(ProductAddActivity.this);
            }
            progressDialog.show();
            // Final so the upload thread can read it; credentials and location are added only
            // after every check passes.
            final Map<String, String> queryDic = new HashMap<String, String>();
            queryDic.put("title", edit_title.getText().toString().trim());
            queryDic.put("price", edit_price.getText().toString().trim());
            queryDic.put("unit", edit_unit.getText().toString().trim());
            queryDic.put("start_time", edit_start_time.getText().toString().trim());
            queryDic.put("end_time", edit_end_time.getText().toString().trim());
            queryDic.put("content", edit_content.getText().toString().trim());
            // Checks run in this order and only the first failing one is reported; a failed check
            // sends nothing.
            if (Utils.isEmpty(queryDic.get("title"))) {
                Utils.showMessage(ProductAddActivity.this, progressDialog, "请输入技能描述标题");
            } else if (!Utils.isUDecmal(queryDic.get("price"))) {
                Utils.showMessage(ProductAddActivity.this, progressDialog, "请输入技能服务价格");
            } else if (Utils.isEmpty(queryDic.get("start_time"))) {
                Utils.showMessage(ProductAddActivity.this, progressDialog, "请输入服务开始时间");
            } else if (Utils.isEmpty(queryDic.get("end_time"))) {
                Utils.showMessage(ProductAddActivity.this, progressDialog, "请输入服务结束时间");
            } else if ("0".equals(input_category)) {
                Utils.showMessage(ProductAddActivity.this, progressDialog, "请选择技能分类");
            } else if (select_geoLat == 0.0) {
                Utils.showMessage(ProductAddActivity.this, progressDialog, "请选择服务地点");
            } else if (Utils.isEmpty(queryDic.get("content"))) {
                Utils.showMessage(ProductAddActivity.this, progressDialog, "请输入技能服务详情");
            } else {
                queryDic.put("mobile", userentity.getMobile());
                queryDic.put("userpwd", userentity.getPassword());
                queryDic.put("categoryid", input_category);
                queryDic.put("province", select_provincename);
                queryDic.put("city", select_cityname);
                queryDic.put("district", select_districtname);
                queryDic.put("street", select_streetname);
                queryDic.put("address", select_address);
                // Latitude is sent as xnum and longitude as ynum.
                queryDic.put("xnum", select_geoLat.toString());
                queryDic.put("ynum", select_geoLng.toString());
                new Thread() {
                    public void run() {
                        // Sent even when the request throws, with obj left null, so the handler
                        // falls back to its default failure text.
                        Message message = new Message();
                        try {
                            Map<String, File> files = new HashMap<String, File>();
                            // Each photo file is keyed by its own path.
                            for (String path : thumbs) {
                                files.put(path, new File(path));
                            }
                            message.obj = HttpUtils.post(strDomain + "index.php?m=android&c=product&a=user_product_add", queryDic, files);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        savehandler.sendMessage(message);
                    }
                }.start();
            }
        }
    };

    @SuppressLint("HandlerLeak")
    Handler savehandler = new Handler() {
        public void handleMessage(Message message) {
            // Defaults used when obj is null or not a JSONObject, or when type or message cannot
            // be read.
            String msg_type = "error";
            String msg_message = "发布失败！";
            try {
                JSONObject savedata = (JSONObject) message.obj;
                msg_type = savedata.getString("type");
                msg_message = savedata.getString("message");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Utils.showMessage(ProductAddActivity.this, progressDialog, msg_message);
            // Only a type of exactly success closes the screen; any other reply leaves the form
            // open for correction.
            if (msg_type.equals("success")) {
                finish();
            }
        }
    };
}
