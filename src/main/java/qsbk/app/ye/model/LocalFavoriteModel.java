/*
 * Loads favorites from local storage only, through the given action, and never uses the network.
 * Its overrides just call the base class, so a read failure reaches the listener as code -4.
 */
package qsbk.app.ye.model;

import qsbk.app.ye.localization.ArticleLocalAction;
import qsbk.app.ye.model.bean.ArticlesValueObject;

public class LocalFavoriteModel extends BaseModel<ArticlesValueObject> {

    private ArticleLocalAction localAction;

    public LocalFavoriteModel(ArticleLocalAction localAction) {
        super(new ArticlesValueObject());
        this.localAction = localAction;
    }

    @Override
    public void dealData() {
        dealFromSDCard(localAction);
    }

    @Override
    public void doAfterSdSuccess(ArticlesValueObject value) {
        super.doAfterSdSuccess(value);

    }

    @Override
    public void doAfterSdFailed(String err) {
        super.doAfterSdFailed(err);
    }

}
