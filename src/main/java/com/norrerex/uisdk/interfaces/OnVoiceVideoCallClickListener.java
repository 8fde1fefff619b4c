/*
 * Two callbacks, one for voice and one for video, each given the SearchList item it concerns.
 */
package com.norrerex.uisdk.interfaces;

import com.norrerex.uisdk.search.model.SearchList;

public interface OnVoiceVideoCallClickListener {
    void onVoiceCallClick(SearchList searchItem);

    void onVideoCallClick(SearchList searchItem);
}
