/*
 * Fetches a single article by id with a GET request. The request URL is fixed in the constructor,
 * so each instance serves one article and dealData can be called again for the same one.
 */
package qsbk.app.ye.model;

import qsbk.app.ye.model.bean.ArticleValueObject;
import qsbk.app.ye.network.ArticleReqAction;

public class ArticleModel extends BaseModel<ArticleValueObject> {

    private ArticleReqAction mReqAction;

    public ArticleModel(long articleId) {
        super(new ArticleValueObject());
        mReqAction = new ArticleReqAction(String.format("http://api.example/api/v1/pic/%1$s",
                articleId));
    }

    @Override
    public void dealData() {
        mReqAction.setAsGetMethod();
        dealFromNet(mReqAction);
    }

}
