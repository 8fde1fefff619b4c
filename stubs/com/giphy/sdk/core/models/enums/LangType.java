// Stand-in for the GIF/sticker service's search languages (com.giphy.sdk.core.models.enums). The
// callers always pass null, and the local catalog is in one language, so it names none.
package com.giphy.sdk.core.models.enums;

public enum LangType {
}
