package qsbk.app.ye.database;

import qsbk.app.ye.model.BaseValueObject;

public interface IDBListener {

    /**
     * @Description 请求数据成功
     * @param model 返回数据
     */
    void onDBSucessed(BaseValueObject model);

    /**
     * @Description 请求数据失败
     */
    void onDBFailed();
}
