package qsbk.app.ye.ui.user;

import android.os.Bundle;

import qsbk.app.ye.R;
import qsbk.app.ye.model.bean.User;
import qsbk.app.ye.ui.base.BaseActivity;
import qsbk.app.ye.util.PreferenceUtils;

/**
 * 频道收藏
 */
public class FavouriteChannelActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        User user = PreferenceUtils.instance().getUser();
        // Shows the channels of the user stored in preferences, in the layout's container. A
        // recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, UserChannelFragment.newInstance(user)).commit();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_favourite_channel;
    }

    @Override
    protected void initView() {
        setTitle(getString(R.string.user_favorite_channel));
        setUp();
    }

    @Override
    protected void initData() {

    }
}
