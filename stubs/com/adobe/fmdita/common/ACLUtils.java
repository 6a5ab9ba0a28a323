// Stand-in for the outside library's access helper; not the real class.
package com.adobe.fmdita.common;

import javax.jcr.RepositoryException;

import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.Group;
import org.apache.jackrabbit.api.security.user.User;
import org.apache.jackrabbit.api.security.user.UserManager;

public final class ACLUtils {
    private static final String ADMINISTRATORS_GROUP = "administrators";

    private ACLUtils() {
    }

    /**
     * True for the repository's admin user and for members of the administrators group.
     */
    public static boolean isAdmin(Authorizable authorizable, UserManager userManager) throws RepositoryException {
        if (authorizable == null) {
            return false;
        }
        if (!authorizable.isGroup() && ((User) authorizable).isAdmin()) {
            return true;
        }
        Authorizable administrators = userManager.getAuthorizable(ADMINISTRATORS_GROUP);
        return administrators != null && administrators.isGroup() && ((Group) administrators).isMember(authorizable);
    }
}
