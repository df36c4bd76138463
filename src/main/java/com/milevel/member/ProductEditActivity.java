/*
 * Loads one existing product by id, fills an edit form with it, and posts the edited fields back
 * to the server. onCreate shows a loading dialog and calls initialize to read the product id and
 * wire up the views. It then fetches the detail on a worker thread and passes the JSON to
 * producthandler, which fills the form and dismisses the dialog. The address comes either from
 * that detail or from SelectAddressActivity through onActivityResult, and both write the same
 * select_* fields. The save listener validates the form, posts every field on a new thread, and
 * lets savehandler either show the server's message or close the screen.
 */
package com.milevel.member;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.milevel.skill.BaseActivity;
import com.milevel.skill.R;
import com.milevel.skill.SelectAddressActivity;
import com.milevel.utils.HttpUtils;
import com.milevel.utils.Utils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;


public class ProductEditActivity extends BaseActivity {

    public static final int SELECT_CATEGORY = 2;
    public static final int SELECT_ADDRESS = 101;
    public static final int SELECT_THUMB = 20;
    public static final int CAMERA_PHOTO = 10;


    private Button btn_product_save;

    private TextView head_title;

    private Dialog progressDialog;


    private TextView text_select_category;
    private TextView text_select_address;

    //修改的技能对应的产品ID
    private String product_id = "0";

    /**
     * 提交时用到的产品数据
     */

    private EditText edit_title;

    private EditText edit_price;
    private EditText edit_start_time;
    private EditText edit_end_time;
    private EditText edit_content;


    private String input_title;
    private String input_category;
    private String input_price;
    private String input_start_time;
    private String input_end_time;
    private String input_content;


    private LinearLayout btn_select_address;


    @SuppressLint("InflateParams")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_edit);
        if (progressDialog == null) {
            progressDialog = Utils.createLoadingDialog(ProductEditActivity.this);
            progressDialog.show();
        } else {
            progressDialog.show();
        }
        // initialize must run before the fetch thread starts because it sets product_id from the
        // extras; started earlier, the request would carry the default "0".
        initialize();
        new Thread() {
            public void run() {
                Message message = new Message();
                message.obj = getProductInfo();
                producthandler.sendMessage(message);
            }
        }.start();

    }


    /**
     * Runs on the worker thread and returns the parsed response for product_id. If the request
     * throws, it returns null, so producthandler's parsing fails inside its try and only the
     * dialog dismissal takes effect.
     */
    public JSONObject getProductInfo() {
        JSONObject object = null;
        // 请求地址
        String url = "https://api.example/index.php?m=android&c=product&a=detail";
        // 请求数据
        try {
            Map<String, String> queryDic = new HashMap<String, String>();
            queryDic.put("id", product_id);
            object = HttpUtils.post(url, queryDic);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return object;
    }


    /**
     * Expects an "info" object with the product fields and a "node" object for its category.
     * Fields are filled top to bottom, so a missing key stops filling at that point, but the
     * dialog below is still dismissed.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("HandlerLeak")
    Handler producthandler = new Handler() {
        public void handleMessage(Message message) {

            try {
                JSONObject productData = (JSONObject) message.obj;
                JSONObject productInfo = productData.getJSONObject("info");
                JSONObject nodeInfo = productData.getJSONObject("node");
                String text_title = productInfo.getString("title");
                edit_title.setText(text_title);

                String text_price = productInfo.getString("price");
                edit_price.setText(text_price);

                String text_start_time = productInfo.getString("start_time");
                String text_end_time = productInfo.getString("end_time");
                edit_start_time.setText(text_start_time);
                edit_end_time.setText(text_end_time);


                // These fields are the address state that the save request sends unchanged unless
                // the user picks a new address.
                select_provincename = productInfo.getString("province");
                select_cityname = productInfo.getString("city");
                select_districtname = productInfo.getString("district");
                select_streetname = productInfo.getString("street");
                select_address = productInfo.getString("address");
                // xnum and ynum arrive as strings and are parsed into latitude and longitude; a
                // non-numeric value throws here and leaves the category and content unfilled.
                select_geoLat = Double.parseDouble(productInfo.getString("xnum"));
                select_geoLng = Double.parseDouble(productInfo.getString("ynum"));
                text_select_address.setText(select_address);

                // input_category is set only here and is sent as categoryid on save, so it stays
                // null if parsing stopped earlier.
                input_category = nodeInfo.getString("id");
                String text_nodename = nodeInfo.getString("title");
                text_select_category.setText(text_nodename);

                String text_content = productInfo.getString("content");
                edit_content.setText(text_content);
            } catch (Exception ex) {
                ex.printStackTrace();
            }


            // Nulling the dialog after dismissing it makes click_save build a fresh one on the
            // next save.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    };


    /**
     * Keeps product_id at "0" unless the extras carry a non-empty "productid". Also binds the
     * views and attaches the listeners. The start and end time fields get the defaults 9:00 and
     * 18:00, which producthandler overwrites once the detail arrives.
     */
    @SuppressLint("InflateParams")
    public void initialize() {
        super.initialize();
        checklogin();

        Bundle myBundle = getIntent().getExtras();
        if (myBundle != null) {
            if (myBundle.getString("productid") != null
                    && !myBundle.getString("productid").equals("")) {
                product_id = myBundle.getString("productid");

            }

        }

        head_title = (TextView) findViewById(R.id.head_title);
        head_title.setText(R.string.member_mypublish_skill);


        text_select_category = (TextView) findViewById(R.id.text_select_category);
        text_select_address = (TextView) findViewById(R.id.text_select_address);

        edit_title = (EditText) findViewById(R.id.edit_title);
        edit_price = (EditText) findViewById(R.id.edit_price);

        edit_start_time = (EditText) findViewById(R.id.edit_start_time);
        // Removing the key listener blocks typing, so the time can only change through the picker
        // opened on click.
        edit_start_time.setKeyListener(null);
        edit_start_time.setText("9:00");
        edit_start_time.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // One picker serves both fields, so the target must be recorded before show for
                // the callback to write to the right field.
                timeselecttype = "start";
                // The picker is built on the first click from either field and then reused.
                if (tpd == null) {
                    tpd_init();
                }
                tpd.show();
            }
        });


        edit_end_time = (EditText) findViewById(R.id.edit_end_time);
        edit_end_time.setKeyListener(null);
        edit_end_time.setText("18:00");
        edit_end_time.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                timeselecttype = "end";
                if (tpd == null) {
                    tpd_init();
                }
                tpd.show();
            }
        });
        edit_content = (EditText) findViewById(R.id.edit_content);

        // The phone input type brings up a numeric keypad, but the value is still checked with
        // Utils.isUDecmal on save.
        edit_price.setInputType(InputType.TYPE_CLASS_PHONE);

        btn_history = (ImageView) findViewById(R.id.btn_history);
        btn_history.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ProductEditActivity.this.finish();
            }
        });

        btn_select_address = (LinearLayout) findViewById(R.id.btn_select_address);
        btn_select_address.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(ProductEditActivity.this, SelectAddressActivity.class);
                startActivityForResult(intent, SELECT_ADDRESS);

            }
        });

        btn_product_save = (Button) findViewById(R.id.btn_product_save);
        btn_product_save.setOnClickListener(click_save);


    }

    private TimePickerDialog tpd = null;
    private String timeselecttype = "start";

    /**
     * Builds the shared picker in 24-hour mode, opening at the current local time. Its callback
     * formats the chosen time as hour, colon and two-digit minute, for example 9 and 5 give "9:05"
     * and 14 and 30 give "14:30". It writes the result to the field named by timeselecttype.
     */
    void tpd_init() {
        // 设置回调

        TimePickerDialog.OnTimeSetListener otsl = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                String timeval = (hourOfDay + ":");
                // Only the minute is zero-padded; the hour is written as is, so 7:00 stays "7:00"
                // rather than "07:00".
                if (minute < 10) {
                    timeval += ("0" + minute);
                } else {
                    timeval += minute;
                }
                if (timeselecttype.equals("start")) {
                    edit_start_time.setText(timeval);
                } else {
                    edit_end_time.setText(timeval);
                }
                tpd.dismiss();
            }
        };
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        tpd = new TimePickerDialog(this, otsl, hourOfDay, minute, true);


    }

    /**
     * Shared by producthandler, onActivityResult and the save request; select_address holds the
     * full text sent to the server, while the label may show a shortened form.
     */
    private String select_provincename = null;
    private String select_cityname = null;
    private String select_districtname = null;
    private String select_streetname = null;
    private String select_address = null;

    private Double select_geoLat = 0.0;
    private Double select_geoLng = 0.0;

    /**
     * Accepts a pick only when both coordinates are above 0.0, whatever the result code. A missing
     * extra reads as 0.0, so it leaves the previous address untouched.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SELECT_ADDRESS && data != null) {
            Double return_geoLat = data.getDoubleExtra("geoLat", 0.0);
            Double return_geoLng = data.getDoubleExtra("geoLng", 0.0);
            if (return_geoLat > 0.0 && return_geoLng > 0.0) {
                select_provincename = data.getStringExtra("provincename");
                select_cityname = data.getStringExtra("cityname");
                select_districtname = data.getStringExtra("districtname");
                select_streetname = data.getStringExtra("streetname");
                select_address = data.getStringExtra("address");
                String poititle = data.getStringExtra("poititle");

                select_geoLat = return_geoLat;
                select_geoLng = return_geoLng;
                // The label drops the province name and appends the POI title, while
                // select_address keeps the province and also gets the title. For example,
                // "GuangdongShenzhen Nanshan" with province "Guangdong" and POI "Park" shows
                // "Shenzhen Nanshan Park".
                String txt_select_address = select_address.replace(select_provincename, "");
                txt_select_address = txt_select_address + " " + poititle;
                select_address = select_address + " " + poititle;
                text_select_address.setText(txt_select_address);
            }

        }
    }


    /**
     * Shows the loading dialog, trims the five text inputs and checks them in order. The first
     * failing check shows its message through Utils.showMessage with the dialog, and only when all
     * pass does a worker thread post the edit.
     */
    View.OnClickListener click_save = new View.OnClickListener() {

        public void onClick(View arg0) {
            if (progressDialog == null) {
                progressDialog = Utils.createLoadingDialog(ProductEditActivity.this);
                progressDialog.show();
            } else {
                progressDialog.show();
            }


            input_title = edit_title.getText().toString().trim();
            input_price = edit_price.getText().toString().trim();

            input_start_time = edit_start_time.getText().toString().trim();
            input_end_time = edit_end_time.getText().toString().trim();

            input_content = edit_content.getText().toString().trim();


            if (Utils.isEmpty(input_title)) {
                Utils.showMessage(ProductEditActivity.this, progressDialog, "请输入技能描述标题");
            } else if (!Utils.isUDecmal(input_price)) {
                Utils.showMessage(ProductEditActivity.this, progressDialog, "请输入技能服务价格");
            } else if (Utils.isEmpty(input_start_time)) {
                Utils.showMessage(ProductEditActivity.this, progressDialog, "请输入服务开始时间");
            } else if (Utils.isEmpty(input_end_time)) {
                Utils.showMessage(ProductEditActivity.this, progressDialog, "请输入服务结束时间");
            } else if (Utils.isEmpty(input_content)) {
                Utils.showMessage(ProductEditActivity.this, progressDialog, "请输入技能服务详情");
            } else {
                new Thread() {
                    public void run() {
                        Message message = new Message();
                        // The message is sent even when the request throws, with obj left null, so
                        // savehandler always runs and then shows its default failure text.
                        try {
                            // 请求地址
                            String url = "https://api.example/index.php?m=android&c=product&a=user_product_edit";
                            // 请求数据
                            Map<String, String> queryDic = new HashMap<String, String>();
                            // The user's mobile and password from userentity go with every edit
                            // request, alongside product_id and the form fields.
                            queryDic.put("mobile", userentity.getMobile());
                            queryDic.put("userpwd", userentity.getPassword());
                            queryDic.put("productid", product_id);
                            queryDic.put("title", input_title);
                            queryDic.put("price", input_price);
                            queryDic.put("start_time", input_start_time);
                            queryDic.put("end_time", input_end_time);
                            queryDic.put("categoryid", input_category);
                            queryDic.put("province", select_provincename);
                            queryDic.put("city", select_cityname);
                            queryDic.put("district", select_districtname);
                            queryDic.put("street", select_streetname);
                            queryDic.put("address", select_address);
                            // The coordinates are sent in Double.toString form, for example 22.5
                            // becomes "22.5".
                            queryDic.put("xnum", select_geoLat.toString());
                            queryDic.put("ynum", select_geoLng.toString());
                            queryDic.put("content", input_content);

                            JSONObject savedata = HttpUtils.post(url, queryDic);
                            message.obj = savedata;

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        savehandler.sendMessage(message);
                    }
                }.start();
            }
        }
    };


    /**
     * Starts from an error result, so a null or malformed response shows the generic failure text.
     * Any "type" other than "error" counts as success, dismisses the dialog and closes the
     * activity.
     */
    @SuppressLint("HandlerLeak")
    Handler savehandler = new Handler() {
        public void handleMessage(Message message) {
            String msg_type = "error";
            String msg_message = "修改失败！";
            try {
                JSONObject savedata = (JSONObject) message.obj;
                msg_type = savedata.getString("type");
                msg_message = savedata.getString("message");

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (msg_type.equals("error")) {
                Utils.showMessage(ProductEditActivity.this, progressDialog, msg_message);
            } else {
                // 页面关闭
                progressDialog.dismiss();
                ProductEditActivity.this.finish();
            }

        }
    };


    public void run() {
        super.run();
    }

}
