/*
 * Checks under Robolectric that the generated id for the app name resolves to the app's own string
 * resource. It also checks that BaseValueObject.parseJson reads the key from a JSON answer and
 * that an empty token string counts as no token.
 */
package qsbk.app.ye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import qsbk.app.ye.model.BaseValueObject;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {
    @Test
    public void shippedIdsReachTheResourcesAndAnswersParse() {
        assertEquals("qsbk.app.ye:string/app_name",
                RuntimeEnvironment.getApplication().getResources().getResourceName(R.string.app_name));
        BaseValueObject vo = new BaseValueObject();
        vo.parseJson("{\"err\":0,\"token\":\"\",\"key\":\"k1\"}");
        assertEquals("k1", vo.getKey());
        assertFalse(vo.hasToken());
    }
}
