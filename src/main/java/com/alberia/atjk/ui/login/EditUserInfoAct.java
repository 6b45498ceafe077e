/*
 * Lets the user edit a cached profile: nickname, gender, height, weight, birthday, ID number and
 * avatar, then submits it to the server. loadUserInfo fills the rows from UserUtil's user, or from
 * an empty UserInfoEntity when none is cached. Each row then opens an input screen, a select
 * screen or a bottom picker, and writes the result into the shared user object and into the row's
 * text. The avatar goes through a permission check, then the camera or the gallery, then the
 * system crop screen, and the cropped file's path ends up in mUpLoadPicture. Saving checks the
 * required fields, uploads a changed avatar first if there is one, then sends the whole profile,
 * caches it and moves on to Guide3Act.
 */
package com.alberia.atjk.ui.login;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.alberia.atjk.R;
import com.alberia.atjk.entity.SelectEntity;
import com.alberia.atjk.entity.UserInfoEntity;
import com.alberia.atjk.request.HttpConstants;
import com.alberia.atjk.request.OkHttpManager;
import com.alberia.atjk.ui.base.BaseAct;
import com.alberia.atjk.ui.me.Guide3Act;
import com.alberia.atjk.util.AppToastUtil;
import com.alberia.atjk.util.CommonUtil;
import com.alberia.atjk.util.DataUtil;
import com.alberia.atjk.util.DateUtil;
import com.alberia.atjk.util.ImageUtils;
import com.alberia.atjk.util.LoadDialogUtils;
import com.alberia.atjk.util.UserUtil;
import com.alberia.atjk.view.BottomSelectDialog;
import com.alberia.atjk.view.CircleImageView;
import com.alberia.atjk.view.CommonItemView;
import com.alberia.atjk.view.SelectPicPopupWindow;
import com.alberia.atjk.view.datepicker.DatePicker;
import com.asmu.amsu_lib_ble2.util.LogUtil;
import com.bumptech.glide.Glide;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 描述：编辑用户信息
 */

public class EditUserInfoAct extends BaseAct implements View.OnClickListener {

    /**
     * Hint panel that the icon_cha button hides.
     */
    private View tipsLayer;
    private CircleImageView avatarIv;
    private CommonItemView nickItem, sexItem, weightItem, heightItem, birItem, idItem;
    private final String TAG = EditUserInfoAct.class.getSimpleName();
    /**
     * Single working copy of the profile; every editor writes into it, and doRequestNewOrEdit
     * reads all of its fields when saving.
     */
    private UserInfoEntity user;
    /**
     * Request codes must stay distinct from SelectAct.TYPE_SEX and from 1001 to 1003, because
     * onActivityResult switches on all of them together.
     */
    private final int REQUEST_EDIT_NICKNAME = 100;
    private final int REQUEST_EDIT_IDCARD = 101;

    /**
     * Root of external storage; the camera's output file and each crop output file are created
     * directly in it.
     */
    private String mExtStorDir;
    private final int PERMISSION_READ_AND_CAMERA = 0;
    private final int PERMISSION_READ = 1;
    /**
     * These three codes route the photo flow in onActivityResult: gallery or camera, then crop.
     */
    private static final int CODE_GALLERY_REQUEST = 1001; // 相册
    private static final int CODE_CAMERA_REQUEST = 1002; //拍照
    private static final int CODE_RESULT_REQUEST = 1003; // 裁剪图片
    /**
     * Local path of the last cropped avatar, set in onActivityResult. It stays empty until a crop
     * finishes, and while it is empty no upload is attempted.
     */
    private String mUpLoadPicture = "";
    private String mOldPicture = "";
    private static final String IMAGE_FILE_NAME = "temp_head_image.jpg";
    private static final String CROP_IMAGE_FILE_NAME = "bala_crop.jpg";
    private SelectPicPopupWindow menuWindow;
    /**
     * File URI handed to the crop activity as its output. It must survive until the
     * CODE_RESULT_REQUEST result arrives, where it is read back.
     */
    private Uri mUriPath;
    private LoadDialogUtils loadDialogUtils;
    /**
     * Birthday string that is displayed and sent to the server. It is kept separately from
     * user.birthday, which holds the converted time value.
     */
    private String uploadBirthday;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // initView has to run before initData, because loadUserInfo writes text into the item
        // views that initView looks up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_edit_info);
        initView();
        initData();

    }

    private void initView() {

        topbarView = findViewById(R.id.topbar);
        // Registering this activity as the title's right-side listener is what sends the save
        // click into onClick.
        topbarView.setRightTitle(getString(R.string.save), this);

        avatarIv = findViewById(R.id.iv_head);
        avatarIv.setOnClickListener(this);


        nickItem = findViewById(R.id.nick_layer);
        nickItem.setOnClickListener(this);


        sexItem = findViewById(R.id.sex_layer);
        sexItem.setOnClickListener(this);


        heightItem = findViewById(R.id.height_layer);
        heightItem.setOnClickListener(this);


        weightItem = findViewById(R.id.weight_layer);
        weightItem.setOnClickListener(this);

        birItem = findViewById(R.id.bir_layer);
        birItem.setOnClickListener(this);

        idItem = findViewById(R.id.id_layer);
        idItem.setOnClickListener(this);

        tipsLayer = findViewById(R.id.tips_layer);
        findViewById(R.id.icon_cha).setOnClickListener(this);
    }

    private void initData() {
        loadDialogUtils = new LoadDialogUtils(this);

        mExtStorDir = Environment.getExternalStorageDirectory().toString();
        loadUserInfo();
    }

    private void loadUserInfo() {
        // With no cached user, a blank entity is used, so every later read of user fields never
        // sees a null user.
        user = UserUtil.getUser();

        if (user == null) {
            user = new UserInfoEntity();
        }

        topbarView.isShowBack(false);

        nickItem.setRightText(user.nickname);

        uploadBirthday = UserUtil.formatBirthday(user.birthday);
        birItem.setRightText(uploadBirthday);

        weightItem.setRightText(user.weight + getString(R.string.weight_unit));

        heightItem.setRightText(user.height + getString(R.string.height_unit));

        // Only gender code 2 shows as female; every other value, 0 included, shows as male.
        sexItem.setRightText(getString(user.gender == 2 ? R.string.female : R.string.male));


        mOldPicture = user.headportrait;
        if (mOldPicture == null) {
            mOldPicture = "";
        }
        if (!TextUtils.isEmpty(mOldPicture)) {
            if (!mOldPicture.startsWith("http://")) {
                mOldPicture = "http://" + mOldPicture;
            }
            Glide.with(this).load(mOldPicture).into(avatarIv);
        }
    }


    /**
     * Opens EditInputAct with a title and the current value. onActivityResult reads the "input"
     * extra back under the same request code.
     */
    private void gotoIunputAct(int requestCode, String title, String value) {
        Intent intent = new Intent(this, EditInputAct.class);
        intent.putExtra("title", title);
        intent.putExtra("value", value);
        startActivityForResult(intent, requestCode);
    }

    /**
     * The request code is also sent as the "type" extra, so SelectAct can tell which choice list
     * to show. onActivityResult matches on the same code.
     */
    private void gotoSelectAct(int requestCode, String title, String select) {
        Intent intent = new Intent(this, SelectAct.class);
        intent.putExtra("title", title);
        intent.putExtra("select", select);
        intent.putExtra("type", requestCode);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.icon_cha:
                tipsLayer.setVisibility(View.GONE);
                break;

            case R.id.right_layer:
                // The save click validates and submits first, then hides the keyboard.
                editUserInfo();
                CommonUtil.hideSoftKeyboard(this);
                break;

            case R.id.iv_head:
                CommonUtil.hideSoftKeyboard(this);
                // Popup position 0 leads to camera capture, which needs the camera and storage
                // permissions. Position 1 leads to the gallery, which needs the storage permission
                // only. The popup is dismissed after either choice.
                menuWindow = new SelectPicPopupWindow(
                        this, new SelectPicPopupWindow.OnItemClickInteface() {
                    @Override
                    public void onitemClick(int pos) {
                        switch (pos) {
                            case 0:
                                checkStoragePermission();
                                break;

                            case 1:
                                checkReadPermission();
                                break;
                        }
                        menuWindow.dismiss();
                    }
                }, getString(R.string.user_photo_label), getString(R.string.user_pick_label));

                // main_layer is only the anchor view; the popup is placed at the bottom, centred
                // horizontally.
                menuWindow.showAtLocation((View) this.findViewById(R.id.main_layer),
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;

            case R.id.nick_layer:
                gotoIunputAct(REQUEST_EDIT_NICKNAME, getString(R.string.user_nick_label), user.nickname);
                break;

            case R.id.sex_layer:
                gotoSelectAct(SelectAct.TYPE_SEX, getString(R.string.user_sex_label), String.valueOf(user.gender));
                break;

            case R.id.height_layer:

                chooseHeightDialog();
                break;

            case R.id.weight_layer:

                chooseWeightDialog();
                break;


            case R.id.bir_layer:

                showBirDialog();
                break;

            case R.id.id_layer:

                gotoIunputAct(REQUEST_EDIT_IDCARD, getString(R.string.id_card_label), user.idCard);
                break;
        }
    }

    private void showBirDialog() {
        final DatePicker picker = new DatePicker(this);
        picker.setTextColor(getResources().getColor(R.color.main_theme_color));
        picker.setLabelTextColor(getResources().getColor(R.color.main_theme_color));
        picker.setCancelTextColor(getResources().getColor(R.color.default_text_color_black));
        picker.setSubmitTextColor(getResources().getColor(R.color.default_text_color_black));
        picker.setCanceledOnTouchOutside(true);
        picker.setUseWeight(true);
        picker.setTopPadding(CommonUtil.dip2px(this, 10));

        // Selectable dates run from 1900-01-01 to 2010-01-01. The wheel always starts at
        // 1990-01-01, whatever birthday is already stored.
        picker.setRangeEnd(2010, 1, 1);
        picker.setRangeStart(1900, 1, 1);
        picker.setSelectedItem(1990, 1, 1);
        picker.setResetWhileWheel(false);
        picker.setOnDatePickListener(new DatePicker.OnYearMonthDayPickListener() {
            @Override
            public void onDatePicked(String year, String month, String day) {

                // One pick updates three things: the string sent to the server, user.birthday
                // through DateUtil.strToTime, and the row's text.
                uploadBirthday = year + "-" + month + "-" + day;
                user.birthday = DateUtil.strToTime(uploadBirthday);
                birItem.setRightText(uploadBirthday);
            }
        });
        picker.setOnWheelListener(new DatePicker.OnWheelListener() {
            @Override
            public void onYearWheeled(int index, String year) {
                // While the wheels turn, the title shows the date being formed. Each listener
                // swaps in its own new value and takes the other two parts from the picker.
                picker.setTitleText(year + "-" + picker.getSelectedMonth() + "-" + picker.getSelectedDay());
            }

            @Override
            public void onMonthWheeled(int index, String month) {
                picker.setTitleText(picker.getSelectedYear() + "-" + month + "-" + picker.getSelectedDay());
            }

            @Override
            public void onDayWheeled(int index, String day) {
                picker.setTitleText(picker.getSelectedYear() + "-" + picker.getSelectedMonth() + "-" + day);
            }
        });

        picker.show();
    }


    private void chooseWeightDialog() {
        String title = getString(R.string.user_weight_hint) + "/" + getString(R.string.weight_unit_cn);
        ArrayList<String> list = new ArrayList<>();
        // A weight of 0 counts as unset, and the wheel then starts at 55.
        float initValue = user.weight;
        if (initValue == 0) {
            initValue = 55;
        }
        int i = 0;
        int selectIndex = 0;
        // Builds 341 entries, from 30.0 to 200.0 in steps of 0.5. Since 0.5 is exact in binary, j
        // hits each half step exactly. For 55, selectIndex = (55 - 30) / 0.5 = 50. A weight off
        // this grid, such as 55.3, matches nothing and leaves the wheel on index 0 (30.0).
        for (float j = 30; j <= 200; j += 0.5) {
            i++;
            if (initValue == j) {
                selectIndex = i - 1;
            }
            list.add("" + j);
        }

        showSelectDialog(title, selectIndex, list,
                new BottomSelectDialog.IBottomDialogInteface() {
                    @Override
                    public void confirmClick(String content) {

                        try {
                            // A value that will not parse is caught, and both the user's weight
                            // and the row text stay as they were.
                            user.weight = Float.parseFloat(content);
                            weightItem.setRightText(content + getString(R.string.weight_unit));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void cancelClick() {

                    }
                });
    }


    private void showSelectDialog(String title, int selectIndex, ArrayList<String> list, BottomSelectDialog.IBottomDialogInteface iBottomDialogInteface) {
        BottomSelectDialog dialog = new BottomSelectDialog(EditUserInfoAct.this, R.style.BottomDialog);
        dialog.initData(title, list, selectIndex, iBottomDialogInteface);

        dialog.show();
        // The window is widened to the full screen width and placed at the bottom, so the dialog
        // appears as a bottom sheet.
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = CommonUtil.getScreenWidth(EditUserInfoAct.this);
        dialog.getWindow().setAttributes(params);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
    }

    private void chooseHeightDialog() {

        String title = getString(R.string.user_height_hint) + "/" + getString(R.string.height_unit_cn);
        ArrayList<String> list = new ArrayList<>();
        // The cast drops any fraction, so 170.9 is looked up as 170. A value of 0 counts as unset
        // and starts the wheel at 160.
        int initValue = (int) user.height;
        if (initValue == 0) {
            initValue = 160;
        }
        int i = 0;
        int selectIndex = 0;
        // Builds 131 whole-number entries, from 90 to 220; 160 gives selectIndex 70. A height
        // outside this range leaves the selection on 90.
        for (int j = 90; j <= 220; j++) {
            i++;
            if (initValue == j) {
                selectIndex = i - 1;
            }
            list.add("" + j);
        }

        showSelectDialog(title, selectIndex, list,
                new BottomSelectDialog.IBottomDialogInteface() {
                    @Override
                    public void confirmClick(String content) {

                        // Entries are whole-number strings only, so parseInt here always receives
                        // digits.
                        user.height = Integer.parseInt(content);
                        heightItem.setRightText(content + getString(R.string.height_unit));
                    }


                    @Override
                    public void cancelClick() {

                    }
                });
    }

    /**
     * 图库获取
     */
    private void choseHeadImageFromGallery() {
        // The result's data URI is passed to cropRawPhoto in onActivityResult.
        Intent intentFromGallery = new Intent(Intent.ACTION_PICK, null);
        // 设置文件类型
        intentFromGallery.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                "image/*");
        startActivityForResult(intentFromGallery, CODE_GALLERY_REQUEST);

    }

    /**
     * 相机拍摄
     */
    private void choseHeadImageFromCameraCapture() {
        // Without external storage the method returns and no camera is opened. Otherwise the
        // storage root is created if it is missing.
        if (ImageUtils.hasSdcard()) {
            File savedir = new File(mExtStorDir);
            if (!savedir.exists()) {
                savedir.mkdirs();
            }
        } else {
            return;
        }
        // The camera always writes to the same file name, so each capture overwrites the previous
        // one. CODE_CAMERA_REQUEST reopens it by that name.
        File out = new File(mExtStorDir, IMAGE_FILE_NAME);
        Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);


        Uri uri;
        // From API 24 on, the file is shared through a FileProvider content URI under the
        // "com.alberia.atjk.hx" authority. Older versions get a plain file URI instead.
        if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(this, "com.alberia.atjk.hx",
                    out);
        } else {
            intentFromCapture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = Uri.fromFile(out);
        }
        intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
                uri);
        startActivityForResult(intentFromCapture, CODE_CAMERA_REQUEST);
    }

    public Uri getImageContentUri(File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        // Looks up the MediaStore row whose DATA column equals the file's absolute path, fetching
        // only its _ID.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            Uri baseUri = Uri.parse("content://media/external/images/media");
            return Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            // With no matching row, an existing file is registered as a new MediaStore row and
            // that row's URI is returned. A missing file returns null.
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                return getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    private void checkStoragePermission() {
        int permissionWrite = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionCamera = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

        // The camera path needs both permissions. If either is missing, both are requested
        // together, and onRequestPermissionsResult continues from there.
        if (permissionWrite == PackageManager.PERMISSION_GRANTED && permissionCamera == PackageManager.PERMISSION_GRANTED) {
            choseHeadImageFromCameraCapture();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_READ_AND_CAMERA);
        }
    }

    private void checkReadPermission() {
        int permissionWrite = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionWrite == PackageManager.PERMISSION_GRANTED) {
            choseHeadImageFromGallery();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_READ);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @Nullable String[] permissions, @Nullable int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_READ_AND_CAMERA:
                // A single denied permission shows an error toast and stops. Capture starts only
                // when no entry is denied.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        Toast.makeText(this, getString(R.string.a_error), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                choseHeadImageFromCameraCapture();
                break;
            case PERMISSION_READ:
                // 请求被中断时结果数组可能为空
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    choseHeadImageFromGallery();
                }
                break;
        }
    }

    /**
     * 剪切图片
     */

    private static int output_X = 480;
    private static int output_Y = 480;

    public void cropRawPhoto(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        //下面这个crop=true是设置在开启的Intent中设置显示的VIEW可裁剪
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", output_X);
        intent.putExtra("outputY", output_Y);
        intent.putExtra("return-data", true);
        // Prefixing the current millisecond count gives each crop its own file. mUriPath remembers
        // that file until the crop result comes back.
        String fileName = System.currentTimeMillis() + CROP_IMAGE_FILE_NAME;
        File file = new File(mExtStorDir, fileName);
        mUriPath = Uri.parse("file://" + file.getAbsolutePath());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mUriPath);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        // Intent extras are keyed by name, so this second put replaces the earlier "return-data"
        // value, and the crop activity receives false.
        intent.putExtra("return-data", false);
        startActivityForResult(intent, CODE_RESULT_REQUEST);
    }

    /**
     * 显示裁剪之后的头像
     */
    private void setImageToHeadView(Intent intent, Bitmap bmp) {
        // The bitmap is shown only when the crop returned an Intent; a null intent leaves the old
        // avatar on screen.
        if (intent != null) {
            try {
                avatarIv.setImageBitmap(bmp);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * 编辑用户资料
     */
    private void editUserInfo() {

        // Nickname is checked first, then ID number; the first empty one shows its hint and stops
        // the save.
        if (TextUtils.isEmpty(user.nickname)) {
            AppToastUtil.showShortToast(this, getString(R.string.user_nick_hint));
            return;
        }

        if(TextUtils.isEmpty(user.idCard)){
            AppToastUtil.showShortToast(this, getString(R.string.id_card_tips));
            return;
        }

        // A new upload happens only if a crop produced a path and that path differs from the
        // loaded avatar URL. Otherwise the profile is sent with the existing headportrait.
        if (!TextUtils.isEmpty(mUpLoadPicture) && !mOldPicture.equals(mUpLoadPicture)) {
            doRequestUploadHead(mUpLoadPicture);
        } else {
            doRequestNewOrEdit();

        }
    }

    private void doRequestUploadHead(String headPic) {

        if (headPic != null) {
            // RGB_565 uses 2 bytes per pixel instead of 4, and inSampleSize 6 asks the decoder to
            // scale the image down, which keeps memory low before the image is compressed and
            // saved.
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inPreferredConfig = Bitmap.Config.RGB_565;
            option.inSampleSize = 6;

            // Any "file:/" text is stripped first, so a URI-style string can be decoded as a file
            // path.
            Bitmap bm = BitmapFactory.decodeFile(headPic.replaceAll("file:/", ""), option);
            bm = ImageUtils.compressImage(bm);
            File file = ImageUtils.saveBitmapFile(bm, this);
            HashMap<String, File> fileMap = new HashMap<>();
            fileMap.put("ecFile", file);
            // This loading dialog is closed by doRequestNewOrEdit's callbacks on the success path,
            // or in this method's refused, failure and exception branches.
            loadDialogUtils.startLoading("");
            HashMap<String, Object> params = new HashMap<>();
            params.put("type", 0);
            OkHttpManager.getInstance().postFiles(HttpConstants.UPLOAD_URL, params, fileMap, new OkHttpManager.OkHttpCallback() {
                @Override
                public void onSuccess(Call call, String response) {

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int ret = jsonObject.optInt("ret");
                        if (ret == HttpConstants.serverRequestOK) {
                            String errDesc = jsonObject.optString("errDesc");
                            // On success the server returns the stored image location in errDesc.
                            // It becomes user.headportrait, so the profile request that follows
                            // sends the new avatar.
                            user.headportrait = errDesc;
                            doRequestNewOrEdit();
                        } else {
                            loadDialogUtils.closeDialog();
                            AppToastUtil.showShortToast(EditUserInfoAct.this, jsonObject.optString("errDesc"));
                        }
                    } catch (Exception e) {
                        loadDialogUtils.closeDialog();
                        e.printStackTrace();
                        AppToastUtil.showShortToast(EditUserInfoAct.this, getString(R.string.default_error_msg));
                    }
                }

                @Override
                public void onFailure(IOException e) {
                    LogUtil.i(TAG, "onError:" + e);
                    AppToastUtil.showShortToast(EditUserInfoAct.this, getString(R.string.default_error_msg));
                    loadDialogUtils.closeDialog();
                }

            });
        }
    }

    private void doRequestNewOrEdit() {

        // Every field of the working user is sent, including ones this screen never edits, so the
        // values loaded from the cache are sent back as they are. Birthday is taken from
        // uploadBirthday, not from user.birthday.
        Map<String, Object> map = new HashMap<>();
        map.put("nickname", user.nickname);
        map.put("gender", user.gender);
        map.put("weight", user.weight);
        map.put("height", user.height);
        map.put("birthday", uploadBirthday);
        map.put("headportrait", user.headportrait);
        map.put("bfr", user.bfr);
        map.put("bloodType", user.bloodType);
        map.put("chronicIllnessHistory", user.chronicIllnessHistory);
        map.put("otherMedicalHistory", user.otherMedicalHistory);
        map.put("medicationHistory", user.medicationHistory);
        map.put("allergicHistory", user.allergicHistory);
        map.put("fbg", user.fbg);
        map.put("menstrualCycle", user.menstrualCycle);
        map.put("bp", user.bp);
        map.put("idCard", user.idCard);
        map.put("phone", user.phone);
        OkHttpManager.getInstance().putByAsyn(HttpConstants.USER_EDIT_URL,
                map, new OkHttpManager.OkHttpCallback() {

                    @Override
                    public void onSuccess(Call call, String response) {
                        // The dialog is closed before parsing, so it also closes when ret is not
                        // serverRequestOK.
                        try {
                            LogUtil.d(TAG, response);
                            loadDialogUtils.closeDialog();
                            JSONObject jsonObject = new JSONObject(response);
                            int ret = jsonObject.optInt("ret");
                            String errDesc = jsonObject.optString("errDesc");
                            // Only serverRequestOK counts as saved. The user is cached locally, and
                            // finish() takes this screen off the back stack after Guide3Act
                            // starts.
                            if (ret == HttpConstants.serverRequestOK) {
                                UserUtil.saveUser(user);
                                Intent intent = new Intent(EditUserInfoAct.this, Guide3Act.class);
                                startActivity(intent);
                                finish();
                            } else {
                                AppToastUtil.showShortToast(EditUserInfoAct.this, errDesc);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            AppToastUtil.showShortToast(EditUserInfoAct.this, getString(R.string.default_error_msg));
                        }
                    }

                    @Override
                    public void onFailure(IOException e) {
                        loadDialogUtils.closeDialog();
                        LogUtil.i(TAG, "onError:" + e);
                        AppToastUtil.showShortToast(EditUserInfoAct.this, getString(R.string.default_error_msg));
                    }

                });

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        // A cancelled result returns right away and changes nothing. This also skips the super
        // call below.
        if (resultCode == RESULT_CANCELED) {
            return;
        }

        switch (requestCode) {
            case REQUEST_EDIT_IDCARD:
                if (data != null) {
                    String input = data.getStringExtra("input");
                    user.idCard = input;
                    idItem.setRightText(input);
                }
                break;
            case REQUEST_EDIT_NICKNAME:
                if (data != null) {
                    String input = data.getStringExtra("input");
                    user.nickname = input;
                    nickItem.setRightText(input);
                }
                break;
            case SelectAct.TYPE_SEX:
                // SelectAct's choice comes back as a parcelable SelectEntity: its value is parsed
                // into the gender code, and its name is shown in the row.
                if (data != null && data.hasExtra("entity")) {
                    SelectEntity entity = data.getParcelableExtra("entity");
                    if (entity != null) {
                        user.gender = DataUtil.parseIntValue(entity.value);
                        sexItem.setRightText(entity.name);
                    }
                }
                break;

            case CODE_GALLERY_REQUEST:
                if (data != null) {
                    // The gallery's content URI goes straight to the crop screen.
                    cropRawPhoto(data.getData());
                }

                break;

            case CODE_CAMERA_REQUEST:
                if (ImageUtils.hasSdcard()) {

                    // Reopens the fixed capture file and turns it into a MediaStore content URI
                    // for the crop screen. If that lookup returns null, the crop is started with a
                    // null URI.
                    File tempFile = new File(Environment.getExternalStorageDirectory(), IMAGE_FILE_NAME);

                    cropRawPhoto(getImageContentUri(tempFile));
                } else {
                    Toast.makeText(getApplication(), getString(R.string.user_nocard_tips), Toast.LENGTH_LONG).show();
                }

                break;

            case CODE_RESULT_REQUEST:

                try {
                    // The path saved here is what editUserInfo later checks to decide whether to
                    // upload the avatar. The bitmap is decoded from the same URI only to preview
                    // it.
                    mUpLoadPicture = ImageUtils.getPathFromUri(this, mUriPath);
                    InputStream stream = getContentResolver().openInputStream(mUriPath);
                    Bitmap bitmap = BitmapFactory.decodeStream(stream);
                    stream.close();
                    setImageToHeadView(data, bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
