/*
 * Parses a reply carrying an id, a view count and optional velocity settings.
 */
package qsbk.app.ye.model.bean;

import com.google.gson.reflect.TypeToken;

import qsbk.app.ye.model.BaseValueObject;

public class ValidationValueObject extends BaseValueObject {

    public ValidationReponse validationReponse;

    @Override
    public void parseJson(String result) {
        validationReponse = getResponse(result, new TypeToken<ValidationReponse>() {
        });
    }

    public static class ValidationReponse extends BaseResponse {
        public long id;
        public int view_count;
        public Velocity velocity;

        /**
         * Same defaults as Article when velocity is missing: speed 0, duration 1000 and next 1.
         */
        public float getVelocitySpeed() {
            return velocity != null ? velocity.speed : 0;
        }

        public int getVelocityDuration() {
            return velocity != null ? velocity.duration : 1000;
        }

        public int getVelocityNext() {
            return velocity != null ? velocity.next : 1;
        }
    }

}
