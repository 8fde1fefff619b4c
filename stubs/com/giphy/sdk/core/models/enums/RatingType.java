// Stand-in for the GIF/sticker service's content ratings (com.giphy.sdk.core.models.enums). The
// callers always pass null, and the local catalog has no ratings, so it names none.
package com.giphy.sdk.core.models.enums;

public enum RatingType {
}
