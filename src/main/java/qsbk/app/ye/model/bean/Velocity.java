/*
 * Speed, duration and next values that Article and validation replies read with fallbacks.
 */
package qsbk.app.ye.model.bean;

import java.io.Serializable;

public class Velocity implements Serializable {
    public float speed;
    public int duration;
    public int next;
}
