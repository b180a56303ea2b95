/*
 * Loads an article feed from either the local cache or the network. Only hot and nearby feeds
 * count as the home page. For those, a request that asks for cache reads local storage when data
 * is cached, and any other case goes to the network. After a network success, every article gets
 * the current time as its push time. For a home feed, the first page is then written back to the
 * cache so a later load can read it from there.
 */
package qsbk.app.ye.model;

import qsbk.app.ye.localization.ArticleLocalAction;
import qsbk.app.ye.localization.BaseLocalAction;
import qsbk.app.ye.model.bean.Article;
import qsbk.app.ye.model.bean.ArticlesValueObject;
import qsbk.app.ye.network.ArticlesReqAction;
import qsbk.app.ye.network.HotArticleReqAction;
import qsbk.app.ye.network.NearbyArticleReqAction;

public class ArticlesModel extends BaseModel<ArticlesValueObject> {
    private ArticlesReqAction reqAction;
    private ArticleLocalAction localAction;

    public ArticlesModel(ArticlesReqAction req, ArticleLocalAction localAction) {
        super(new ArticlesValueObject());
        this.reqAction = req;
        this.localAction = localAction;
    }

    @Override
    public void dealData() {
        if (isFromHomePage()) {
            if (reqAction.isLoadCache() && reqAction != null
                    && localAction.isCached()) {
                // 查看缓存
                dealFromSDCard(localAction);
            } else {
                // 联网加载
                dealFromNet(reqAction);
            }
        } else {
            // 是其他页面，不支持本地缓存，直接联网刷新
            dealFromNet(reqAction);
        }
    }

    @Override
    public void doAfterSdSuccess(ArticlesValueObject value) {
        super.doAfterSdSuccess(value);
    }

    @Override
    public void doAfterSdFailed(String err) {
        super.doAfterSdFailed(err);
    }

    @Override
    public void doAfterNetSuccess(ArticlesValueObject value) {
        // The stamping runs before the cache write below, so cached articles keep the time they
        // were fetched.
        if (value != null && value.response != null) {
            for (Article article : value.response.feeds) {
                article.push_time = System.currentTimeMillis();
            }
        }
        // 存储数据,并且只缓存首页
        if (localAction != null && isFromHomePage() && reqAction.isFirstPage()) {
            localAction.setAction(BaseLocalAction.ACTION_WRITE);
            localAction.setObject(value);
            dealFromSDCard(localAction);
        }
    }

    /**
     * Home page means the request is a hot or nearby feed action; any other request type skips
     * caching in both directions.
     */
    private boolean isFromHomePage() {
        return reqAction instanceof HotArticleReqAction
                || reqAction instanceof NearbyArticleReqAction;
    }
}
