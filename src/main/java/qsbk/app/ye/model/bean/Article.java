/*
 * Holds one feed item with its author, media links, counts, location and optional extra, velocity
 * and share parts, and derives display values from them. The getters for size, color and velocity
 * fall back to fixed defaults when the nested part is absent. getDistance measures from the last
 * saved position. Two articles are equal when their ids match.
 */
package qsbk.app.ye.model.bean;

import android.text.TextUtils;
import android.util.Pair;

import java.io.Serializable;
import java.util.List;

import qsbk.app.ye.ui.nearby.api.NearbyEngine;
import qsbk.app.ye.util.GeoUtil;

public class Article implements Serializable {

	public User author;
	public int comment_count;
	public String content;
	public long created_at;
	public Extra extra;
	public int forward_count;
	public long id;
	public List<User> likers;
	public String pic_url;
	public String thumbnail_url;
	public String video_url;
	public int view_count;
	public int vote_count;
	public boolean voted;
	public List<Comment> comments;
	public String longitude;
	public String latitude;
	public long tag_id;
	public String tag_name;
	public long push_time;
	public int operator_right;
    public boolean local = false;

    public Velocity velocity;

    public Share share;

	/**
	 * Without extra, both sides default to 480, which gives a square.
	 */
	public int getWidth() {
		return extra != null ? extra.width : 480;
	}

	public int getHeight() {
		return extra != null ? extra.height : 480;
	}

	public String getPreviewColor() {
		return extra != null ? extra.backcolor : null;
	}

	/**
	 * The ratio is height over width, read from extra.ratio in w:h form; for example "16:9" gives
	 * 9/16 = 0.5625. Anything other than two digit-only parts, such as "1.5:1", or a zero side,
	 * leaves the result at 1.
	 */
	public double getRatio() {
		double ratio = 1f;
		if (extra != null) {
			String[] arr = extra.ratio.split(":");
			if (arr.length == 2 && TextUtils.isDigitsOnly(arr[0]) && TextUtils.isDigitsOnly(arr[1])) {
				double w = Double.parseDouble(arr[0]);
				double h = Double.parseDouble(arr[1]);
				if (w > 0 && h > 0) {
					ratio = h / w;
				}
			}
		}
		return ratio;
	}

	public boolean hasContent() {
		return !TextUtils.isEmpty(content);
	}

	public String getContent() {
		return content;
	}

	public String getThumbUrl() {
		return thumbnail_url;
	}

	public boolean hasVoteCount() {
		return vote_count > 0;
	}

	public String getVoteCount() {
		return Integer.toString(vote_count);
	}

	public boolean hasCommentCount() {
		return comment_count > 0;
	}

	public String getCommentCount() {
		return Integer.toString(comment_count);
	}

	/**
	 * Above 1000 m the distance is divided by 1000 and gets a km suffix, so 1500 is passed as 1.5
	 * with "km"; otherwise it is shown in meters with "m". A missing saved position, missing
	 * coordinates or a coordinate that cannot be parsed all give "0m".
	 */
	public String getDistance() {
		Pair<Double, Double> location = NearbyEngine.getLastSavedPosition(false);

		if (location != null && !TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
			double lat1 = location.first;
			double lng1 = location.second;

			try {
				double lat2 = Double.parseDouble(latitude);
				double lng2 = Double.parseDouble(longitude);
				double distance = GeoUtil.getDistanceOfMeter(lat1, lng1, lat2, lng2);

				return distance > 1000 ? GeoUtil.formatFractionDigits(distance / 1000.0, 1) + "km" : GeoUtil
						.formatFractionDigits(distance, 1) + "m";
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return "0m";
	}

	/**
	 * True only for an article tied to a channel (non-zero tag_id) whose operator_right is 1.
	 */
	public boolean isChannelManager() {
		if (tag_id != 0 && operator_right == 1)
			return true;
		else
			return false;
	}

    /**
     * Without velocity these give speed 0, duration 1000 and next 1.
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

	@Override
	public String toString() {
		return "Article [voted=" + voted + ", likers=" + likers + ", forward_count=" + forward_count
				+ ", vote_count=" + vote_count + ", author=" + author + ", id=" + id + ", pic_url=" + pic_url
				+ ", view_count=" + view_count + ", video_url=" + video_url + ", created_at=" + created_at
				+ ", content=" + content + ", extra=" + extra + ", comments=" + comments + ", comment_count="
				+ comment_count + ", thumbnail_url=" + thumbnail_url + ", longitude=" + longitude + ", latitude="
				+ latitude + ", tag_id=" + tag_id + ", tag_name=" + tag_name + ", push_time=" + push_time
				+ ", share=" + share + ", velocity="+velocity+", operator_right=" + operator_right + ", local=" + local + "]";
	}

	/**
	 * Equality and hash use only id. The hash folds the 64-bit id into an int the way
	 * Long.hashCode does, so equal articles share a hash.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof Article && ((Article) o).id == id;
	}

	@Override
	public int hashCode() {
		return (int) (id ^ (id >>> 32));
	}
}
