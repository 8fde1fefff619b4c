/*
 * Supplies its caller with a map of Member objects keyed by string.
 */
package com.norrerex.uisdk.interfaces;

import com.norrerex.apisdk.model.Member;

import java.util.Map;

public interface MemberListListener {
    Map<String,Member> getMemberListMap();
}
