/*
 * Lists the account types offered by the base class and marks those already bound, keeping the
 * bound list in preferences as JSON under bind_list. initData fills the list from the cached JSON,
 * and onCreate also asks the server for current binds under FLAG_BIND_ACCOUNT. Tapping bind on a
 * row calls the inherited doBind. requestBind sends the inherited token fields, and its reply
 * returns under the account's own flag to update or append one entry. Changes to the list are
 * persisted through saveBindList, which also refreshes the rows.
 */
package qsbk.app.ye.ui.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.ye.R;
import qsbk.app.ye.controller.BindController;
import qsbk.app.ye.controller.UserController;
import qsbk.app.ye.model.BindModel;
import qsbk.app.ye.model.UserModel;
import qsbk.app.ye.model.bean.Bind;
import qsbk.app.ye.model.bean.BindValueObject;
import qsbk.app.ye.network.BindReqAction;
import qsbk.app.ye.network.GetBindReqAction;
import qsbk.app.ye.ui.base.BaseBindActivity;
import qsbk.app.ye.util.PreferenceUtils;
import qsbk.app.ye.util.ToastUtil;

public class BindAccountActivity extends BaseBindActivity {
    /**
     * Flag for the fetch of existing binds; it must differ from the account flags given to
     * requestBind, because getDataSuccessed tells the two kinds of reply apart by flag alone.
     */
    public static final int FLAG_BIND_ACCOUNT = 10;

    private ListView mListView;
    private BindAccountAdapter mAdapter;

    /**
     * Bound accounts, each matched to a row by its type string; it starts empty, so rows show as
     * unbound until data arrives.
     */
    private List<Bind> mBindList = new ArrayList<Bind>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadBind();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bind_account;
    }

    @Override
    protected void initView() {
        super.initView();
        setUp();
        setTitle(getString(R.string.setting_bind_account));
        mListView = (ListView) findViewById(R.id.list);
    }

    @Override
    protected void initData() {
        super.initData();
        // The cached list from the last saveBindList lets rows show bindings without waiting for
        // the server; with no cache the list stays empty.
        String json = PreferenceUtils.instance().getString("bind_list", "");
        if (!TextUtils.isEmpty(json)) {
            mBindList = new Gson().fromJson(json, new TypeToken<List<Bind>>() {
            }.getType());
        }
        mAdapter = new BindAccountAdapter();
        mListView.setAdapter(mAdapter);
    }

    @Override
    public int getLoginItemQsbk() {
        // Icons this screen supplies for the base class's account items.
        return R.drawable.ic_setting_bind_qsbk;
    }

    @Override
    public int getLoginItemWechat() {
        return R.drawable.ic_setting_bind_wechat;
    }

    @Override
    public int getLoginItemQQ() {
        return R.drawable.ic_setting_bind_qq;
    }

    @Override
    public int getLoginItemSina() {
        return R.drawable.ic_setting_bind_sina;
    }

    private void loadBind() {
        GetBindReqAction reqAction = new GetBindReqAction();
        BindModel model = new BindModel(reqAction);
        // The result returns through getDataSuccessed or getDataFailed under FLAG_BIND_ACCOUNT.
        BindController controller = new BindController(mHandler, FLAG_BIND_ACCOUNT, model);
        controller.execute();
    }

    @Override
    protected void requestBind(int flag) {
        BindReqAction reqAction = new BindReqAction();
        // For flags 1 to 4 the inherited token, type, openid and expires are copied into the
        // request; any other flag sends it without them. The flag is also the controller flag, so
        // the reply lands in the default branch of getDataSuccessed.
        switch (flag) {
            case 1:
            case 2:
            case 3:
            case 4: {
                reqAction.token = token;
                reqAction.type = type;
                reqAction.openid = openid;
                reqAction.expires = expires;
            }
            break;
            default:
                break;
        }
        UserModel model = new UserModel(reqAction);
        UserController controller = new UserController(mHandler, flag, model);
        controller.execute();

        showSavingDialog(R.string.setting_bind_account_binding);
    }

    @Override
    protected void getDataSuccessed(int flag, Object object) {
        super.getDataSuccessed(flag, object);
        switch (flag) {
            case FLAG_BIND_ACCOUNT: {
                hideSavingDialog();
                // A reply with binds replaces the whole list; a reply with none leaves the current
                // list as it is.
                BindValueObject bvo = (BindValueObject) object;
                if (bvo != null && bvo.hasBinds()) {
                    mBindList.clear();
                    mBindList.addAll(bvo.getBinds());
                    saveBindList();
                }
            }
            break;
            default: {
                hideSavingDialog();
                // Any other flag is a bind reply. The flag maps to a type string, and an entry of
                // that type gets the inherited nickname, or a new entry is appended; then the list
                // is saved. The success toast shows even when the flag maps to no type.
                String sns = getSnsTypeByFlag(flag);
                if (!TextUtils.isEmpty(sns)) {
                    if (mBindList != null) {
                        boolean exist = false;
                        for (Bind bind : mBindList) {
                            if (bind != null && sns.equals(bind.type)) {
                                bind.third_username = nickname;
                                bind.type = sns;
                                exist = true;
                                break;
                            }
                        }
                        if (!exist) {
                            Bind bind = new Bind();
                            bind.third_username = nickname;
                            bind.type = sns;
                            mBindList.add(bind);
                        }
                        saveBindList();
                    }
                }
                ToastUtil.Long(R.string.setting_bind_account_bind_success);
            }
        }
    }

    /**
     * Needs the adapter created in initData; it redraws the rows and stores the JSON that initData
     * reads back next time.
     */
    protected void saveBindList() {
        mAdapter.notifyDataSetChanged();
        String json = new Gson().toJson(mBindList);
        PreferenceUtils.instance().putString("bind_list", json);
    }

    @Override
    protected void getDataFailed(int flag, int errCode, String errMsg) {
        super.getDataFailed(flag, errCode, errMsg);
        hideSavingDialog();
        // Any failure, whether of the fetch or of a bind, closes the dialog and shows the server
        // code and message.
        ToastUtil.Long("(" + errCode + ")" + errMsg);
    }

    /**
     * True when a stored entry has the type this flag maps to; false for an empty list or a flag
     * with no type.
     */
    private boolean findSnsIsBinded(int flag) {
        String sns = getSnsTypeByFlag(flag);
        boolean isBind = false;
        if (mBindList != null && mBindList.size() > 0 && !TextUtils.isEmpty(sns)) {
            for (Bind bind : mBindList) {
                if (bind != null && sns.equals(bind.type)) {
                    isBind = true;
                    break;
                }
            }
        }
        return isBind;
    }

    private class BindAccountAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mAccountItems.length;
        }

        @Override
        public Object getItem(int position) {
            return mAccountItems[position];
        }

        @Override
        public long getItemId(int position) {
            // Rows are looked up by position only, so no stable id is given.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(BindAccountActivity.this, R.layout.item_bind_account, null);
            }

            ImageView ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
            TextView tvName = (TextView) convertView.findViewById(R.id.tv_name);
            TextView tvBind = (TextView) convertView.findViewById(R.id.tv_bind);
            TextView tvBinded = (TextView) convertView.findViewById(R.id.tv_binded);
            View line = convertView.findViewById(R.id.line);

            // The item's resultCode serves as the flag for the bound check, so it must map to the
            // same type string that the bind reply stores.
            final Item item = mAccountItems[position];
            ivIcon.setImageResource(item.iconResId);
            tvName.setText(item.title);
            boolean isBind = findSnsIsBinded(item.resultCode);
            if (isBind) {
                tvBind.setVisibility(View.GONE);
                tvBinded.setVisibility(View.VISIBLE);
            } else {
                tvBind.setVisibility(View.VISIBLE);
                // The listener is set again on each bind because views are recycled; a bound row
                // hides this button instead.
                tvBind.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doBind(item);
                    }
                });
                tvBinded.setVisibility(View.GONE);
            }

            // The divider is hidden on the last row only.
            line.setVisibility(position == mAccountItems.length - 1 ? View.GONE : View.VISIBLE);
            return convertView;
        }
    }
}
