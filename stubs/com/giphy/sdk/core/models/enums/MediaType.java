// Stand-in for the GIF/sticker service's media kinds (com.giphy.sdk.core.models.enums), written
// only from how the sticker/GIF popup names them. The names match "type" in catalog.json.
package com.giphy.sdk.core.models.enums;

public enum MediaType {
    gif,
    sticker
}
