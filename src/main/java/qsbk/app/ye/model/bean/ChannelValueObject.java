/*
 * Parses a channel list reply and exposes null-tolerant accessors over its channels, banners and
 * paging flag.
 */
package qsbk.app.ye.model.bean;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import qsbk.app.ye.model.BaseValueObject;

public class ChannelValueObject extends BaseValueObject {

	public ChannelResponse response;

	@Override
	public void parseJson(String result) {
		response = getResponse(result, new TypeToken<ChannelResponse>() {
		});
	}

    /**
     * Only checks that the list exists, so an empty banner list still counts. hasChannels, by
     * contrast, needs at least one channel.
     */
    public boolean hasBanner(){
        return response != null && response.banner != null;
    }

    public boolean hasChannels() {
        return response != null && response.tags != null && response.tags.size() > 0;
    }
	
	public List<Channel> getChannels() {
		return response != null ? response.tags : null;
	}

    public List<Banner>  getBanner(){
        return response != null ? response.banner : null;
    }
	
	/**
	 * No parsed reply means no more pages.
	 */
	public boolean hasMore() {
		return response != null ? response.has_more : false;
	}
}
