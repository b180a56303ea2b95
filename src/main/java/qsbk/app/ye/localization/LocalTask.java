/*
 * Runs one local storage action on a worker thread by dispatching on the action's code to write,
 * read, delete or size calculation; BaseModel submits these tasks to its shared pool.
 */
package qsbk.app.ye.localization;

public class LocalTask implements Runnable {

    private BaseLocalAction mLocalAction;

    public LocalTask(BaseLocalAction action) {
        mLocalAction = action;
    }

    @Override
    public void run() {
        // 0: 写入, 1: 读取, 2: 删除, 3: 计算大小
        switch (this.mLocalAction.mLocalAction) {
        case BaseLocalAction.ACTION_WRITE:
            mLocalAction.write();
            break;
        case BaseLocalAction.ACTION_READ:
            mLocalAction.read();
            break;
        case BaseLocalAction.ACTION_DELETE:
            mLocalAction.delete();
            break;
        case BaseLocalAction.ACTION_CACULATE_SIZE:
            mLocalAction.caculateSize();
            break;
        default:
            break;
        }

    }

}
