// Stand-in for the outside library's request state; not the real class. It only carries the session.
package com.adobe.fmdita.common;

import javax.jcr.Session;

public class State {
    private final Session session;

    public State(Session session) {
        this.session = session;
    }

    Session getSession() {
        return session;
    }
}
