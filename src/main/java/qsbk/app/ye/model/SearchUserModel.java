/*
 * Searches users by keyword, in pages that start at 1. Each successful response moves to the next
 * page, and a new keyword or a call to initPage resets the page.
 */
package qsbk.app.ye.model;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import qsbk.app.ye.model.bean.UserListValueObject;
import qsbk.app.ye.network.SearchReqAction;

public class SearchUserModel extends BaseModel<UserListValueObject> {


    private SearchReqAction mSearchReqAction;
    private String mKeyWord = "";

    private int mPage = 1;

    public SearchUserModel() {
        super(new UserListValueObject());
        mSearchReqAction = new SearchReqAction(
                "http://api.example/api/v1/user/search");
    }


    public void initPage() {
        mPage = 1;
    }

    public void setKeyWord(String keyWord) {
        // A different keyword restarts at page 1, while setting the same keyword again continues
        // from the current page.
        if (!mKeyWord.equals(keyWord)) {
            mPage = 1;
        }
        mKeyWord = keyWord;

    }

    @Override
    public void dealData() {
        try {
            // The keyword is URL-encoded as UTF-8 before it goes into the request. Java always
            // supports UTF-8, so the catch is not expected to run.
            mSearchReqAction.setParams(mPage, URLEncoder.encode(mKeyWord,
                    "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        mSearchReqAction.setAsGetMethod();
        dealFromNet(mSearchReqAction);

    }

    @Override
    public void doAfterNetSuccess(UserListValueObject value) {
        mPage++;
    }

}
