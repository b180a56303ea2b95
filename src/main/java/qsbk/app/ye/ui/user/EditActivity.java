/*
 * Lets the user edit the profile of a User passed in the launching intent: avatar, nickname,
 * gender, birthday (shown as a star sign), location and self-description. Each edit is shown in
 * the UI first, then sent to the server through a fresh StatusModel and StatusController tagged
 * with one of the FLAG_ constants. The replies come back through getDataSuccessed and
 * getDataFailed, which switch on that flag. A success copies the new value into mUser and writes
 * it to PreferenceUtils. The avatar takes a longer chain: pick or capture, crop, fetch an upload
 * token, then upload the file with NormalUpload. On back, mUser is returned to the caller as the
 * "user" result extra.
 */
package qsbk.app.ye.ui.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import qsbk.app.ye.R;
import qsbk.app.ye.YeApplication;
import qsbk.app.ye.controller.CityListController;
import qsbk.app.ye.controller.StatusController;
import qsbk.app.ye.model.BaseValueObject;
import qsbk.app.ye.model.CityListModel;
import qsbk.app.ye.model.StatusModel;
import qsbk.app.ye.model.bean.City;
import qsbk.app.ye.model.bean.CityListValueObject;
import qsbk.app.ye.model.bean.User;
import qsbk.app.ye.network.qiniu.IUploadListener;
import qsbk.app.ye.network.qiniu.NormalUpload;
import qsbk.app.ye.ui.base.BaseActivity;
import qsbk.app.ye.util.AstrologyUtils;
import qsbk.app.ye.util.DateUtil;
import qsbk.app.ye.util.PictureGetHelper;
import qsbk.app.ye.util.PreferenceUtils;
import qsbk.app.ye.util.TextLengthFilter;
import qsbk.app.ye.util.ToastUtil;
import qsbk.app.ye.util.UiHelper;

public class EditActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener, SelectLocationDialogFragment.OnLocationSelectedListener {

    /**
     * Request tags passed to each StatusController or CityListController; getDataSuccessed and
     * getDataFailed switch on the same values to tell the replies apart.
     */
    protected static final int FLAG_UPLOAD_TOKEN = 0;
    protected static final int FLAG_EDIT_AVATAR = 1;
    protected static final int FLAG_EDIT_NAME = 2;
    protected static final int FLAG_EDIT_SEX = 3;
    protected static final int FLAG_EDIT_ASTROLOGY = 4;
    protected static final int FLAG_LOAD_LOCATION = 5;
    protected static final int FLAG_EDIT_LOCATION = 6;
    protected static final int FLAG_EDIT_DESC = 7;
    private static final String TAG = EditActivity.class.getSimpleName();
    /**
     * Server codes for gender, in the same order as the man and woman items built in toSelectSex,
     * so a dialog index maps straight to a code.
     */
    private static final String[] GENDER = { "m", "f" };
    private RelativeLayout rlAvatar;
    protected SimpleDraweeView ivAvatar;
    private EditText etNickName;
    private LinearLayout llSex;
    private TextView tvSex;
    private LinearLayout llAstrology;
    private TextView tvAstrology;
    private TextView tvLocation;
    protected DatePickerDialogFragment mDatePickerDialogFragment;
    protected Calendar mDataSetCalendar;
    private TextView tvDesc;

    /**
     * Local file path of the last cropped avatar; it is set before the token request and read
     * again when the token reply arrives and when the image is shown.
     */
    protected String mSettedAvatarLocalPath = null;
    protected PictureGetHelper headerHelper;
    protected String mSettedSex;
    /**
     * Birthday in epoch milliseconds. It stays at the field default 0 until toSelectAstrology
     * seeds it or a date is picked; onDateSet compares against it to skip unchanged dates.
     */
    protected long mSettedAstrology;

    private String mSettedLocation;
    /**
     * Province and city last chosen or parsed from mUser; onSelected compares against it to skip a
     * selection that changes nothing.
     */
    private SelectLocationDialogFragment.Hometown mSettedHometown;
    /**
     * Joins province and city; toSelectLocation reverses this by removing spaces and splitting on
     * the dot.
     */
    public static final String DOT_FORMAT = "%s · %s";
    /**
     * City list for the location picker; it is filled from the application cache or from a
     * FLAG_LOAD_LOCATION reply and kept for later picks.
     */
    private ArrayList<City> mCityList = new ArrayList<City>();
    protected LinearLayout llLocation;
    protected StatusModel mStatusModel;
    protected StatusController mStatusController;
    protected String mSettedDesc;
    /**
     * Request code for EditDescActivity; kept apart from 0 and 1, which onActivityResult uses for
     * the picture results.
     */
    private static final int REQUEST_EDIT_DESC = 100;
    protected User mUser;
    protected LinearLayout llDesc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built with the saved state so the capture flow it starts can be completed in
        // onActivityResult case 0 through getCapturedUri.
        headerHelper = new PictureGetHelper(this, savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_edit;
    }

    @Override
    protected void initView() {
        setTitle(getString(R.string.user_edit));
        findViewById(R.id.iv_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        rlAvatar = (RelativeLayout) findViewById(R.id.rl_avatar);
        ivAvatar = (SimpleDraweeView) findViewById(R.id.iv_avatar);
        etNickName = (EditText) findViewById(R.id.et_nick_name);
        llSex = (LinearLayout) findViewById(R.id.ll_sex);
        tvSex = (TextView) findViewById(R.id.tv_sex);
        llAstrology = (LinearLayout) findViewById(R.id.ll_astrology);
        tvAstrology = (TextView) findViewById(R.id.tv_astrology);
        llLocation = (LinearLayout) findViewById(R.id.ll_location);
        tvLocation = (TextView) findViewById(R.id.tv_location);
        llDesc = (LinearLayout) findViewById(R.id.ll_desc);
        tvDesc = (TextView) findViewById(R.id.tv_desc);
    }

    @Override
    protected void initData() {
        // mUser may stay null when the intent has no "user" extra; the block below then skips
        // filling the fields.
        initExtra();
        if (mUser != null) {
            setNickName(mUser.name);
            String avatar = mUser.headurl;
            setAvatar(avatar);
            showSexInUI(mUser.gender);
            tvLocation.setText(mUser.getLocation());
            tvAstrology.setText(mUser.getAstrology());
            setDescViewContent(mUser.intro);
        }
        rlAvatar.setOnClickListener(this);
        // Focus is cleared before the focus listener is attached, so this clearing cannot trigger
        // toSaveName.
        etNickName.clearFocus();
        etNickName.setOnFocusChangeListener(this);
        // Pressing the keyboard action key tries to save the current nickname; returning false
        // leaves the default action handling in place.
        etNickName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String name = getNickName();
                toSaveName(name);
                return false;
            }
        });
        // Caps the nickname input at 24 through TextLengthFilter, which shows the given message
        // when input is too long.
        InputFilter[] filters = { new TextLengthFilter(24, R.string.user_edit_nick_is_too_long) };
        etNickName.setFilters(filters);

        llSex.setOnClickListener(this);
        llAstrology.setOnClickListener(this);
        llLocation.setOnClickListener(this);
        llDesc.setOnClickListener(this);
    }

    /**
     * Reads the User sent as the serializable "user" extra; subclasses can override this to supply
     * mUser another way.
     */
    protected void initExtra() {
        Intent intent = getIntent();
        if (intent != null) {
            mUser = (User) intent.getSerializableExtra("user");
        }
    }

    protected void setAvatar(String avatar) {
        UiHelper.loadAvatar(ivAvatar, avatar);
    }

    /**
     * Moves the caret to the end so that further typing appends to the existing name.
     */
    protected void setNickName(String name) {
        etNickName.setText(name);
        Selection.setSelection(etNickName.getEditableText(), etNickName.getText().length());
    }

    /**
     * An empty or null intro shows a placeholder text in the hint colour instead of a blank row.
     */
    private void setDescViewContent(String content) {
        if (TextUtils.isEmpty(content)) {
            tvDesc.setText(R.string.user_edit_desc_empty);
            tvDesc.setTextColor(getResources().getColor(R.color.hint_empty));
        } else {
            tvDesc.setText(content);
            tvDesc.setTextColor(getResources().getColor(R.color.deep_gray));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_avatar:
                toSelectPic();
                break;
            case R.id.ll_sex:
                toSelectSex();
                break;
            case R.id.ll_astrology:
                toSelectAstrology();
                break;
            case R.id.ll_location:
                toSelectLocation();
                break;
            case R.id.ll_desc:
                toEditDesc();
                break;
            default:
                break;
        }
    }

    /**
     * Seeds mSettedDesc from mUser.intro on first use so the editor opens with the current text;
     * the result returns in onActivityResult under REQUEST_EDIT_DESC.
     */
    private void toEditDesc() {
        if (mUser != null && TextUtils.isEmpty(mSettedDesc)) {
            mSettedDesc = mUser.intro;
        }
        Intent intent = new Intent(this, EditDescActivity.class);
        intent.putExtra("title", getString(R.string.user_edit_desc));
        intent.putExtra("content", mSettedDesc);
        startActivityForResult(intent, REQUEST_EDIT_DESC);
    }

    /**
     * Opens a date picker capped at today. A valid new date updates the star sign label and sends
     * the birthday. The dialog fragment is built once and reused, and setInitialTime keeps it on
     * the last accepted date.
     */
    private void toSelectAstrology() {
        //初始1990
        if (mDataSetCalendar == null) {
            // Starts from the current date and time with the year set to 1990, so month, day and
            // time of day come from now; mSettedAstrology gets the same value so the picker opens
            // there.
            mDataSetCalendar = Calendar.getInstance();
            mDataSetCalendar.set(Calendar.YEAR, 1990);
            mSettedAstrology = mDataSetCalendar.getTimeInMillis();
        }

        if (mDatePickerDialogFragment == null) {
            mDatePickerDialogFragment = new DatePickerDialogFragment();
            mDatePickerDialogFragment.setMaxDate(new Date().getTime());
            mDatePickerDialogFragment.setDateSetListener(new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    if (mDataSetCalendar == null) {
                        mDataSetCalendar = Calendar.getInstance();
                    }

                    // Only the date changes; the time of day already in the calendar is kept.
                    mDataSetCalendar.set(year, monthOfYear, dayOfMonth);
                    int age = AstrologyUtils.getAge(mDataSetCalendar);
                    // Dates giving an age below 12 or above 99 by AstrologyUtils.getAge are
                    // rejected with a toast and not saved. The calendar has already moved to the
                    // rejected date, though.
                    if (age < 12 || age > 99) {
                        ToastUtil.Short(R.string.user_edit_astrology_invalid);
                        return;
                    }

                    long astrology = mDataSetCalendar.getTimeInMillis();
                    // Re-picking the same date yields the same milliseconds, so no request is
                    // sent.
                    if (astrology != mSettedAstrology) {
                        mSettedAstrology = astrology;
                        mDatePickerDialogFragment.setInitialTime(mSettedAstrology);
                        showBirthdayInUI(mSettedAstrology);
                        toSaveAstrology();
                    }
                }
            });
            mDatePickerDialogFragment.setInitialTime(mSettedAstrology);
        }
        // Guards against adding the same fragment twice when the row is tapped again while the
        // dialog is showing.
        if (!mDatePickerDialogFragment.isAdded()) {
            mDatePickerDialogFragment.show(getSupportFragmentManager(), TAG);
        }
    }

    /**
     * A non-positive value clears the label; otherwise the shared calendar is moved to the
     * birthday, so getBirthday and the success handler read this date afterwards.
     */
    protected void showBirthdayInUI(long birthday) {
        if (birthday > 0) {
            if (mDataSetCalendar == null) {
                mDataSetCalendar = Calendar.getInstance();
            }
            mDataSetCalendar.setTimeInMillis(birthday);
            tvAstrology.setText(AstrologyUtils.date2Astrology(mDataSetCalendar));
        } else {
            tvAstrology.setText("");
        }
    }

    /**
     * Shows a single-choice dialog with the current gender checked and saves only when the choice
     * differs from mSettedSex.
     */
    private void toSelectSex() {
        if (mUser != null && TextUtils.isEmpty(mSettedSex)) {
            mSettedSex = mUser.gender;
        }
        // Stays -1 when the gender is empty or unknown, which leaves no item checked in the
        // dialog.
        int defaultIndex = -1;
        int lenght = GENDER.length;
        for (int i = 0; i < lenght; i++) {
            if (GENDER[i].equals(mSettedSex)) {
                defaultIndex = i;
                break;
            }
        }

        String[] items = new String[] { getString(R.string.user_sex_man), getString(R.string.user_sex_woman) };
        AlertDialog.Builder builder = new AlertDialog.Builder(this).
                setSingleChoiceItems(items, defaultIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // which is 0 or 1 from the two items, indexing GENDER, so choosing the
                        // second item gives "f".
                        String sex = GENDER[which];
                        if (!sex.equals(mSettedSex)) {
                            mSettedSex = sex;
                            showSexInUI(mSettedSex);
                            toSaveSex();
                        }

                    }
                }).setCancelable(true);
        builder.show();
    }

    /**
     * Any value other than "m" or "f", including null, shows an empty label.
     */
    protected void showSexInUI(String sex) {
        if ("m".equals(sex)) {
            tvSex.setText(R.string.user_sex_man);
        } else if ("f".equals(sex)) {
            tvSex.setText(R.string.user_sex_woman);
        } else {
            tvSex.setText("");
        }
    }

    /**
     * Opens the location picker once a city list is available. When neither this screen nor the
     * application cache has one, it loads the list first, and the FLAG_LOAD_LOCATION success calls
     * this method again.
     */
    private void toSelectLocation() {
        if (mCityList == null || mCityList.size() == 0) {
            ArrayList<City> list = YeApplication.getApp().getCachedCityList();
            if (list != null && list.size() > 0) {
                mCityList.addAll(list);
            }
        }

        // Still empty after the cache lookup, so the list is requested and a progress dialog is
        // shown; the dialog is hidden in either reply handler for FLAG_LOAD_LOCATION.
        if (mCityList == null || mCityList.size() == 0) {
            CityListModel model = new CityListModel();
            CityListController controller = new CityListController(mHandler, FLAG_LOAD_LOCATION, model);
            controller.execute();

            showSavingDialog(getString(R.string.user_location_loading));
        } else {
            if (mSettedHometown == null) {
                if (mUser != null && !TextUtils.isEmpty(mUser.getLocation())) {
                    // Parses the stored text back into a Hometown. For example "A · B" becomes
                    // "A·B" and splits to province A, city B. A value without a dot, such as "A",
                    // gives province A and city A.
                    String[] arr = mUser.getLocation().replaceAll(" ", "").split("·");
                    mSettedHometown = new SelectLocationDialogFragment.Hometown();
                    mSettedHometown.setProvince(arr[0]);
                    mSettedHometown.setCity(arr.length == 1 ? arr[0] : arr[1]);
                }
            }

            SelectLocationDialogFragment dialogFragment = SelectLocationDialogFragment.newInstance(mCityList, mSettedHometown);
            dialogFragment.show(getSupportFragmentManager(), SelectLocationDialogFragment.class.getSimpleName());
        }
    }

    private void toSelectPic() {
        // Item 0 starts a camera capture and item 1 picks from content; both return through
        // onActivityResult with request codes 0 and 1.
        new AlertDialog.Builder(this).setTitle("选择头像").setItems(new String[] { "拍照", "相册" }, new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which) {
                                      switch (which) {
                                          case 0:
                                              headerHelper.getPicFromCapture();
                                              break;
                                          case 1:
                                              headerHelper.getPicFromContent();
                                              break;
                                      }
                                  }
                              }
            ).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which) {
                                      dialog.dismiss();
                                  }
                              }
            ).show();
    }

    /**
     * Gaining focus puts the caret at the end; losing focus attempts to save the name, so leaving
     * the field is enough to submit it.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v == etNickName) {
            if (hasFocus) {
                Selection.setSelection(etNickName.getEditableText(), etNickName.getText().length());
            } else {
                String name = getNickName();
                toSaveName(name);
            }
        }
    }

    @Override
    protected void getDataSuccessed(int flag, Object object) {
        super.getDataSuccessed(flag, object);
        switch (flag) {
            case FLAG_UPLOAD_TOKEN:
                BaseValueObject bvo = (BaseValueObject) object;
                if (bvo != null) {
                    String token = bvo.getToken();
                    String key = bvo.getKey();
                    // An empty token starts no upload.
                    if (!TextUtils.isEmpty(token)) {
                        uploadAvatarToQiniu(mSettedAvatarLocalPath, key, token);
                    }
                }
                break;
            case FLAG_EDIT_AVATAR:
                hideSavingDialog();
                // Shows the cropped file from its local path after 50 ms rather than reloading it
                // from the network.
                ivAvatar.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ivAvatar.setImageURI(Uri.parse("file://" + mSettedAvatarLocalPath));
                    }
                }, 50);
                break;
            case FLAG_EDIT_NAME:
                ToastUtil.Short(R.string.user_edit_nick_name_success);
                // Takes the name from the field at the time the reply arrives, not the value that
                // was sent.
                mUser.name = getNickName();
                updateCachedUser();
                break;
            case FLAG_EDIT_SEX:
                ToastUtil.Short(R.string.user_edit_sex_success);
                mUser.gender = mSettedSex;
                updateCachedUser();
                break;
            case FLAG_EDIT_ASTROLOGY:
                ToastUtil.Short(R.string.user_edit_astrology_success);
                // Stores the star sign derived from the shared calendar as it is when the reply
                // arrives.
                mUser.astrology = AstrologyUtils.date2Astrology(mDataSetCalendar);
                updateCachedUser();
                break;
            case FLAG_LOAD_LOCATION:
                hideSavingDialog();
                CityListValueObject clvo = (CityListValueObject) object;
                if (clvo != null && clvo.hasCityList()) {
                    // The loaded cities are appended, cached in the application for later screens,
                    // and the picker is reopened; with no cities in the reply, only the progress
                    // dialog is closed.
                    mCityList.addAll(clvo.getCityList());
                    YeApplication.getApp().cacheCityList(mCityList);
                    toSelectLocation();
                }
                break;
            case FLAG_EDIT_LOCATION:
                ToastUtil.Short(R.string.user_edit_location_success);
                mUser.location = mSettedLocation;
                updateCachedUser();
                break;
            case FLAG_EDIT_DESC:
                ToastUtil.Short(R.string.user_edit_desc_success);
                mUser.intro = mSettedDesc;
                updateCachedUser();
                break;
        }
    }

    /**
     * Writes the whole mUser through PreferenceUtils after each confirmed change.
     */
    private void updateCachedUser() {
        PreferenceUtils.instance().setUser(mUser);
    }

    /**
     * Trimmed, so surrounding spaces never count toward validation or comparison with mUser.name.
     */
    protected String getNickName() {
        return etNickName.getText().toString().trim();
    }

    @Override
    protected void getDataFailed(int flag, String errMsg) {
        super.getDataFailed(flag, errMsg);
        switch (flag) {
            case FLAG_UPLOAD_TOKEN:
                hideSavingDialog();
                ToastUtil.Short(errMsg);
                break;
            case FLAG_EDIT_AVATAR:
                hideSavingDialog();
                ToastUtil.Short(errMsg);
                break;
            case FLAG_EDIT_NAME:
                ToastUtil.Short(errMsg);
                break;
            case FLAG_EDIT_SEX:
                ToastUtil.Short(errMsg);
                break;
            case FLAG_EDIT_ASTROLOGY:
                ToastUtil.Short(errMsg);
                break;
            case FLAG_LOAD_LOCATION:
                hideSavingDialog();
                ToastUtil.Short(errMsg);
                break;
            case FLAG_EDIT_LOCATION:
                ToastUtil.Short(errMsg);
                break;
            case FLAG_EDIT_DESC:
                ToastUtil.Short(errMsg);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (mUser != null && !mUser.name.equals(getNickName())) {
            showWarnDialog();
        } else {
            Intent data = new Intent();
            data.putExtra("user", mUser);
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    private void showWarnDialog() {
        new AlertDialog.Builder(this)
                .setTitle("提醒")
                .setMessage("您的昵称已经修改，退出前要保存吗？")
                .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        toSaveName(getNickName());
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("不保存", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Restores the field to the stored name first, so the repeated
                        // onBackPressed finds no difference and finishes.
                        etNickName.setText(mUser.name);
                        onBackPressed();
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            switch (requestCode) {
                case 0:
                    // The camera result carries no data, so the image Uri comes from headerHelper,
                    // which recorded it when the capture started.
                    beginCrop(headerHelper.getCapturedUri());
                    break;
                case 1:
                    if (data != null &&  data.getData() != null) {
                        beginCrop(data.getData());
                    } else {
                        ToastUtil.Short("选择的图片为空");
                    }
                    break;
                case REQUEST_EDIT_DESC:
                    if (data != null) {
                        String desc = data.getStringExtra("content");
                        // Only a changed description is shown and sent as the "intro" parameter;
                        // mUser.intro is updated later in the FLAG_EDIT_DESC success.
                        if (!desc.equals(mSettedDesc)) {
                            mSettedDesc = desc;
                            setDescViewContent(mSettedDesc);
                            mStatusModel = new StatusModel("http://api.example/api/v1/user/modify");
                            mStatusModel.setParams(new Pair<String, String>("intro", mSettedDesc));
                            mStatusController = new StatusController(mHandler, FLAG_EDIT_DESC, mStatusModel);
                            mStatusController.execute();
                            ToastUtil.Short(R.string.user_edit_saving_desc);
                        }
                    }
                    break;
                case Crop.REQUEST_CROP: {
                    // The cropped file path starts the token request; the path is kept in
                    // mSettedAvatarLocalPath because the upload happens only after the token
                    // reply.
                    String path = Crop.getOutput(data).getPath();
                    if (!TextUtils.isEmpty(path)) {
                        mSettedAvatarLocalPath = path;
                        submitAvatar(mSettedAvatarLocalPath);
                    }
                }
                break;
            }
        }
    }

    /**
     * Crops into a new file in the cache directory, named with the current time in milliseconds.
     * The result is square and at most 256 by 256 pixels, and it returns under Crop.REQUEST_CROP.
     */
    private void beginCrop(Uri source) {
        File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis());
        if (file.exists()) {
            file.delete();
        }
        Uri destination = Uri.fromFile(file);
        Crop.of(source, destination).asSquare().withMaxSize(256, 256).start(this);
    }

    private void handleCrop(int resultCode, Intent result) {

    }

    /**
     * First step of the avatar upload: a POST whose reply under FLAG_UPLOAD_TOKEN carries the
     * token and key used by uploadAvatarToQiniu. The progress dialog opened here is closed by the
     * upload listener or by a failure reply.
     */
    public void obtainUploadToken() {
        showSavingDialog(getString(R.string.user_avatar_uploading));
        mStatusModel = new StatusModel("http://api.example/api/v1/upload/head");
        mStatusModel.setReqAsPost();
        mStatusController = new StatusController(mHandler, FLAG_UPLOAD_TOKEN, mStatusModel);
        mStatusController.execute();
    }

    /**
     * Uploads the file with the server-issued key and token, adding the user id and the stored
     * session token as extra parameters. The listener closes the progress dialog, and on success
     * it stores the returned head URL in mUser and persists it.
     */
    public void uploadAvatarToQiniu(final String path, String key, String token) {
        Map<String, String> params = new HashMap<>();

        params.put("user_id", Long.toString(mUser.id));
        params.put("token", PreferenceUtils.instance().getToken());

        NormalUpload upload = new NormalUpload();
        upload.addUploadListener(new IUploadListener() {
            @Override
            public void uploadStat(String headUrl, boolean success, String err, JSONObject jsonObject) {
                hideSavingDialog();
                if (success) {
                    ToastUtil.Short("上传头像成功");
                    mUser.headurl = headUrl;
                    updateCachedUser();
                    ivAvatar.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Displays the local file after 500 ms instead of the returned URL.
                            ivAvatar.setImageURI(Uri.parse("file://" + path));
                        }
                    }, 500);
                } else {
                    ToastUtil.Short(err);
                }
            }

            @Override
            public void uploadProgress(String s, double v) {

            }
        });
        upload.uploadFile(path, key, token, params);
    }

    /**
     * Ignores its argument; the upload later reads mSettedAvatarLocalPath, which the caller has
     * already set.
     */
    public void submitAvatar(String path) {
        obtainUploadToken();
    }

    @Override
    public void onSelected(SelectLocationDialogFragment.Hometown oldHometown, SelectLocationDialogFragment.Hometown newHometown) {
        if (newHometown == null) return;
        if (mSettedHometown == null) {
            mSettedHometown = newHometown;
        } else {
            if (newHometown.getProvince().equals(mSettedHometown.getProvince())
                    && newHometown.getCity().equals(mSettedHometown.getCity())) {
                return;
            } else {
                mSettedHometown = newHometown;
            }
        }

        // A place whose province and city are equal is written as the province alone, so choosing
        // A and A gives "A", while A and B gives "A · B" from DOT_FORMAT.
        if (newHometown.getProvince().equals(newHometown.getCity())) {
            mSettedLocation = newHometown.getProvince();
        } else {
            mSettedLocation = String.format(DOT_FORMAT, newHometown.getProvince(), newHometown.getCity());
        }

        tvLocation.setText(mSettedLocation);
        mStatusModel = new StatusModel("http://api.example/api/v1/user/modify");
        mStatusModel.setParams(new Pair<String, String>("location", mSettedLocation));
        mStatusController = new StatusController(mHandler, FLAG_EDIT_LOCATION, mStatusModel);
        mStatusController.execute();
        ToastUtil.Short(R.string.user_edit_saving_location);
    }

    @Override
    public void onCancel(SelectLocationDialogFragment.Hometown oldHometown) {

    }

    /**
     * Validates the name before sending. Empty, too short and emoji names only show a toast, and a
     * name equal to mUser.name sends nothing.
     */
    protected void toSaveName(String name) {
        if (TextUtils.isEmpty(name)) {
            ToastUtil.Short(R.string.user_edit_nick_is_not_allow_empty);
        } else {
            // Characters counted by TextLengthFilter.getChineseCount are added once more, so they
            // weigh two. Three plain letters give 3 and are rejected, while two counted characters
            // give 2 plus 2, which is 4 and passes.
            if (name.length() + TextLengthFilter.getChineseCount(name) < 4) {
                ToastUtil.Short(R.string.user_edit_nick_is_too_short);
            } else if (isEmoji(name)) {
                ToastUtil.Short(R.string.user_edit_nick_is_emoji);
            } else {
                if (!name.equals(mUser.name)) {
                    mStatusModel = new StatusModel("http://api.example/api/v1/user/modify");
                    mStatusModel.setParams(new Pair<String, String>("name", name));
                    mStatusController = new StatusController(mHandler, FLAG_EDIT_NAME, mStatusModel);
                    mStatusController.execute();
                    ToastUtil.Short(R.string.user_edit_saving_nick_name);
                }
            }
        }
    }

    /**
     * Checks each UTF-16 unit; the first unit outside the allowed ranges marks the whole name as
     * emoji.
     */
    private boolean isEmoji(String name) {
        int len = name.length();
        for (int i = 0; i < len; i++) {
            char codePoint = name.charAt(i);
            if (!isNotEmojiCharacter(codePoint)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Allows NUL, tab, line feed, carriage return, 0x20 to 0xD7FF and 0xE000 to 0xFFFD. Other
     * control characters below 0x20, surrogate halves 0xD800 to 0xDFFF, and 0xFFFE and 0xFFFF are
     * treated as emoji. Since characters beyond the basic plane are stored as surrogate pairs, any
     * of them makes the name count as emoji.
     */
    private static boolean isNotEmojiCharacter(char codePoint) {
        return (codePoint == 0x0) ||
                (codePoint == 0x9) ||
                (codePoint == 0xA) ||
                (codePoint == 0xD) ||
                ((codePoint >= 0x20) && (codePoint <= 0xD7FF)) ||
                ((codePoint >= 0xE000) && (codePoint <= 0xFFFD)) ||
                ((codePoint >= 0x10000) && (codePoint <= 0x10FFFF));
    }

    /**
     * Sends mSettedSex as "gender"; the caller has already updated the label, and mUser.gender
     * changes only on success.
     */
    protected void toSaveSex() {
        mStatusModel = new StatusModel("http://api.example/api/v1/user/modify");
        mStatusModel.setParams(new Pair<String, String>("gender", mSettedSex));
        mStatusController = new StatusController(mHandler, FLAG_EDIT_SEX, mStatusModel);
        mStatusController.execute();
        ToastUtil.Short(R.string.user_edit_saving_sex);
    }

    /**
     * Sends the birthday text from getBirthday, which reads the shared calendar set by the date
     * picker.
     */
    protected void toSaveAstrology() {
        mStatusModel = new StatusModel("http://api.example/api/v1/user/modify");
        mStatusModel.setParams(new Pair<String, String>("birthday", getBirthday()));
        mStatusController = new StatusController(mHandler, FLAG_EDIT_ASTROLOGY, mStatusModel);
        mStatusController.execute();
        ToastUtil.Short(R.string.user_edit_saving_astrology);
    }

    /**
     * Formats the calendar date with DateUtil.getToday and appends a fixed midnight time. It
     * returns null when no date was ever set.
     */
    protected String getBirthday() {
        return mDataSetCalendar != null ?
                DateUtil.getToday(mDataSetCalendar.getTime()) + " 00:00:00" : null;
    }
}
