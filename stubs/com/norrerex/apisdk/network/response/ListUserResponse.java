// Stands in for the core SDK's ListUserResponse (com.norrerex.apisdk.network.response.ListUserResponse), written from how
// this project calls it.
package com.norrerex.apisdk.network.response;

import com.norrerex.apisdk.model.User;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of users. The list is never null and may be changed by the caller.
 */
public class ListUserResponse implements GenericResponse {

    private List<User> users;

    public ListUserResponse(List<User> users) {
        this.users = users != null ? users : new ArrayList<User>();
    }

    public List<User> getUsers() {
        return users;
    }
}
