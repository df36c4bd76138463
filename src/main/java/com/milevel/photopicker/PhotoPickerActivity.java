/*
 * Lets the user pick images from the DCIM and Pictures trees of external storage and returns their
 * paths to the caller. onCreate reads the options and recursively scans both folders into photos.
 * It sorts them newest first, then binds a grid whose adapter shifts every index by one when the
 * camera cell is shown. A tap returns one path at once in mode 0, toggles the path in picked in
 * other modes, or starts the camera. done packs a result into picker_result with RESULT_OK and
 * finishes.
 */
package com.milevel.photopicker;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.milevel.skill.BaseActivity;
import com.milevel.skill.R;
import com.milevel.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 图片选择：外部存储 DCIM、Pictures 下的图片，单选（select_mode 0）点选即返回，多选（1）最多 max_num 张；
 * is_show_camera 时第一格拍照。结果 RESULT_OK，picker_result 为图片路径列表
 */
public class PhotoPickerActivity extends BaseActivity {

    /**
     * Request code that onActivityResult matches to recognise the camera's reply.
     */
    private static final int TAKE_PHOTO = 1;

    private boolean showCamera;
    private int selectMode;
    private int maxNum;
    /**
     * Every image path found by scan, newest first after onCreate sorts them; grid positions map
     * into this list.
     */
    private final ArrayList<String> photos = new ArrayList<String>();
    /**
     * Paths chosen in multi-select mode, in tap order, with no duplicates because a second tap on
     * the same path removes it.
     */
    private final ArrayList<String> picked = new ArrayList<String>();
    /**
     * Target file of the last camera request; it is returned only if something was written to it.
     */
    private File cameraFile;
    private Button commit;
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_picker);
        initialize();
        ((TextView) findViewById(R.id.head_title)).setText(R.string.photopicker_allphotos);
        // Defaults are no camera cell, single select, and at most 9 picks.
        showCamera = getIntent().getBooleanExtra("is_show_camera", false);
        selectMode = getIntent().getIntExtra("select_mode", 0);
        maxNum = getIntent().getIntExtra("max_num", 9);

        File root = Environment.getExternalStorageDirectory();
        scan(new File(root, Environment.DIRECTORY_DCIM));
        scan(new File(root, Environment.DIRECTORY_PICTURES));
        // Comparing b before a puts larger lastModified values, the newer files, first. A file
        // whose time cannot be read reports 0 and sinks to the end.
        Collections.sort(photos, new Comparator<String>() {
            public int compare(String a, String b) {
                return Long.compare(new File(b).lastModified(), new File(a).lastModified());
            }
        });

        commit = (Button) findViewById(R.id.commit);
        commit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The live picked list is returned; the button is only visible once at least one
                // path is picked.
                done(picked);
            }
        });
        GridView grid = (GridView) findViewById(R.id.photo_gridview);
        adapter = new PhotoAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the camera cell only when showCamera is set; otherwise it is the
                // first photo.
                if (showCamera && position == 0) {
                    takePhoto();
                    return;
                }
                String path = (String) adapter.getItem(position);
                // Single-select mode returns the tapped path immediately and never touches picked.
                if (selectMode == 0) {
                    ArrayList<String> one = new ArrayList<String>();
                    one.add(path);
                    done(one);
                } else if (picked.contains(path)) {
                    picked.remove(path);
                } else if (picked.size() >= maxNum) {
                    Utils.showMessage(PhotoPickerActivity.this, null, getString(R.string.photopicker_msg_maxi_capacity, maxNum));
                } else {
                    picked.add(path);
                }
                // The counter shows picked.size() against maxNum, and the grid is redrawn so the
                // selection masks follow picked.
                commit.setVisibility(picked.isEmpty() ? View.GONE : View.VISIBLE);
                commit.setText(getString(R.string.photopicker_commit_num, picked.size(), maxNum));
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Depth-first walk over dir. listFiles returns null for a missing or unreadable folder, which
     * is then skipped.
     */
    private void scan(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                scan(f);
            } else if (f.getName().toLowerCase().matches(".+\\.(jpg|jpeg|png|gif|bmp|webp)")) {
                photos.add(f.getAbsolutePath());
            }
        }
    }

    private void takePhoto() {
        // mkdirs creates DCIM/Camera if absent. The camera app writes to the file given as
        // EXTRA_OUTPUT, named with the current millisecond time.
        File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM + "/Camera");
        dir.mkdirs();
        cameraFile = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
        try {
            startActivityForResult(intent, TAKE_PHOTO);
        } catch (ActivityNotFoundException e) {
            Utils.showMessage(this, null, getString(R.string.photopicker_msg_no_camera));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // File.length is 0 for a missing or empty file, so a cancelled or failed capture leaves
        // the picker open.
        if (requestCode == TAKE_PHOTO && resultCode == RESULT_OK && cameraFile != null && cameraFile.length() > 0) {
            ArrayList<String> one = new ArrayList<String>();
            one.add(cameraFile.getAbsolutePath());
            done(one);
        }
    }

    private void done(ArrayList<String> result) {
        Intent intent = new Intent();
        intent.putStringArrayListExtra("picker_result", result);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Maps grid positions to photos, offsetting by one when the camera cell occupies position 0.
     * getItem returns null for that cell.
     */
    class PhotoAdapter extends BaseAdapter {
        public int getCount() {
            return photos.size() + (showCamera ? 1 : 0);
        }

        public Object getItem(int position) {
            return showCamera && position == 0 ? null : photos.get(position - (showCamera ? 1 : 0));
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep a recycled camera cell from being handed to a photo position and
            // the reverse.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return showCamera && position == 0 ? 0 : 1;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (getItemViewType(position) == 0) {
                return convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.photopicker_item_camera, parent, false);
            }
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.photopicker_item_photo, parent, false);
            }
            final String path = (String) getItem(position);
            final ImageView image = (ImageView) convertView.findViewById(R.id.imageview_photo);
            convertView.findViewById(R.id.mask).setVisibility(picked.contains(path) ? View.VISIBLE : View.GONE);
            // The tag records which path a cell shows. Only a different path clears the image and
            // starts a decode, so a rebind after notifyDataSetChanged keeps the current thumbnail.
            if (!path.equals(image.getTag())) {
                image.setTag(path);
                image.setImageDrawable(null);
                // Running on the thread pool lets thumbnails decode in parallel instead of queuing
                // on AsyncTask's serial default.
                new AsyncTask<Void, Void, Bitmap>() {
                    protected Bitmap doInBackground(Void... none) {
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(path, opts);
                        // The sample size is the shorter side over 200, at least 1. A 4000x3000
                        // image gives 15, which the decoder rounds down to 8, giving 500x375. An
                        // unreadable file yields 1.
                        opts.inSampleSize = Math.max(1, Math.min(opts.outWidth, opts.outHeight) / 200);
                        opts.inJustDecodeBounds = false;
                        return BitmapFactory.decodeFile(path, opts);
                    }

                    protected void onPostExecute(Bitmap bitmap) {
                        // The cell may have been recycled for another path during decoding; the
                        // tag check drops the stale bitmap.
                        if (path.equals(image.getTag())) {
                            image.setImageBitmap(bitmap);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            return convertView;
        }
    }
}
